package kd.bos.stub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Stand-in for the host platform: the in-memory data store, entity name to primary key to record.
 * Records go in and out as copies, so a loaded record changed and not saved leaves the store as
 * it was. Base data fields are stored as references by id and read from the store when used; fields
 * without a column (nodb) are not stored.
 */
public final class Store {

    private static final long FIRST_ID = 100_000_000L;
    private static final AtomicLong SEQ = new AtomicLong(FIRST_ID);
    private static volatile Map<String, LinkedHashMap<Object, DynamicObject>> tables = new LinkedHashMap<>();
    private static final List<Runnable> RESET_HOOKS = new ArrayList<>();

    private Store() {
    }

    /** Clears all records, the id sequence and the registered caches. */
    public static synchronized void reset() {
        tables = new LinkedHashMap<>();
        SEQ.set(FIRST_ID);
        for (Runnable r : RESET_HOOKS) {
            r.run();
        }
    }

    /** Stand-in internal: something to clear on {@link #reset()} (caches). */
    public static synchronized void onReset(Runnable hook) {
        RESET_HOOKS.add(hook);
    }

    /** A new id from the one sequence behind records, entry rows and the id generators. */
    public static long newId() {
        return SEQ.incrementAndGet();
    }

    private static synchronized LinkedHashMap<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** The stored records of an entity (not copies: read only). */
    public static synchronized List<DynamicObject> rows(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    /** The stored record (not a copy: read only), or null. */
    public static synchronized DynamicObject peek(String entity, Object id) {
        Object key = Values.normalizeId(id);
        return key == null ? null : table(entity).get(key);
    }

    /** A copy of the stored record, or null. */
    public static DynamicObject load(String entity, Object id) {
        DynamicObject o = peek(entity, id);
        return o == null ? null : copy(o, false);
    }

    /** Stores a copy of the record; a record or entry row with id 0/null gets a new id first. */
    public static void save(DynamicObject obj) {
        if (!(obj.getDataEntityType() instanceof MainEntityType)) {
            throw new IllegalArgumentException("不是实体数据，不能保存: " + obj.getDataEntityType().getName());
        }
        assignIds(obj);
        DynamicObject c = copy(obj, true);
        synchronized (Store.class) {
            table(obj.getDataEntityType().getName()).put(Values.normalizeId(obj.getPkValue()), c);
        }
    }

    public static synchronized boolean delete(String entity, Object id) {
        Object key = Values.normalizeId(id);
        return key != null && table(entity).remove(key) != null;
    }

    /** Gives new ids to the record and its rows that have none. */
    public static void assignIds(DynamicObject obj) {
        if (obj.getDataEntityType().getPrimaryKey() != null && Values.normalizeId(obj.getPkValue()) == null) {
            obj.set(obj.getDataEntityType().getPrimaryKey().getName(), newId());
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                DynamicObjectCollection rows = (DynamicObjectCollection) obj.getRaw(p.getName());
                int seq = 1;
                for (DynamicObject row : rows) {
                    if (p instanceof EntryProp && row.containsProperty("seq") && row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    seq++;
                    assignIds(row);
                }
            }
        }
    }

    /** Whether a field of a stored entity has no column (nodb): such a field is not stored. */
    public static boolean noColumn(IDataEntityProperty p) {
        return p instanceof FieldProp && p.getAlias().isEmpty() && !"id".equals(p.getName()) && !"seq".equals(p.getName());
    }

    /**
     * A deep copy of a record: entries and locale texts are copied; base data becomes a reference
     * by id when {@code toRefs}, else stays as it is.
     */
    public static DynamicObject copy(DynamicObject src, boolean toRefs) {
        return copyInto(src, new DynamicObject(src.getDataEntityType()), toRefs);
    }

    private static DynamicObject copyInto(DynamicObject src, DynamicObject dst, boolean toRefs) {
        for (IDataEntityProperty p : src.getDataEntityType().getProperties()) {
            String name = p.getName();
            Object v = src.getRaw(name);
            if (toRefs && noColumn(p)) {
                continue;
            }
            if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                DynamicObjectCollection to = (DynamicObjectCollection) dst.getRaw(name);
                to.clear();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject r = new DynamicObject(row.getDataEntityType());
                    to.add(copyInto(row, r, toRefs));
                }
            } else if (p instanceof BasedataProp) {
                if (toRefs && v instanceof DynamicObject) {
                    Object id = Values.normalizeId(((DynamicObject) v).getPkValue());
                    v = id == null ? null : new Ref(((BasedataProp) p).getBaseEntityId(), id);
                }
                dst.setRaw(name, v);
            } else if (v instanceof LocaleString) {
                LocaleString l = new LocaleString();
                l.putAll((LocaleString) v);
                dst.setRaw(name, l);
            } else {
                dst.setRaw(name, v);
            }
        }
        return dst;
    }

    /** Stand-in internal: a shallow copy of all tables (records are never changed in place). */
    public static synchronized Map<String, LinkedHashMap<Object, DynamicObject>> snapshot() {
        Map<String, LinkedHashMap<Object, DynamicObject>> s = new LinkedHashMap<>();
        tables.forEach((k, v) -> s.put(k, new LinkedHashMap<>(v)));
        return s;
    }

    /** Stand-in internal: puts back a snapshot taken by {@link #snapshot()}. */
    public static synchronized void restore(Map<String, LinkedHashMap<Object, DynamicObject>> snapshot) {
        tables = snapshot;
    }

    /**
     * Loads seed records from a YAML or JSON file (a file path, else a class-path resource):
     * {@code entity: [ {id: 1001, number: A, group: 2001, tags: [1, 2], entryentity: [ {...} ]} ]}.
     */
    public static void loadSeed(String path) {
        readSeed(path).values().forEach(records -> records.forEach(Store::save));
    }

    /** Reads the records of a seed file without storing them, by entity in file order. */
    @SuppressWarnings("unchecked")
    public static Map<String, List<DynamicObject>> readSeed(String path) {
        String text;
        try {
            File f = new File(path);
            if (f.isFile()) {
                text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            } else {
                try (InputStream in = Store.class.getClassLoader().getResourceAsStream(path.startsWith("/") ? path.substring(1) : path)) {
                    if (in == null) {
                        throw new IllegalArgumentException("数据文件不存在: " + path);
                    }
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("数据文件读取失败: " + path, e);
        }
        Map<String, Object> data = path.toLowerCase().endsWith(".json")
            ? JSON.parseObject(text)
            : (Map<String, Object>) new Yaml(new SafeConstructor()).load(text);
        Map<String, List<DynamicObject>> read = new LinkedHashMap<>();
        if (data == null) {
            return read;
        }
        data.forEach((entity, records) -> {
            DynamicObjectType type = Types.get(entity);
            List<DynamicObject> list = read.computeIfAbsent(entity, k -> new ArrayList<>());
            for (Object rec : (Collection<Object>) records) {
                DynamicObject o = new DynamicObject(type);
                fill(o, (Map<String, Object>) rec);
                list.add(o);
            }
        });
        return read;
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject o, Map<String, Object> rec) {
        rec.forEach((k, v) -> {
            IDataEntityProperty p = o.getDataEntityType().getProperties().get(k);
            if (p instanceof EntryProp && v instanceof Collection) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(k);
                for (Object r : (Collection<Object>) v) {
                    fill(rows.addNew(), (Map<String, Object>) r);
                }
            } else if (p instanceof MulBasedataProp && v instanceof Collection) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(k);
                for (Object r : (Collection<Object>) v) {
                    Object id = r instanceof Map ? ((Map<String, Object>) r).get("id") : r;
                    rows.addNew().set("fbasedataid", id);
                }
            } else if (p instanceof BasedataProp && v instanceof Map) {
                o.set(k, ((Map<String, Object>) v).get("id"));
            } else {
                o.set(k, v);
            }
        });
    }
}
