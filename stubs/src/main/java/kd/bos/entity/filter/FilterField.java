package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in for the host platform: a field offered in a list filter. */
public class FilterField {
    private final String fieldName;
    private final LocaleString caption;

    public FilterField(String fieldName, LocaleString caption) {
        this.fieldName = fieldName;
        this.caption = caption;
    }

    public FilterField(String fieldName, String caption) {
        this(fieldName, new LocaleString(caption));
    }

    public String getFieldName() {
        return fieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }
}
