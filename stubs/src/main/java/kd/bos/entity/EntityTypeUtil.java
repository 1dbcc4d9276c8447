package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

/**
 * Stand-in for the host platform: the fields of an entity a list can filter on: the plain and
 * base data fields of the header ({@code entryEntity} = the entity) and of the entries
 * ({@code entryEntity} = the entry), without ids and row numbers.
 */
public class EntityTypeUtil {

    /** One map per field: {@code fieldName}, {@code fieldCaption}, {@code entryEntity}. */
    public List<Map<String, Object>> getFilterColumns(MainEntityType type) {
        List<Map<String, Object>> list = new ArrayList<>();
        collect(type, type.getName(), list);
        return list;
    }

    /** The same fields as {@link #getFilterColumns}, as filter fields (name and caption). */
    public List<FilterField> getFilterFields(MainEntityType type) {
        List<FilterField> list = new ArrayList<>();
        for (Map<String, Object> m : getFilterColumns(type)) {
            list.add(new FilterField((String) m.get("fieldName"), (String) m.get("fieldCaption")));
        }
        return list;
    }

    private static void collect(DynamicObjectType type, String entryEntity, List<Map<String, Object>> list) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                collect(((EntryProp) p).getDynamicCollectionItemPropertyType(), p.getName(), list);
            } else if ((p instanceof FieldProp || p instanceof BasedataProp)
                && !"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("fieldName", p.getName());
                m.put("fieldCaption", p.getDisplayName().getLocaleValue());
                m.put("entryEntity", entryEntity);
                list.add(m);
            }
        }
    }
}
