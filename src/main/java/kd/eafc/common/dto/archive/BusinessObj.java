/*
 * Immutable triple linking a category code, its numeric business type code and the form layout
 * used to open its bills; BusinessTypeConfig creates these and looks them up by category code.
 */
package kd.eafc.common.dto.archive;

/**
 * 业务对象：门类编码、业务类型编码及其单据布局
 */
public class BusinessObj {

    private final String busNum;
    private final int businessType;
    private final String layoutFile;

    public BusinessObj(String busNum, int businessType, String layoutFile) {
        this.busNum = busNum;
        this.businessType = businessType;
        this.layoutFile = layoutFile;
    }

    public String getBusNum() {
        return busNum;
    }

    public int getBusinessType() {
        return businessType;
    }

    /**
     * 打开单据所用的布局（表单标识）
     */
    public String getLayoutFile() {
        return layoutFile;
    }
}
