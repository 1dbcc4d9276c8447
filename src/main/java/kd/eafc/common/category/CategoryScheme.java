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
     * 门类的管理标准，未配置时为 null
     *
     * @param categoryId 门类id
     */
    public ManagementStandard getManagementStandard(long categoryId) {
        DynamicObject edit = QueryServiceHelper.queryOne(CATEGORY_EDIT, "eafc_category.id,eafc_aggregation_level_g",
                new QFilter[]{new QFilter("eafc_category.id", "=", categoryId)});
        if (edit == null) {
            return null;
        }
        return new ManagementStandard(edit.getString("eafc_aggregation_level_g"));
    }
}
