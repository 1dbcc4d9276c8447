package kd.bos.form;

/** Stand-in for the host platform: the page cache of an open form */
public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
