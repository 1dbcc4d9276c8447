/*
 * Code values for two status fields of the base bill; each constant wraps the exact string stored
 * in its field, returned by getValue.
 */
package kd.eafc.common.constant.base;

/**
 * 基础单据（eafc_base_bill）常量
 */
public interface EafcBaseBillConstant {

    /**
     * 数据状态（eafc_data_stauts）
     */
    enum DataStauts {
        /**
         * Constant names embed the stored code, e.g. VAR_12 stores "12", so compare against
         * getValue, never against name() or ordinal().
         */
        VAR_2("2"),
        VAR_3("3"),
        /**
         * 作废：不再占用组织
         */
        VAR_9("9"),
        /**
         * 已接收
         */
        VAR_12("12");

        private final String value;

        DataStauts(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 检测状态（eafc_inspect_status）
     */
    enum InspectStatus {
        /**
         * 检测通过
         */
        VAR_1("1");

        private final String value;

        InspectStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
