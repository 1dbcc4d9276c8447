package kd.eafc.common.dto.archive;

import java.util.Arrays;
import java.util.List;

/**
 * 业务类型配置：门类编码、业务类型编码（eafc_businesstype）与单据布局的对应
 */
public class BusinessTypeConfig {

    /**
     * Built once and shared by every instance; Arrays.asList gives a fixed-size list, so entries
     * cannot be added or removed at runtime.
     */
    private static final List<BusinessObj> BUSINESS_OBJS = Arrays.asList(
            // 会计凭证
            new BusinessObj("PZ", 1, "eafc_base_bill_pz"),
            // 会计账簿
            new BusinessObj("ZB", 2, "eafc_base_bill_zb"),
            // 财务报告
            new BusinessObj("BB", 3, "eafc_base_bill_bb"),
            // 原始单据
            new BusinessObj("DY", 4, "eafc_base_bill_dy"),
            // 银行回单
            new BusinessObj("HD", 5, "eafc_base_bill_hd"),
            // 发票
            new BusinessObj("FP", 6, "eafc_invoice_fp"));

    /**
     * 门类编码对应的业务对象，未配置时为 null
     *
     * @param busNum 门类编码，如 DY、HD、FP
     */
    public BusinessObj getBusinessObjByBusNum(String busNum) {
        for (BusinessObj obj : BUSINESS_OBJS) {
            // equals is called on the stored code, so a null busNum matches nothing and yields
            // null; matching is case-sensitive, so "dy" is not found.
            if (obj.getBusNum().equals(busNum)) {
                return obj;
            }
        }
        return null;
    }

    /**
     * 业务类型编码是否属于该门类
     *
     * @param businessType 业务类型编码
     * @param busNum       门类编码
     */
    public boolean isMatch(int businessType, String busNum) {
        BusinessObj obj = getBusinessObjByBusNum(busNum);
        // For example, isMatch(5, "HD") is true, isMatch(5, "DY") is false, and an unknown
        // category code gives false.
        return obj != null && obj.getBusinessType() == businessType;
    }
}
