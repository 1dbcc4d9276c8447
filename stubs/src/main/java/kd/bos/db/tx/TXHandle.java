package kd.bos.db.tx;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

/**
 * Stand-in for the host platform: a transaction scope over the store. Closing a scope that was
 * marked for rollback puts the store back as it was when the scope began; a scope joined to an
 * outer one marks the outer one.
 */
public class TXHandle implements AutoCloseable {

    private final TXHandle outer;
    private final Map<String, LinkedHashMap<Object, DynamicObject>> snapshot;
    private boolean rollback;
    private boolean closed;

    TXHandle(TXHandle outer, boolean joined) {
        this.outer = joined ? outer : null;
        this.snapshot = joined ? null : Store.snapshot();
    }

    public void markRollback() {
        rollback = true;
        if (outer != null) {
            outer.markRollback();
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.pop(this);
        if (rollback && snapshot != null) {
            Store.restore(snapshot);
        }
    }
}
