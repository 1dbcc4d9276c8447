package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Stand-in for the host platform: reads a page of list rows from the store under the list filters. */
public class ListDataProvider {
    private String entityName;
    private List<QFilter> qFilters = new ArrayList<>();

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        // Every matching row is loaded, and only start to start+limit are kept in memory, whereas
        // the platform's provider queries just that page.
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityName, "id", qFilters.toArray(new QFilter[0]));
        DynamicObjectCollection page = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityName), null);
        for (int i = start; i < rows.length && i < start + limit; i++) {
            page.add(rows[i]);
        }
        return page;
    }
}
