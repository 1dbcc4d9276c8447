package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host platform: a shared key-value cache with counters and expiry times.
 */
public class DistributeSessionlessCache {

    /**
     * Values stay in this JVM in this stub, so no other process sees them, unlike the shared store
     * behind the platform cache.
     */
    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final Map<String, Long> expiry = new ConcurrentHashMap<>();

    private void purge(String key) {
        Long until = expiry.get(key);
        if (until != null && until < System.currentTimeMillis()) {
            values.remove(key);
            expiry.remove(key);
        }
    }

    /** Adds to the counter of the key (0 when absent) and returns the new value. */
    public synchronized long incrBy(String key, long step) {
        purge(key);
        long v = Long.parseLong(String.valueOf(values.getOrDefault(key, "0"))) + step;
        values.put(key, String.valueOf(v));
        return v;
    }

    public void expireAfter(String key, int seconds) {
        expiry.put(key, System.currentTimeMillis() + seconds * 1000L);
    }

    public void put(String key, Object value) {
        values.put(key, value);
        expiry.remove(key);
    }

    public void put(String key, Object value, int timeoutSeconds) {
        values.put(key, value);
        expireAfter(key, timeoutSeconds);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        purge(key);
        return (T) values.get(key);
    }

    public void remove(String key) {
        values.remove(key);
        expiry.remove(key);
    }

    void clear() {
        values.clear();
        expiry.clear();
    }
}
