package kd.bos.dataentity.entity;

import kd.bos.stub.Store;

/**
 * Stand-in for the host platform: copies records with their entries; with {@code clearPrimaryKey}
 * the copy and its rows get id 0.
 */
public class CloneUtils {

    private final boolean clearPrimaryKey;

    /**
     * onlyDbProperty is ignored in this stub; the platform copies only stored properties when it
     * is true.
     */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKey) {
        this.clearPrimaryKey = clearPrimaryKey;
    }

    public Object clone(DynamicObject source) {
        DynamicObject copy = Store.copy(source, false);
        if (clearPrimaryKey) {
            clearIds(copy);
        }
        return copy;
    }

    private static void clearIds(DynamicObject o) {
        if (o.getDataEntityType().getPrimaryKey() != null) {
            o.set(o.getDataEntityType().getPrimaryKey().getName(), 0L);
        }
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            Object v = o.getRaw(p.getName());
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    clearIds(row);
                }
            }
        }
    }
}
