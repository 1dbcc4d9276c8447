/*
 * Immutable wrapper around a category's aggregation level code, which callers compare with
 * AGGREG_LEVEL_BY_FILE; the constructor accepts null unchecked.
 */
package kd.eafc.common.category;

/**
 * 门类管理标准：门类的整理层次
 */
public class ManagementStandard {

    /**
     * 整理层次：按件
     */
    public static final String AGGREG_LEVEL_BY_FILE = "2";

    private final String aggregLevel;

    public ManagementStandard(String aggregLevel) {
        this.aggregLevel = aggregLevel;
    }

    /**
     * 整理层次：1 按卷、2 按件
     */
    public String getAggregLevel() {
        return aggregLevel;
    }
}
