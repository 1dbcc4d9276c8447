package kd.bos.entity.cache;

/**
 * Stand-in for the host platform: a cache of one application.
 */
public interface IAppCache {

    void put(String key, Object value);

    <T> T get(String key, Class<T> type);

    void remove(String key);
}
