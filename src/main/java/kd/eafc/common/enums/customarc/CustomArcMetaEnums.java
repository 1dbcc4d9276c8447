/*
 * Preset field codes usable as archive number segments, each tagged with the archive-meta types
 * that offer it and with whether it is a serial field. Static helpers filter values() by type, by
 * serial flag, or by the VOLUME_NAME_SP_ constant-name prefix, keeping declaration order. getName
 * translates the default label through the eafc-syset resource key on every call.
 */
package kd.eafc.common.enums.customarc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;

/**
 * 自定义档号预置字段（编码段取值），按编号规则树的 eafc_arcmeta_type 分类：
 * archivenum_file 按件档号、archivenum_volume 按卷档号、box_num 盒号、volume_name 案卷题名。
 */
public enum CustomArcMetaEnums {
    /**
     * The arguments are code, default label, resource key, serial flag, then one or more
     * archive-meta types; fonds_num, for instance, is offered for both file and volume archive
     * numbers.
     */
    VAR_ARC_VOLUME_1("fonds_num", "全宗号", "CustomArcMetaEnums_0", false, "archivenum_file", "archivenum_volume"),
    VAR_ARC_VOLUME_3("category_num", "分类号", "CustomArcMetaEnums_1", false, "archivenum_file", "archivenum_volume"),
    /**
     * volume_num is offered only for volume archive numbers, while piece_num appears under both.
     */
    VAR_ARC_VOLUME_12("volume_num", "案卷号", "CustomArcMetaEnums_2", true, "archivenum_volume"),
    VAR_ARC_VOLUME_13("piece_num", "件号", "CustomArcMetaEnums_3", true, "archivenum_file", "archivenum_volume"),
    VAR_ARC_FILE_8("file_serial_num", "文件流水号", "CustomArcMetaEnums_4", true, "archivenum_file"),
    VAR_BOX_NUM_12("box_serial_num", "盒流水号", "CustomArcMetaEnums_5", false, "box_num"),
    VAR_BOX_NUM_16("volume_title", "案卷题名", "CustomArcMetaEnums_6", false, "box_num"),
    /**
     * Despite the FILE_NAME_ prefix, these four fields are offered only for box_num.
     */
    FILE_NAME_BNB_NUM_1("half_year", "半年度", "CustomArcMetaEnums_7", false, "box_num"),
    FILE_NAME_JB_NUM_1("quarter", "季度", "CustomArcMetaEnums_8", false, "box_num"),
    FILE_NAME_YB_NUM_1("month", "月份", "CustomArcMetaEnums_9", false, "box_num"),
    FILE_NAME_BB_NUM_1("report_type", "报告类型", "CustomArcMetaEnums_10", false, "box_num"),
    /**
     * getVolumeNameSpList selects on the VOLUME_NAME_SP_ prefix, so renaming one of these
     * constants changes that list.
     */
    VOLUME_NAME_SP_VOUCHER_KC("voucher_kc", "凭证册次", "CustomArcMetaEnums_11", false, "volume_name"),
    VOLUME_NAME_SP_VOUCHER_PZZ("voucher_pzz", "凭证字", "CustomArcMetaEnums_12", false, "volume_name"),
    VOLUME_NAME_SP_DETAIL_KM("detail_km", "明细账科目", "CustomArcMetaEnums_13", false, "volume_name"),
    VOLUME_NAME_SP_DETAIL_KC("detail_kc", "明细账册次", "CustomArcMetaEnums_14", false, "volume_name"),
    VOLUME_NAME_SP_DETAIL_PZZ("detail_pzz", "明细账凭证字", "CustomArcMetaEnums_15", false, "volume_name"),
    VOLUME_NAME_SP_LEDGER_KM("ledger_km", "总账科目", "CustomArcMetaEnums_16", false, "volume_name"),
    VOLUME_NAME_SP_LEDGER_KC("ledger_kc", "总账册次", "CustomArcMetaEnums_17", false, "volume_name");

    private final String number;
    private final String name;
    private final String resKey;
    /** 流水号字段：需设置长度与起始值 */
    private final boolean serial;
    /**
     * Fixed-size list that getEnumsByType tests with contains.
     */
    private final List<String> types;

    CustomArcMetaEnums(String number, String name, String resKey, boolean serial, String... types) {
        this.number = number;
        this.name = name;
        this.resKey = resKey;
        this.serial = serial;
        this.types = Arrays.asList(types);
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return ResManager.loadKDString(name, resKey, "eafc-syset");
    }

    /**
     * 按编号规则树的档号元数据类型取预置字段
     */
    public static List<CustomArcMetaEnums> getEnumsByType(String arcMetaType) {
        // Exact string match: a null or unknown type gives an empty list, and a field registered
        // for several types appears for each one; box_num, for instance, yields six fields.
        return Arrays.stream(values()).filter(item -> item.types.contains(arcMetaType)).collect(Collectors.toList());
    }

    /**
     * 流水号类预置字段的编码
     */
    public static List<String> getSerialNumberList() {
        // Returns volume_num, piece_num and file_serial_num, in that order.
        return Arrays.stream(values()).filter(item -> item.serial).map(CustomArcMetaEnums::getNumber).collect(Collectors.toList());
    }

    /**
     * 案卷题名的分类专用字段编码（每次返回新列表，调用方按分类移除可用项）
     */
    public static List<String> getVolumeNameSpList() {
        // Collected into an ArrayList so callers can rely on removing entries, which
        // Collectors.toList does not guarantee; holds the seven VOLUME_NAME_SP_ codes in
        // declaration order.
        return Arrays.stream(values()).filter(item -> item.name().startsWith("VOLUME_NAME_SP_"))
                .map(CustomArcMetaEnums::getNumber).collect(Collectors.toCollection(ArrayList::new));
    }
}
