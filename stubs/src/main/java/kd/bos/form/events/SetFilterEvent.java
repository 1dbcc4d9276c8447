package kd.bos.form.events;

import java.util.EventObject;
import java.util.ArrayList;
import java.util.List;
import kd.bos.orm.query.QFilter;

/** Stand-in for the host platform: list filters being set before the list loads */
public class SetFilterEvent extends EventObject {
    private final List<QFilter> qFilters = new ArrayList<>();
    private final List<QFilter> customQFilters;

    public SetFilterEvent(Object source, List<QFilter> customQFilters) {
        super(source);
        this.customQFilters = customQFilters;
    }

    /** filters the list plug-ins add */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** filters from the list show parameter and custom params */
    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }
}
