package kd.bos.entity.property;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in for the host platform: a plain field (text, number, date, ...). The field type is
 * the metadata type string ({@code text}, {@code decimal}, ...; {@code any} keeps values as given).
 */
public class FieldProp extends DynamicProperty implements ISimpleProperty {

    private final String fieldType;

    public FieldProp(String name, String fieldType) {
        super(name);
        this.fieldType = fieldType;
    }

    /** The metadata type string of the field. */
    public String getFieldType() {
        return fieldType;
    }

    /** Must-input is shown by the field's editor (FieldEdit); the stand-in checks nothing here. */
    public void setMustInput(boolean mustInput) {
    }

    @Override
    public Class<?> getPropertyType() {
        switch (fieldType) {
            case "text":
            case "combo":
            case "largetext":
                return String.class;
            case "localetext":
                return ILocaleString.class;
            case "integer":
                return Integer.class;
            case "long":
                return Long.class;
            case "decimal":
                return BigDecimal.class;
            case "checkbox":
            case "boolean":
                return Boolean.class;
            case "date":
            case "datetime":
                return Date.class;
            default:
                return Object.class;
        }
    }
}
