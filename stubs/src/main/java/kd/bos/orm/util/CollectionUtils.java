package kd.bos.orm.util;

import java.util.Collection;

/**
 * Stand-in for the host platform: collection checks.
 */
public class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
