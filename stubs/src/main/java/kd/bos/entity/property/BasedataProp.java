package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in for the host platform: a reference to a base data record; the value is the referenced
 * DynamicObject, and {@code <name>_id} reads its id.
 */
public class BasedataProp extends DynamicProperty {

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** Must-input is shown by the field's editor (FieldEdit); the stand-in checks nothing here. */
    public void setMustInput(boolean mustInput) {
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObject.class;
    }
}
