package kd.bos.stub;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Stand-in for the host platform (internal): builds entity types from the metadata files
 * ({@link Meta}). Besides the fields, a type has {@code id}; entry rows have {@code id} and
 * {@code seq}. Optional metadata keys: {@code caption} (the entity's display name) and
 * {@code captions: {field: text}} (field display names), {@code nodb: [field, ...]} (fields without
 * a database column). Fields of stored entities and their entries have the column alias
 * {@code f<name>}; fields of a dynamic form ({@code kind: form}) have none.
 */
public final class Types {

    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    private Types() {
    }

    /** The type of an entity or form; an id without metadata file is refused. */
    public static MainEntityType get(String id) {
        if (id == null) {
            throw new IllegalArgumentException("实体编码为空");
        }
        return CACHE.computeIfAbsent(id, Types::build);
    }

    /** Whether a metadata file describes this entity or form. */
    public static boolean exists(String id) {
        return id != null && Meta.get(id) != null;
    }

    private static MainEntityType build(String id) {
        Meta meta = Meta.get(id);
        if (meta == null) {
            throw new IllegalArgumentException("实体元数据不存在: " + id);
        }
        if ("list".equals(meta.kind) && meta.entity != null && !meta.entity.equals(id)) {
            return get(meta.entity);
        }
        MainEntityType type = new MainEntityType(meta.entity != null ? meta.entity : id);
        Object caption = meta.raw.get("caption");
        if (caption != null) {
            type.setDisplayName(new LocaleString(caption.toString()));
        }
        fill(type, meta, !"form".equals(meta.kind));
        return type;
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObjectType type, Meta meta, boolean stored) {
        Map<String, Object> captions = (Map<String, Object>) meta.raw.get("captions");
        Object nodb = meta.raw.get("nodb");
        meta.fields.forEach((name, spec) -> {
            if (type.getProperties().containsKey(name)) {
                return;
            }
            String[] parts = spec.trim().split("\\s+");
            DynamicProperty p;
            if ("basedata".equals(parts[0])) {
                p = new BasedataProp(name, parts.length > 1 ? parts[1] : null);
            } else if ("mulbasedata".equals(parts[0])) {
                p = new MulBasedataProp(name, parts.length > 1 ? parts[1] : null);
            } else {
                p = new FieldProp(name, parts[0]);
            }
            if (captions != null && captions.get(name) != null) {
                p.setDisplayName(new LocaleString(captions.get(name).toString()));
            }
            if (stored && !(nodb instanceof Collection && ((Collection<?>) nodb).contains(name))) {
                p.setAlias("f" + name);
            }
            type.registerProperty(p);
        });
        meta.entries.forEach((name, sub) -> {
            DynamicObjectType rowType = new DynamicObjectType(name);
            FieldProp pk = new FieldProp("id", "long");
            rowType.registerProperty(pk);
            rowType.setPrimaryKey(pk);
            rowType.registerProperty(new FieldProp("seq", "integer"));
            fill(rowType, sub, stored);
            EntryProp entry = new EntryProp(name, rowType);
            if (captions != null && captions.get(name) != null) {
                entry.setDisplayName(new LocaleString(captions.get(name).toString()));
            }
            type.registerProperty(entry);
        });
    }
}
