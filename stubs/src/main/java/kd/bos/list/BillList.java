package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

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

    public Object getFocusRowPkId() {
        return view instanceof IListView ? list().getFocusRowPkId() : focusPk;
    }

    /** a person focuses a row of a list embedded in a form */
    public void focus(Object pk) {
        focusPk = pk;
    }

    public void clearSelection() {
        list().clearSelection();
    }

    public void refresh() {
        list().refresh();
    }
}
