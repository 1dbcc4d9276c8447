package kd.bos.util;

/**
 * Stand-in for the host platform: string checks.
 */
public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
