package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;

/**
 * Stand-in for the host platform: the type of a stored entity (bill, base data) or of a form's
 * data, built from its metadata file; it has the primary key {@code id}.
 */
public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
        FieldProp pk = new FieldProp("id", "long");
        registerProperty(pk);
        setPrimaryKey(pk);
    }
}
