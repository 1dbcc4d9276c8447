package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** Stand-in for the host platform: the preset filters of a list. */
public class ListFilterParameter {
    private final List<QFilter> qFilters = new ArrayList<>();
    private QFilter filter;

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** every filter of this parameter */
    public List<QFilter> all() {
        List<QFilter> list = new ArrayList<>(qFilters);
        if (filter != null) {
            list.add(filter);
        }
        return list;
    }
}
