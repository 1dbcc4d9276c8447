package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform: query rows read one after the other.
 */
public class DataSet implements Iterator<Row>, AutoCloseable {

    private final List<DynamicObject> rows;
    private int pos;

    public DataSet(List<DynamicObject> rows) {
        this.rows = rows;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        return new Row(rows.get(pos++));
    }

    @Override
    public void close() {
        pos = rows.size();
    }
}
