/*
 * Bill status code for serial-number backup rows; VAR_A wraps the letter "A", returned by
 * getValue, and matching is case-sensitive.
 */
package kd.eafc.common.constant.syset;

/**
 * 流水号备份（eafc_common_serial_back）常量
 */
public interface EafcCommonSerialBackConstant {

    /**
     * 单据状态
     */
    enum Billstatus {
        /**
         * 暂存
         */
        VAR_A("A");

        private final String value;

        Billstatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
