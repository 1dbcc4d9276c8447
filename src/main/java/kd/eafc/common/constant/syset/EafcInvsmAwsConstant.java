/*
 * Status codes of an invoice cloud client configuration: ACTIVE stores "1" and STOP stores "0",
 * compared as strings through getValue.
 */
package kd.eafc.common.constant.syset;

/**
 * 发票云客户端配置常量
 */
public interface EafcInvsmAwsConstant {

    /**
     * 客户端状态
     */
    enum AwsStatus {
        /**
         * 启用
         */
        ACTIVE("1"),
        /**
         * 停用
         */
        STOP("0");

        private final String value;

        AwsStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
