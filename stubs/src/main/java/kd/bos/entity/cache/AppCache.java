/*
 * Values live only in this process's map, unlike the platform, whose application cache is
 * distributed.
 */
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.stub.Store;

/**
 * Stand-in for the host platform: application caches by name (cleared by {@code Store.reset()}).
 */
public class AppCache {

    private static final Map<String, Map<String, Object>> CACHES = new ConcurrentHashMap<>();

    static {
        Store.onReset(CACHES::clear);
    }

    private AppCache() {
    }

    public static IAppCache get(String appId) {
        Map<String, Object> values = CACHES.computeIfAbsent(appId, k -> new ConcurrentHashMap<>());
        return new IAppCache() {
            @Override
            public void put(String key, Object value) {
                values.put(key, value);
            }

            @Override
            public <T> T get(String key, Class<T> type) {
                return type.cast(values.get(key));
            }

            @Override
            public void remove(String key) {
                values.remove(key);
            }
        };
    }
}
