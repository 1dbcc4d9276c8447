package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

/**
 * Stand-in for the host platform: deletes the records passing the filters from the store.
 */
public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    /** Deletes the records passing all filters and returns how many. */
    public static int delete(String entityName, QFilter[] filters) {
        int n = 0;
        for (DynamicObject o : Query.find(entityName, filters)) {
            if (Store.delete(entityName, o.getPkValue())) {
                n++;
            }
        }
        return n;
    }
}
