/*
 * Recognition channel codes for bank receipts and invoices, stored as strings and read through
 * getValue. Both enums use "2" for the cloud channel, but they are separate types, so compare
 * values rather than constants.
 */
package kd.eafc.common.constant.syset;

/**
 * 识别配置常量
 */
public interface FpyRecognitionConfigConstant {

    /**
     * 银行回单识别渠道
     */
    enum FpyTypeBank {
        VAR_1("1"),
        /**
         * 云识别：需要地址与凭证
         */
        VAR_2("2");

        private final String value;

        FpyTypeBank(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 发票识别渠道
     */
    enum FpyTypeInv {
        /**
         * 云识别：需要地址与凭证
         */
        VAR_2("2");

        private final String value;

        FpyTypeInv(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
