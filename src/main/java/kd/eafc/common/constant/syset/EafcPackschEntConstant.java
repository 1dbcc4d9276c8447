/*
 * Codes for package configuration entry rows. Dimension's A and B equal those in
 * EafcPackSchemeConstant.Dimension, so getValue results can be compared across the two, but the
 * constants are distinct types and never equal. Signtype separates preset signs from the rest.
 */
package kd.eafc.common.constant.syset;

/**
 * 封装配置分录常量
 */
public interface EafcPackschEntConstant {

    /**
     * 维度，与 EafcPackSchemeConstant.Dimension 取值一致
     */
    enum Dimension {
        /**
         * 案卷
         */
        VAR_A("A"),
        /**
         * 文件
         */
        VAR_B("B");

        private final String value;

        Dimension(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 标识类型
     */
    enum Signtype {
        /**
         * 系统预置标识
         */
        VAR_1("1"),
        /**
         * 其他
         */
        VAR_2("2");

        private final String value;

        Signtype(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
