package kd.bos.form.field.events;

import java.util.EventObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

/** Stand-in for the host platform: after an F7 choice */
public class AfterF7SelectEvent extends EventObject {
    private final ListSelectedRowCollection rows;

    public AfterF7SelectEvent(Object source, ListSelectedRowCollection rows) {
        super(source);
        this.rows = rows;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return rows;
    }
}
