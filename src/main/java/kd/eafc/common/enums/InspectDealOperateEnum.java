/*
 * Maps an inspection item code to the handling step shown to users and the operations allowed for
 * it. getOperateEnum scans every constant and falls back to OTHER, so callers never receive null.
 */
package kd.eafc.common.enums;

/**
 * 检测项处理方式：检测项编码（deal）对应的处理步骤与可用操作（1 新增、2 编辑、3 关联匹配，逗号分隔）
 */
public enum InspectDealOperateEnum {

    JS1_1("JS1_1", "修改单据信息后重新检测", "2"),
    /**
     * An empty operate string offers no manual operation; for the others, split on commas, so
     * "1,2" yields add and edit.
     */
    JS1_8_0("JS1_8_0", "系统自动校验，无需人工处理", ""),
    JS1_8_1("JS1_8_1", "系统自动校验，无需人工处理", ""),
    JS2_3("JS2_3", "补录缺失信息后重新检测", "1,2"),
    JS2_7_1("JS2_7_1", "系统自动校验，无需人工处理", ""),
    JS2_8_0("JS2_8_0", "系统自动校验，无需人工处理", ""),
    JS2_8_1("JS2_8_1", "系统自动校验，无需人工处理", ""),
    JS3_4("JS3_4", "系统自动校验，无需人工处理", ""),
    GD3_4_0("GD3_4_0", "关联匹配后重新检测", "3"),
    GD3_4_1("GD3_4_1", "关联匹配后重新检测", "3"),
    GDJ3_4_0("GDJ3_4_0", "关联匹配后重新检测", "3"),
    GDJ3_4_1("GDJ3_4_1", "关联匹配后重新检测", "3"),
    GDJ3_4_2("GDJ3_4_2", "关联匹配后重新检测", "3"),
    /**
     * 未配置的检测项：人工核对
     */
    OTHER("", "人工核对后复核", "");

    private final String deal;
    private final String dealStep;
    private final String operate;

    InspectDealOperateEnum(String deal, String dealStep, String operate) {
        this.deal = deal;
        this.dealStep = dealStep;
        this.operate = operate;
    }

    /**
     * 处理步骤
     */
    public String getDealStep() {
        return dealStep;
    }

    /**
     * 可用操作编码，逗号分隔
     */
    public String getOperate() {
        return operate;
    }

    /**
     * 检测项编码对应的处理方式，未配置时为 OTHER
     */
    public static InspectDealOperateEnum getOperateEnum(String deal) {
        for (InspectDealOperateEnum item : values()) {
            // The match is exact and case-sensitive; a null deal matches nothing and falls through
            // to OTHER.
            if (item.deal.equals(deal)) {
                return item;
            }
        }
        return OTHER;
    }
}
