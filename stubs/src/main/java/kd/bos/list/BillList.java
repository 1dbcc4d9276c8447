package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.stub.Store;

/** Stand-in for the host platform: the grid of a list view (its rows and selection), or a list embedded in a form. */
public class BillList extends Control {

    private IListView list() {
        return (IListView) view;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    /** the row in focus: the list view's, or for a list embedded in a form the one focused here */
    private Object focusPk;
    /** the rows a list embedded in a form shows */
    private final List<Object> pks = new ArrayList<>();

    public Object getFocusRowPkId() {
        return view instanceof IListView ? list().getFocusRowPkId() : focusPk;
    }

    /** a person focuses a row of a list embedded in a form */
    public void focus(Object pk) {
        if (!pks.contains(String.valueOf(pk))) {
            view.print("error: " + key + " has no row " + pk);
            return;
        }
        focusPk = pk;
    }

    public void clearSelection() {
        list().clearSelection();
    }

    /** a list view loads its rows again; a list embedded in a form lists the stored rows of its entity (second word of its control spec) */
    public void refresh() {
        if (view instanceof IListView) {
            list().refresh();
            return;
        }
        String[] spec = view.controlSpec(key);
        List<DynamicObject> rows = Store.rows(spec[1]);
        pks.clear();
        view.print("list: " + key + " " + spec[1] + " filter=[] rows=" + rows.size());
        for (DynamicObject r : rows) {
            pks.add(String.valueOf(r.getPkValue()));
            view.print("row: " + r.getPkValue() + (r.containsProperty("number") ? " number=" + r.get("number") : "")
                    + (r.containsProperty("name") ? " name=" + r.get("name") : ""));
        }
    }
}
