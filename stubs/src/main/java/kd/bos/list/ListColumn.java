package kd.bos.list;

/** Stand-in for the host platform: a list column over an entity field (a dotted path allowed). */
public class ListColumn implements IListColumn {
    private final String listFieldKey;

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }
}
