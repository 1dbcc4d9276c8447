/*
 * Runs a handler page by page over an entity. The handler's count caps how many rows are
 * processed, and all matching ids are read once in order. Each slice of ids is then queried as a
 * DataSet and passed to the handler together with the shared params.
 */
package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.interfaces.IDataPagerExec;

/**
 * 分页执行：先取总数，再按页查询实体数据并逐页交给处理方
 *
 * @param <T> 每页数据的类型（DataSet）
 */
public class DataPagerExecHelper<T> {

    private final int pageSize;
    private final Map<String, Object> params;

    public DataPagerExecHelper(int pageSize, Map<String, Object> params) {
        this.pageSize = pageSize;
        this.params = params;
    }

    /**
     * 按页查询实体，每页以 DataSet 交给 exec.pageDataSet
     */
    @SuppressWarnings("unchecked")
    public void execOrmPager(IDataPagerExec<T> exec, String entity, String selectFields, QFilter[] filters, String orderBy) {
        Integer count = exec.count(params);
        // A null or non-positive count ends the run before any query.
        if (count == null || count <= 0) {
            return;
        }
        QFilter[] baseFilters = filters == null ? new QFilter[0] : filters;
        // Ids are fetched once with the same filters and order, so the pages follow orderBy.
        DynamicObjectCollection idRows = QueryServiceHelper.query(entity, "id", baseFilters, orderBy);
        List<Object> ids = new ArrayList<>(idRows.size());
        for (DynamicObject row : idRows) {
            ids.add(row.get("id"));
        }
        int total = Math.min(count, ids.size());
        // pageSize must be positive for the loop to advance. For example, count 250 with 240 ids
        // and pageSize 100 gives pages of 100, 100 and 40.
        for (int start = 0; start < total; start += pageSize) {
            List<Object> pageIds = ids.subList(start, Math.min(start + pageSize, total));
            // The base filters are copied, so the caller's array is never modified.
            QFilter[] pageFilters = Arrays.copyOf(baseFilters, baseFilters.length + 1);
            pageFilters[baseFilters.length] = new QFilter("id", "in", pageIds);
            // The DataSet is closed as soon as the handler returns, so the handler must finish
            // with it before returning.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(DataPagerExecHelper.class.getName(), entity, selectFields, pageFilters, orderBy)) {
                exec.pageDataSet((T) dataSet, params);
            }
        }
    }
}
