package kd.bos.form.events;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.filter.FilterColumn;

/** Stand-in for the host platform: the list filter panel is set up */
public class FilterContainerInitArgs extends EventObject {
    private final Map<String, FilterColumn> columns = new LinkedHashMap<>();

    public FilterContainerInitArgs(Object source) {
        super(source);
    }

    /** the common filter column of a field (created on first use) */
    public FilterColumn getFilterColumn(String fieldName) {
        return columns.computeIfAbsent(fieldName, FilterColumn::new);
    }

    public Map<String, FilterColumn> getFilterColumns() {
        return columns;
    }
}
