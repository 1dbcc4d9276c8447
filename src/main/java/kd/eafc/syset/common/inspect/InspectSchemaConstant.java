/*
 * Holds constants for inspection schema settings: metadata identifiers, a checkbox marker, field
 * name prefixes, the detection type field name and control level codes. An enum ties each js
 * number to a config tag property and a numeric value, and can look up that value by number.
 */
package kd.eafc.syset.common.inspect;

import java.util.Arrays;
import java.util.Optional;

public interface InspectSchemaConstant {

    /**
     * Each constant carries a number such as "js2", the property name it maps to and the value
     * stored for it.
     */
    enum PropertyMapping {
        JS1("js1", "eafc_real_config_tag", "1"),
        JS2("js2", "eafc_integrity_config_tag", "2"),
        JS3("js3", "eafc_usable_config_tag", "3"),
        JS4("js4", "eafc_safe_config_tag", "4");

        private final String number;
        private final String propertyName;
        private final String value;

        PropertyMapping(String number, String propertyName, String value) {
            this.number = number;
            this.propertyName = propertyName;
            this.value = value;
        }

        public String getPropertyName() {
            return propertyName;
        }

        public String getNumber() {
            return number;
        }

        public String getValue() {
            return value;
        }

        /**
         * Scans the four entries in declaration order and returns the first match. For example
         * "js3" gives "3", while an unknown or null number gives null because equals never matches
         * it.
         */
        public static String getValueByNumber(String number) {
            Optional<PropertyMapping> first = Arrays.stream(values()).filter(item -> item.getNumber().equals(number)).findFirst();
            return first.map(PropertyMapping::getValue).orElse(null);
        }
    }

    // 元数据标识
    String IDENTIFICATION_JS_METADATA = "js";
    String IDENTIFICATION_GD_METADATA = "gd";

    String IDENTIFICATION_CHECK_BOX = "_l_";

    String FIELD_PREFIX_COMMEND = "eafc_";
    String FIELD_PREFIX_ENABLE = "enable_";
    String FIELD_PREFIX_LEVEL = "level_";
    String FIELD_PREFIX_VIRUS = "virus_";

    /**
     * 质量检测服务类型
     */
    String FIELD_NAME_DETECTION_TYPE = "eafc_detection_type";

    /**
     * 管控等级
     */
    interface ControlLevel {

        /**
         * 强：1
         */
        String STRICT = "1";

        /**
         * 中：2
         */
        String SERIOUS = "2";

        /**
         * 弱：3
         */
        String MILD = "3";
    }


}
