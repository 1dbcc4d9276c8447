/*
 * Code tables for package schemes: the dimension a scheme covers, the kind of file produced, and
 * file extensions. Each constant stores its code string; Extension also carries its suffix, and
 * getExtensionEnum returns every extension.
 */
package kd.eafc.common.constant.syset;

/**
 * 封装方案常量
 */
public interface EafcPackSchemeConstant {

    /**
     * 维度：A 案卷，B 文件
     */
    enum Dimension {
        VAR_A("A"),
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
     * 文件类型：1 无后缀文件，2 其他文件，3 目录文件，4 案卷元数据文件
     */
    enum Type {
        VAR_1("1"),
        VAR_2("2"),
        VAR_3("3"),
        VAR_4("4");

        private final String value;

        Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 文件后缀
     */
    enum Extension {
        /**
         * getName gives the suffix with its leading dot, e.g. VAR_4 gives .ofd, so it can be
         * appended directly to a base name.
         */
        VAR_1("1", ".pdf"),
        VAR_2("2", ".eep"),
        VAR_3("3", ".xml"),
        VAR_4("4", ".ofd");

        private final String value;
        private final String name;

        Extension(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        /**
         * 全部文件后缀
         */
        public static Extension[] getExtensionEnum() {
            // values() returns a new array on each call, so callers can change it without
            // affecting the enum.
            return values();
        }
    }
}
