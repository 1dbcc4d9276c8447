package kd.bos.orm;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

/**
 * Stand-in for the host platform: record access on the store and the id sequence.
 */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(DynamicObjectType type) {
        return Store.newId();
    }

    public boolean exists(String entityName, QFilter[] filters) {
        return !Query.find(entityName, filters).isEmpty();
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return Query.find(entityName, filters).size();
    }

}
