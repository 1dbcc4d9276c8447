package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.stub.Store;

/**
 * Stand-in for the host platform: the caches of the process (cleared by {@code Store.reset()}).
 */
public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    /**
     * Regions live in this process's memory in this stub, while the platform's distributed cache
     * is shared across servers.
     */
    private final Map<String, DistributeSessionlessCache> caches = new ConcurrentHashMap<>();
    private final TempFileCache tempFileCache = new TempFileCache();

    static {
        Store.onReset(() -> {
            COMMON.caches.values().forEach(DistributeSessionlessCache::clear);
            COMMON.tempFileCache.clear();
        });
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return caches.computeIfAbsent(region, k -> new DistributeSessionlessCache());
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
