/*
 * Turns base-data values that may be loaded objects or primary keys into loaded objects, and
 * flattens multi-select base-data collections into plain lists. Null, blank and zero keys give
 * null, and a null collection gives an empty list.
 */
package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 查询工具
 */
public class QueryUtil {

    private QueryUtil() {
    }

    /**
     * 基础资料值或主键取对象：对象原样返回，主键按实体加载，取不到时为 null
     */
    public static DynamicObject getDynamicObjectOrId(String entity, Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        Object pk = value;
        // String keys are trimmed and parsed, so " 42 " loads id 42; non-numeric text makes
        // Long.valueOf throw NumberFormatException.
        if (value instanceof String) {
            if (StringUtil.isBlank((String) value)) {
                return null;
            }
            pk = Long.valueOf(((String) value).trim());
        } else if (value instanceof Number) {
            // Other numbers are narrowed to long, so 42.9 becomes 42.
            pk = ((Number) value).longValue();
        }
        // Zero, whether given as 0, 0L or "0", counts as no value; objects that are neither
        // strings nor numbers go to loadSingle unchanged.
        if (Long.valueOf(0L).equals(pk)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    /**
     * 多选基础资料分录转为所选对象列表
     */
    public static List<DynamicObject> mulDynamicCollectionConvertDynamicObjectArr(DynamicObjectCollection collection) {
        List<DynamicObject> list = new ArrayList<>();
        if (collection == null) {
            return list;
        }
        for (DynamicObject row : collection) {
            // Each row holds the picked object under fbasedataid; rows where it is null are
            // skipped and row order is kept.
            DynamicObject value = row.getDynamicObject("fbasedataid");
            if (value != null) {
                list.add(value);
            }
        }
        return list;
    }
}
