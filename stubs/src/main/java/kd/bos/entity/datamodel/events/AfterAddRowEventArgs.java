package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

/** Stand-in for the host platform: entry rows added */
public class AfterAddRowEventArgs {
    private final EntryProp entryProp;
    private final int[] rowIndexs;

    public AfterAddRowEventArgs(EntryProp entryProp, int[] rowIndexs) {
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }
}
