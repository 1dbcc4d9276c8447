/*
 * Helper for a custom archive-number form that works on the card entry eafc_entryentity through a
 * form plugin and its data model. It shows, hides and disables a row's fields according to the
 * segment attribute type, fills display values from the stored fixed value, resets or copies row
 * values and renumbers row labels. Each instance keeps the plugin, the model and a FieldUtil built
 * from both, which bringValue writes through. getFixText turns a dotted field path into readable
 * labels by walking entity metadata, descending through basedata and entry properties.
 */
package kd.eafc.syset.utils;

import java.util.List;
import java.util.Optional;

import kd.bos.coderule.newedit.NumberUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.eafc.common.constant.syset.EafcCustomArcnumberConstant;
import kd.eafc.common.enums.customarc.CustomArcMetaEnums;
import kd.eafc.common.util.FieldUtil;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;

/**
 * @description: 自定义档案编码界面工具
 */
public class ArcNumberUtil {
    private AbstractFormPlugin formPlugin;
    private IDataModel dataModel;
    /**
     * Built once in the constructor from the same plugin and model; initDefaultValueFormEntry
     * builds its own instance instead so it can pass the create flag.
     */
    private FieldUtil fieldUtil;
    /**
     * Row fields that setRowObj copies from a source row, in this order.
     */
    private static String[] ENTRY_PROPTRYS = {
            "eafc_labelapnum", "eafc_attributetype",
            "eafc_splitsign", "eafc_serialbasis",
            "eafc_fixval", "eafc_fixval_show",
            "eafc_fixval_set", "eafc_format",
            "eafc_length", "eafc_initial"
    };

    public ArcNumberUtil(AbstractFormPlugin formPlugin, IDataModel dataModel) {
        this.formPlugin = formPlugin;
        this.dataModel = dataModel;
        this.fieldUtil = new FieldUtil(formPlugin, dataModel);
    }

    /**
     * 复原界面上隐藏的字段状态
     *
     * @param entryNo      当前行号
     */
    public void recoverEntry(int entryNo, boolean isCreateNewData) {
        // Makes visible again every field that formatEntry can hide, so calling this before
        // formatEntry resets a row whose attribute type has changed.
        CardEntry cardEntry = formPlugin.getControl("eafc_entryentity");
        cardEntry.setChildVisible(true, entryNo,
                new String[]{"fpy_num_fix", "eafc_fixval_show", "eafc_fixval_set", "eafc_serialbasis",
                        "eafc_format", "eafc_length", "eafc_initial"});
    }

    /**
     * 根据配置的字段值带出显示值
     *
     * @param attributeType 编码段属性类型
     * @param seq           需要处理的行号
     */
    @SuppressWarnings("unchecked")
    public void bringValue(String attributeType, List<Integer> seq, boolean isCreateData) {
        // Without a numbering tree selected, no row is touched for any attribute type.
        DynamicObject customTree = (DynamicObject) dataModel.getValue("eafc_custom_numtree");
        if (customTree == null) {
            return;
        }
        // VAR_1 rows look up their stored number among the enums of the tree's archive meta type
        // and show the matching name; a row with no match keeps its current show text.
        if (EafcCustomArcnumberConstant.Attributetype.VAR_1.getValue().equals(attributeType)) {
            for (int i = 0; i < seq.size(); i++) {
                Integer rowIndex = seq.get(i);
                String fixVal = (String) dataModel.getValue("eafc_fixval", rowIndex);
                String arcMetaType = customTree.getString("eafc_arcmeta_type");
                if (StringUtil.isNotBlank(arcMetaType)) {
                    List<CustomArcMetaEnums> enumsByType = CustomArcMetaEnums.getEnumsByType(arcMetaType);
                    Optional<CustomArcMetaEnums> firstOpt = enumsByType.stream()
                            .filter(item -> fixVal.equals(item.getNumber()))
                            .findFirst();
                    if (firstOpt.isPresent()) {
                        CustomArcMetaEnums first = firstOpt.get();
                        fieldUtil.setFieldValue("eafc_fixval_show", first.getName(), rowIndex);
                    }
                }
            }
        } else if (EafcCustomArcnumberConstant.Attributetype.VAR_7.getValue().equals(attributeType)) {
            // VAR_7 copies the raw fixed value into the setting field for every listed row, blank
            // values included.
            for (int i = 0; i < seq.size(); i++) {
                Integer rowIndex = seq.get(i);
                String fixVal = (String) dataModel.getValue("eafc_fixval", rowIndex);
                fieldUtil.setFieldValue("eafc_fixval_set", fixVal, rowIndex);
            }
        } else if (EafcCustomArcnumberConstant.Attributetype.VAR_5.getValue().equals(attributeType)) {
            // VAR_5 resolves each row's dotted field path against the entity of the first selected
            // business; with no business selected nothing is filled.
            DynamicObjectCollection businessMult = (DynamicObjectCollection) dataModel.getValue("eafc_business_mult");
            if (businessMult == null || businessMult.isEmpty()) {
                return;
            }
            List<DynamicObject> businessList = QueryUtil.mulDynamicCollectionConvertDynamicObjectArr(businessMult);
            // Only the first business is used, so with several selected, paths are resolved
            // against that one bill's entity.
            DynamicObject business = businessList.get(0);
            String busFormId = business.getString("eafc_billid");
            MainEntityType busFormType = EntityMetadataCache.getDataEntityType(busFormId);
            for (int i = 0; i < seq.size(); i++) {
                Integer rowIndex = seq.get(i);
                String fixVal = (String) dataModel.getValue("eafc_fixval", rowIndex);
                if (!StringUtil.isBlank(fixVal)) {
                    // Starts at path segment 0 with a limit of 5, so at most five segments are
                    // labelled; blank rows are left as they are.
                    String text = getFixText(busFormType, fixVal, 0, 5);
                    fieldUtil.setFieldValue("eafc_fixval_show", text, rowIndex);
                    fieldUtil.setFieldValue("eafc_fixval_set", fixVal, rowIndex);
                }
            }
        } else if (EafcCustomArcnumberConstant.Attributetype.VAR_6.getValue().equals(attributeType)) {
            // VAR_6 is handled the same way as VAR_5: first business entity, up to five labelled
            // segments, blank rows skipped.
            DynamicObjectCollection businessMult = (DynamicObjectCollection) dataModel.getValue("eafc_business_mult");
            if (businessMult == null || businessMult.isEmpty()) {
                return;
            }
            List<DynamicObject> businessList = QueryUtil.mulDynamicCollectionConvertDynamicObjectArr(businessMult);
            DynamicObject business = businessList.get(0);
            String busFormId = business.getString("eafc_billid");
            MainEntityType busFormType = EntityMetadataCache.getDataEntityType(busFormId);
            for (int i = 0; i < seq.size(); i++) {
                Integer rowIndex = seq.get(i);
                String fixVal = (String) dataModel.getValue("eafc_fixval", rowIndex);
                if (!StringUtil.isBlank(fixVal)) {
                    String text = getFixText(busFormType, fixVal, 0, 5);
                    fieldUtil.setFieldValue("eafc_fixval_show", text, rowIndex);
                    fieldUtil.setFieldValue("eafc_fixval_set", fixVal, rowIndex);
                }
            }
        }
    }

    /**
     * 根据以"."分隔的字段路径逐级获取显示内容
     */
    private static String getFixText(DynamicObjectType busFormType, String fixVal, int index, int maxLevel) {
        // Works recursively, one path segment per call; for example "org.name" labels "org" on the
        // bill type, then, since org is a basedata property, recurses into the base entity at
        // index 1 to label "name", giving "Org(org).Name(name)".
        StringBuilder text = new StringBuilder();
        String[] fixValArr = fixVal.split("\\.");
        // The depth limit is checked before the end of the path, so a path longer than maxLevel is
        // cut at that many segments.
        if (maxLevel <= index) {
            return "";
        }
        // Index equals the segment count once the whole path is consumed, ending the recursion
        // with empty text.
        if (fixValArr.length == index) {
            return "";
        }
        String currFixVal = fixValArr[index];
        DynamicProperty property = busFormType.getProperty(currFixVal);
        String propName = property.getName();
        LocaleString displayName = property.getDisplayName();
        // Each segment reads as display name followed by the key in brackets, with a localized
        // placeholder when no display name is set.
        if (displayName != null) {
            text.append(displayName.getLocaleValue()).append("(").append(propName).append(")");
        } else {
            text.append(ResManager.loadKDString("无名称", "ArcNumberUtil_4", "eafc-syset")).append("(").append(propName).append(")");
        }
        // A dot separator is added only when more segments follow this one.
        if (index < fixValArr.length - 1) {
            text.append(".");
        }
        int indexSec = index + 1;
        if (fixValArr.length > indexSec) {
            // Only basedata properties (into their base entity type) and entry properties (into
            // their row type) lead further; with any other property kind the remaining segments
            // get no label.
            if (property instanceof BasedataProp) {
                String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
                text.append(getFixText(dataEntityType, fixVal, indexSec, maxLevel));
            } else if (property instanceof EntryProp) {
                DynamicObjectType dataEntityType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                text.append(getFixText(dataEntityType, fixVal, indexSec, maxLevel));
            }
        }
        return text.toString();
    }

    /**
     * 获取业务实体属性集合
     */
    private DataEntityPropertyCollection getProperties(String dtName) {
        // Reads the property collection through an empty object created from the cached entity
        // type.
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(dtName);
        DynamicObject dynaObj = new DynamicObject(dt);
        return dynaObj.getDataEntityType().getProperties();
    }

    /**
     * 锁定字段
     *
     * @param entryNo:当前行号
     * @param fieldLabel       字段显示名称
     */
    public void lockEntry(int entryNo, final String fieldLabel, String attributetype) {
        // Split sign and serial basis are disabled only on VAR_1 rows whose label carries the
        // localized required marker, which rebuildCodeRuleSeq keeps when relabelling.
        CardEntry cardEntry = formPlugin.getControl("eafc_entryentity");
        if (StringUtil.isNotBlank(fieldLabel) && fieldLabel.contains(ResManager.loadKDString("(必选)", "ArcNumberUtil_5", "eafc-syset")) && EafcCustomArcnumberConstant.Attributetype.VAR_1.getValue().equals(attributetype)) {
            cardEntry.setChildEnable(false, entryNo,
                    new String[]{"eafc_splitsign", "eafc_serialbasis"});
        }
    }

    /**
     * 按编码段属性类型隐藏明细字段
     */
    public void formatEntry(int entryNo, String numTreeNum, String fixVal, String attributetype) {
        // Hides fields by attribute type and never shows any, so a row needs recoverEntry first to
        // undo an earlier call; VAR_2 and unmatched types hide nothing.
        CardEntry cardEntry = formPlugin.getControl("eafc_entryentity");
        if (EafcCustomArcnumberConstant.Attributetype.VAR_1.getValue().equals(attributetype)) {
            // Among VAR_1 rows, the two volume numbers and the file number keep length and initial
            // visible, while box number 12 under trees SYS_005 or SYS_007 keeps fpy_num_fix
            // visible instead.
            if (CustomArcMetaEnums.VAR_ARC_VOLUME_12.getNumber().equals(fixVal)
                    || CustomArcMetaEnums.VAR_ARC_VOLUME_13.getNumber().equals(fixVal)
                    || CustomArcMetaEnums.VAR_ARC_FILE_8.getNumber().equals(fixVal)) {
                cardEntry.setChildVisible(false, entryNo, new String[]{"fpy_num_fix",
                        "eafc_fixval_set", "eafc_format"});
            } else if (CustomArcMetaEnums.VAR_BOX_NUM_12.getNumber().equals(fixVal)
                    && ("SYS_005".equals(numTreeNum) || "SYS_007".equals(numTreeNum))) {
                cardEntry.setChildVisible(false, entryNo, new String[]{
                        "eafc_fixval_set", "eafc_format", "eafc_length",
                        "eafc_initial"});
            } else {
                cardEntry.setChildVisible(false, entryNo, new String[]{"fpy_num_fix",
                        "eafc_fixval_set", "eafc_format", "eafc_length",
                        "eafc_initial"});
            }
        } else if (EafcCustomArcnumberConstant.Attributetype.VAR_2.getValue().equals(attributetype)) {
            // 不隐藏字段
        } else if (EafcCustomArcnumberConstant.Attributetype.VAR_3.getValue().equals(attributetype)) {
            // VAR_3 leaves format and serial basis visible.
            cardEntry.setChildVisible(false, entryNo, new String[]{"fpy_num_fix",
                    "eafc_fixval_set", "eafc_fixval_show", "eafc_length",
                    "eafc_initial"});
        } else if (EafcCustomArcnumberConstant.Attributetype.VAR_4.getValue().equals(attributetype)) {
            // VAR_4 leaves length and initial visible, but not serial basis or format.
            cardEntry.setChildVisible(false, entryNo, new String[]{"fpy_num_fix",
                    "eafc_fixval_set", "eafc_fixval_show",
                    "eafc_serialbasis", "eafc_format"});
        } else if (EafcCustomArcnumberConstant.Attributetype.VAR_5.getValue().equals(attributetype)) {
            // VAR_5 keeps the show field visible, which bringValue fills with the resolved path
            // labels.
            cardEntry.setChildVisible(false, entryNo, new String[]{"fpy_num_fix",
                    "eafc_fixval_set", "eafc_format",
                    "eafc_length", "eafc_initial"});
        } else if (EafcCustomArcnumberConstant.Attributetype.VAR_6.getValue().equals(attributetype)) {
            // VAR_6 keeps format visible as well as the show field.
            cardEntry.setChildVisible(false, entryNo, new String[]{"fpy_num_fix",
                    "eafc_fixval_set", "eafc_length",
                    "eafc_initial"});
        } else if (EafcCustomArcnumberConstant.Attributetype.VAR_7.getValue().equals(attributetype)) {
            // VAR_7 keeps only the setting field, matching bringValue copying the raw value there.
            cardEntry.setChildVisible(false, entryNo, new String[]{"fpy_num_fix", "eafc_fixval_show",
                    "eafc_format", "eafc_length",
                    "eafc_initial"});
        }
    }

    /**
     * 默认化界面值
     */
    public void initDefaultValueFormEntry(int entryNo, String numTreeNum, boolean isCreateNewData) {
        // A separate FieldUtil carries the create flag; the row's text fields are blanked, the
        // numbers set to 0 and serial basis set to its VAR_2 value.
        FieldUtil fieldUtil = new FieldUtil(formPlugin, dataModel, isCreateNewData);
        fieldUtil.setFieldValue("eafc_fixval", "", entryNo);
        fieldUtil.setFieldValue("eafc_initial", 0, entryNo);
        fieldUtil.setFieldValue("eafc_format", "", entryNo);
        fieldUtil.setFieldValue("eafc_length", 0, entryNo);
        fieldUtil.setFieldValue("eafc_fixval_set", "", entryNo);
        fieldUtil.setFieldValue("eafc_fixval_show", "", entryNo);
        fieldUtil.setFieldValue("eafc_serialbasis", EafcCustomArcnumberConstant.Serialbasis.VAR_2.getValue(), entryNo);
        fieldUtil.setFieldValue("eafc_splitsign", "", entryNo);
    }

    /**
     * 按行号重新生成编码段标签，保留必选标记
     */
    public void rebuildCodeRuleSeq() {
        // Labels follow current row order, so after rows are added, removed or moved each label
        // matches its position again.
        int rowCount = this.dataModel.getEntryRowCount("eafc_entryentity");
        if (rowCount > 0) {
            String value = null;
            String label = null;
            for (int i = 0; i < rowCount; ++i) {
                // The 1-based row number is converted with NumberUtil.toChinese, put into the
                // localized pattern and followed by a space, so row index 0 uses "1".
                label = String.format(
                        ResManager.loadKDString("编码%1$s段", "ArcNumberUtil_3", "eafc-syset"), NumberUtil
                                .toChinese("" + (i + 1)))
                        + " ";
                // The old label is read before it is overwritten, so the required marker carries
                // over to the new label.
                value = (String) dataModel.getValue("eafc_labelapnum", i);
                if (StringUtil.contains(value, ResManager.loadKDString("(必选)", "ArcNumberUtil_5", "eafc-syset"))) {
                    label += ResManager.loadKDString("(必选)", "ArcNumberUtil_5", "eafc-syset");
                }
                this.dataModel.setValue("eafc_labelapnum", label, i);
            }
        }
    }

    /**
     * 设置明细行数据
     *
     * @param seq  明细行号
     * @param sourceRow 明细行数据来源
     */
    public void setRowObj(IFormView view, DynamicObject sourceRow, int seq) {
        // The copied values are written between beginInit and endInit, then updateView refreshes
        // the card entry so they appear; the source row must hold every key in ENTRY_PROPTRYS.
        this.dataModel.beginInit();
        for (String entryKey : ENTRY_PROPTRYS) {
            dataModel.setValue(entryKey, sourceRow.get(entryKey), seq);
        }
        this.dataModel.endInit();
        view.updateView("eafc_entryentity");
    }
}
