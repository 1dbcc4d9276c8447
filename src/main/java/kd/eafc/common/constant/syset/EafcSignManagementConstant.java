/*
 * Codes for sign management: element type A marks containers and B marks fields, and the enable
 * status lists only code "1"; all are strings read through getValue.
 */
package kd.eafc.common.constant.syset;

/**
 * 标识管理常量
 */
public interface EafcSignManagementConstant {

    /**
     * 元素类型
     */
    enum Elementtype {
        /**
         * 容器：可作为根节点
         */
        VAR_A("A"),
        /**
         * 字段
         */
        VAR_B("B");

        private final String value;

        Elementtype(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 使用状态
     */
    enum Enable {
        VAR_1("1");

        private final String value;

        Enable(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
