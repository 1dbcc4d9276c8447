package kd.bos.stub;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform (internal): a base data reference by id, read from the store
 * when the field is read.
 */
public final class Ref {

    public final String entity;
    public final Object id;

    public Ref(String entity, Object id) {
        this.entity = entity;
        this.id = id;
    }

    /** A copy of the referenced record, or null when the store has none. */
    public DynamicObject resolve() {
        return Store.load(entity, id);
    }

    @Override
    public String toString() {
        return entity + "#" + id;
    }
}
