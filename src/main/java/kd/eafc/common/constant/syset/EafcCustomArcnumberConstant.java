/*
 * Code tables for the custom archive number rule: where a segment takes its value from, the
 * separator between segments, and how a segment relates to the serial number. Attributetype and
 * Serialbasis each hold a default Chinese label and a resource key, and translate through
 * ResManager on every getName call. Splitsign returns its separator text directly.
 */
package kd.eafc.common.constant.syset;

import kd.bos.dataentity.resource.ResManager;

/**
 * 自定义档案编号规则（eafc_custom_arcnumber）常量
 */
public interface EafcCustomArcnumberConstant {

    /**
     * 编码段属性类型（eafc_attributetype）
     */
    enum Attributetype {
        /**
         * Each entry is (stored code, default label, resource key); the key must exist in the
         * eafc-syset resources for a localized label to appear.
         */
        VAR_1("1", "预置字段", "EafcCustomArcnumberConstant_0"),
        VAR_2("2", "自定义", "EafcCustomArcnumberConstant_1"),
        VAR_3("3", "日期", "EafcCustomArcnumberConstant_2"),
        VAR_4("4", "流水号", "EafcCustomArcnumberConstant_3"),
        VAR_5("5", "业务单据字段", "EafcCustomArcnumberConstant_4"),
        VAR_6("6", "单据字段（显示格式）", "EafcCustomArcnumberConstant_5"),
        VAR_7("7", "常量", "EafcCustomArcnumberConstant_6");

        private final String value;
        private final String name;
        private final String nameKey;

        Attributetype(String value, String name, String nameKey) {
            this.value = value;
            this.name = name;
            this.nameKey = nameKey;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            // Not cached; the label is looked up on every call.
            return ResManager.loadKDString(name, nameKey, "eafc-syset");
        }
    }

    /**
     * 分隔符（eafc_splitsign）
     */
    enum Splitsign {
        /**
         * getName returns the separator character itself, e.g. VAR_11 gives the middle dot; the
         * codes are not contiguous, so iterate values() instead of assuming a range.
         */
        VAR_1("1", "-"),
        VAR_11("11", "·");

        private final String value;
        private final String name;

        Splitsign(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * 流水号依据（eafc_serialbasis）
     */
    enum Serialbasis {
        /**
         * The labels read basis, basis but not shown, and not basis; the codes start at 2.
         */
        VAR_2("2", "依据", "EafcCustomArcnumberConstant_7"),
        VAR_3("3", "依据但不显示", "EafcCustomArcnumberConstant_8"),
        VAR_4("4", "非依据", "EafcCustomArcnumberConstant_9");

        private final String value;
        private final String name;
        private final String nameKey;

        Serialbasis(String value, String name, String nameKey) {
            this.value = value;
            this.name = name;
            this.nameKey = nameKey;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return ResManager.loadKDString(name, nameKey, "eafc-syset");
        }
    }
}
