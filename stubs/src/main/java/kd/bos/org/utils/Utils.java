package kd.bos.org.utils;

import java.util.List;

/**
 * Stand-in for the host platform: org helper checks.
 */
public class Utils {

    private Utils() {
    }

    public static boolean isListEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
