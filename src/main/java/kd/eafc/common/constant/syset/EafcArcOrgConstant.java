/*
 * Code values for three fields of the archive organization, each constant wrapping the exact
 * string stored in its field. The codes are strings, not numbers: Type and Enable use digit
 * strings, while Status uses a letter.
 */
package kd.eafc.common.constant.syset;

/**
 * 档案组织（eafc_arc_org）常量
 */
public interface EafcArcOrgConstant {

    /**
     * 类型（eafc_type）
     */
    enum Type {
        /**
         * 机构：需要所属全宗
         */
        VAR_1("1"),
        /**
         * 全宗：需要全宗号
         */
        VAR_2("2");

        private final String value;

        Type(String value) {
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

    /**
     * 数据状态
     */
    enum Status {
        /**
         * Compared as a string, so case matters: "c" does not match.
         */
        VAR_C("C");

        private final String value;

        Status(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
