/*
 * Reads global parameters by key through a read-through cache. getValue checks the application
 * cache region first, queries the parameter entity on a miss, and caches any non-null result.
 * removeCache evicts keys so the next read queries again; the other readers build on getValue.
 */
package kd.eafc.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 全局参数（eafc_global_params）读取，按键缓存
 */
public class ConfigHelper {

    private static final String ENTITY = "eafc_global_params";
    private static final String KEY = "eafc_configkey";
    private static final String VALUE = "eafc_configvalue";
    private static final String CACHE_REGION = "eafc_global_params";

    private ConfigHelper() {
    }

    /**
     * 参数值，不存在时为 null
     */
    public static String getValue(String key) {
        // A null key returns null before the cache or the query is touched.
        if (key == null) {
            return null;
        }
        IAppCache cache = AppCache.get(CACHE_REGION);
        String value = cache.get(key, String.class);
        if (value != null) {
            return value;
        }
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, VALUE, new QFilter[]{new QFilter(KEY, "=", key)});
        if (row == null) {
            return null;
        }
        value = row.getString(VALUE);
        // Missing or null values are never cached, so each read of such a key queries the entity
        // again.
        if (value != null) {
            cache.put(key, value);
        }
        return value;
    }

    /**
     * 参数值为空白时返回默认值
     */
    public static String getValueIfEmpty(String key, String defaultValue) {
        String value = getValue(key);
        // Whitespace-only values also take the default, e.g. "  " with default 10 gives 10; a
        // non-blank value is returned untrimmed.
        return value == null || value.trim().isEmpty() ? defaultValue : value;
    }

    /**
     * 清除参数缓存，下次读取时重新查询
     */
    public static void removeCache(List<String> keys) {
        // A null list is ignored.
        if (keys == null) {
            return;
        }
        IAppCache cache = AppCache.get(CACHE_REGION);
        for (String key : keys) {
            cache.remove(key);
        }
    }

    /**
     * 开关类参数，值为 true 时开启
     */
    public static boolean getSysConfig(String key) {
        // parseBoolean ignores case and returns false for null, so a missing parameter means off;
        // "TRUE" is on, while "1" or "yes" are off.
        return Boolean.parseBoolean(getValue(key));
    }
}
