package kd.bos.lang;

/**
 * Stand-in for the host platform: the user interface languages.
 */
public enum Lang {
    zh_CN, en_US
}
