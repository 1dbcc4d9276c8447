/*
 * Finds a business type's management standard by querying the category edit entity for the row
 * whose category id matches, reading only the aggregation level. It keeps no state, so each call
 * queries again and returns a new ManagementStandard, or null when no row exists.
 */
package kd.eafc.common.category;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 门类方案：各门类的管理标准（eafc_category_edit）
 */
public class CategoryScheme {

    private static final String CATEGORY_EDIT = "eafc_category_edit";

    /**
     * 业务类型（三级门类）的管理标准，未配置时为 null
     *
     * @param businessTypeId 业务类型id
     */
    public ManagementStandard getManagementStandard(long businessTypeId) {
        DynamicObject edit = QueryServiceHelper.queryOne(CATEGORY_EDIT, "eafc_category.id,eafc_aggregation_level_g",
                new QFilter[]{new QFilter("eafc_category.id", "=", businessTypeId)});
        if (edit == null) {
            return null;
        }
        return new ManagementStandard(edit.getString("eafc_aggregation_level_g"));
    }
}
