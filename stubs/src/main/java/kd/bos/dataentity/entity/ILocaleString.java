package kd.bos.dataentity.entity;

import java.util.Map;

/**
 * Stand-in for the host platform: a multi-language text value.
 */
public interface ILocaleString extends Map<String, String> {

    /** The text in the current language (falls back to any stored language). */
    String getLocaleValue();

    void setLocaleValue(String value);
}
