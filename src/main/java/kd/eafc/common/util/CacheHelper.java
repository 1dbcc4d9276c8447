/*
 * Keeps string values in a static map for this JVM. Setting null removes the key, since
 * ConcurrentHashMap rejects null values.
 */
package kd.eafc.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 本地（当前 JVM）缓存
 */
public class CacheHelper {

    private static final Map<String, String> LOCAL_CACHE = new ConcurrentHashMap<>();

    private CacheHelper() {
    }

    /**
     * 写入本地缓存，值为 null 时移除
     */
    public static void setLocalVal(String key, String value) {
        if (value == null) {
            LOCAL_CACHE.remove(key);
        } else {
            LOCAL_CACHE.put(key, value);
        }
    }
}
