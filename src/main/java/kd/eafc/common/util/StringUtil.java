/*
 * String checks that do not throw on null: null counts as empty and as blank, two nulls are equal,
 * and contains is false when either side is null.
 */
package kd.eafc.common.util;

/**
 * 字符串工具（空值安全）
 */
public class StringUtil {

    private StringUtil() {
    }

    /**
     * 为 null 或字符串形式为空串
     */
    public static boolean isEmpty(Object value) {
        // isEmpty tests the toString of any object, so a string of spaces is not empty; isBlank is
        // the check that trims.
        return value == null || value.toString().isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /**
     * 为 null、空串或只含空白
     */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    public static boolean equals(String a, String b) {
        // A null and a non-null string are never equal.
        return a == null ? b == null : a.equals(b);
    }

    public static boolean contains(String value, String search) {
        return value != null && search != null && value.contains(search);
    }

    /**
     * 为空白时返回默认值（默认值可为 null）
     */
    public static String defaultIfBlank(String value, String defaultValue) {
        return isBlank(value) ? defaultValue : value;
    }
}
