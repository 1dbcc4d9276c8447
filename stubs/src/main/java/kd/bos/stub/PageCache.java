package kd.bos.stub;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

/** Stand-in for the host platform (internal): the page cache of one open form. */
public class PageCache implements IPageCache {
    private final Map<String, String> values = new LinkedHashMap<>();

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
