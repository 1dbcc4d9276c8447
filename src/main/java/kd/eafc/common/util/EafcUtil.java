/*
 * Builds a comma-separated select list of every field of an entity, taken from the cached entity
 * type, so callers can query all fields without naming them. getAllFieldSql makes an empty
 * DynamicObject of that type and hands it to addFields, which walks the properties and recurses
 * into each entry property through the entry's row type.
 */
package kd.eafc.common.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

/**
 * 元数据工具
 */
public class EafcUtil {

    private EafcUtil() {
    }

    /**
     * 实体全部字段的查询串（逗号分隔），分录（含子分录）字段写作“分录标识.字段”
     *
     * @param entity        实体标识
     * @param excludeFields 不取的字段
     */
    public static String getAllFieldSql(String entity, String... excludeFields) {
        // A null array excludes nothing; exclusion is by bare property name, so one name also
        // drops same-named fields inside entries.
        List<String> excludes = excludeFields == null ? Collections.emptyList() : Arrays.asList(excludeFields);
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        // LinkedHashSet keeps property order and drops repeated names.
        Set<String> fields = new LinkedHashSet<>();
        addFields(new DynamicObject(type), "", excludes, fields);
        return String.join(",", fields);
    }

    private static void addFields(DynamicObject obj, String prefix, List<String> excludes, Set<String> fields) {
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (excludes.contains(name)) {
                continue;
            }
            // The entry property itself is not listed, only its fields; the empty object is used
            // only to reach the entry's row type, so entry "e1" with field "a" gives "e1.a".
            if (property instanceof EntryProp) {
                DynamicObjectType rowType = obj.getDynamicObjectCollection(name).getDynamicObjectType();
                // Fields in a sub-entry get only the sub-entry's own key as prefix, not the parent
                // entry's.
                addFields(new DynamicObject(rowType), name + ".", excludes, fields);
            } else {
                fields.add(prefix + name);
            }
        }
    }
}
