package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in for the host platform: a multi-select base data field, a collection of rows holding
 * {@code fbasedataid} (the referenced record) and {@code fbasedataid_id}.
 */
public class MulBasedataProp extends DynamicProperty {

    private final String baseEntityId;
    private final DynamicObjectType itemType;

    public MulBasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
        this.itemType = new DynamicObjectType(name);
        FieldProp pk = new FieldProp("id", "long");
        itemType.registerProperty(pk);
        itemType.setPrimaryKey(pk);
        itemType.registerProperty(new BasedataProp("fbasedataid", baseEntityId));
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObjectCollection.class;
    }
}
