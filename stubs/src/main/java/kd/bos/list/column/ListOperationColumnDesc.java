package kd.bos.list.column;

import kd.bos.list.ListColumn;

/** Stand-in for the host platform: a list column of operation links. */
public class ListOperationColumnDesc extends ListColumn {
    private final String[] operationKeys;

    public ListOperationColumnDesc(String listFieldKey, String[] operationKeys) {
        super(listFieldKey);
        this.operationKeys = operationKeys;
    }

    public String[] getOperationKeys() {
        return operationKeys;
    }
}
