package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import kd.bos.list.IListColumn;

/** Stand-in for the host platform: list columns about to be created */
public class BeforeCreateListColumnsArgs extends EventObject {
    private List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
        super(source);
        this.listColumns = listColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    public void setListColumns(List<IListColumn> listColumns) {
        this.listColumns = listColumns;
    }
}
