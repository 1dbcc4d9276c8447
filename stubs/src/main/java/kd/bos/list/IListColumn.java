package kd.bos.list;

/** Stand-in for the host platform: a list column. */
public interface IListColumn {
    String getListFieldKey();
}
