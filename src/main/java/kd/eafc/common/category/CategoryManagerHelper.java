package kd.eafc.common.category;

/**
 * 门类管理：取门类方案
 */
public class CategoryManagerHelper {

    /**
     * @param orgId    组织，为空时不区分组织
     * @param schemeId 门类方案，为空时取默认方案
     */
    public CategoryManagerHelper(Long orgId, Long schemeId) {
    }

    /**
     * 默认门类方案：全部门类的管理标准
     */
    public CategoryScheme defaultScheme() {
        return new CategoryScheme();
    }
}
