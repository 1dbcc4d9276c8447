/*
 * Answers filters, queries and sorting by scanning the store's records in memory instead of
 * running SQL. Each path is followed segment by segment through base data (looked up in the store
 * by id), multi-select base data and entries. Every combination of entry rows is tried, so that
 * conditions on fields of one entry must all hold on a single row, as a joined row would in a
 * database. A path naming a property the type lacks throws IllegalArgumentException.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform (internal): filters and queries over the store. Property paths
 * are dotted through base data ({@code group.number}), multi-select base data
 * ({@code tags.fbasedataid.number} or {@code tags.number}) and entries ({@code entryentity.dpt}).
 */
public final class Query {

    private Query() {
    }

    /**
     * The stored records (not copies) of an entity that pass all filters. Conditions on fields of
     * the same entry hold on one row together.
     */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        MainEntityType type = Types.get(entity);
        LinkedHashMap<String, String> entries = entriesOf(type, filterPaths(filters));
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject rec : Store.rows(entity)) {
            if (anyBinding(rec, filters, new HashMap<>(), entries)) {
                out.add(rec);
            }
        }
        return out;
    }

    private static List<String> filterPaths(QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    paths.addAll(f.properties());
                }
            }
        }
        return paths;
    }

    /** Whether the filters pass with some choice of rows of the entries (beyond those bound). */
    private static boolean anyBinding(DynamicObject rec, QFilter[] filters, Map<String, DynamicObject> bound,
                                      LinkedHashMap<String, String> entries) {
        LinkedHashMap<String, String> free = new LinkedHashMap<>(entries);
        free.keySet().removeAll(bound.keySet());
        for (Map<String, DynamicObject> b : bindings(rec, free, bound)) {
            if (matches(rec, filters, b)) {
                return true;
            }
        }
        return false;
    }

    /** The entries a set of paths goes through, parents first: entry name -> parent entry (or null). */
    private static LinkedHashMap<String, String> entriesOf(DynamicObjectType type, Iterable<String> paths) {
        LinkedHashMap<String, String> entries = new LinkedHashMap<>();
        for (String path : paths) {
            DynamicObjectType t = type;
            String parentEntry = null;
            for (String seg : path.trim().split("\\.")) {
                IDataEntityProperty p = t == null ? null : t.getProperties().get(seg);
                if (p instanceof EntryProp) {
                    entries.putIfAbsent(seg, parentEntry);
                    parentEntry = seg;
                    t = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                } else {
                    break;
                }
            }
        }
        return entries;
    }

    /** Every choice of one row (or none, when empty) per entry, starting from {@code start}. */
    private static List<Map<String, DynamicObject>> bindings(DynamicObject rec, LinkedHashMap<String, String> entries,
                                                             Map<String, DynamicObject> start) {
        List<Map<String, DynamicObject>> bindings = new ArrayList<>();
        bindings.add(new HashMap<>(start));
        for (Map.Entry<String, String> e : entries.entrySet()) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> b : bindings) {
                DynamicObject owner = e.getValue() == null ? rec : b.get(e.getValue());
                DynamicObjectCollection coll = owner == null ? null
                    : (DynamicObjectCollection) owner.getRaw(e.getKey());
                if (coll == null || coll.isEmpty()) {
                    Map<String, DynamicObject> nb = new HashMap<>(b);
                    nb.put(e.getKey(), null);
                    next.add(nb);
                } else {
                    for (DynamicObject r : coll) {
                        Map<String, DynamicObject> nb = new HashMap<>(b);
                        nb.put(e.getKey(), r);
                        next.add(nb);
                    }
                }
            }
            bindings = next;
        }
        return bindings;
    }

    /** Copies of the records that pass the filters, in the given order. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> list = find(entity, filters);
        sort(list, orderBy, (o, path) -> first(values(o, path, Collections.emptyMap())));
        List<DynamicObject> copies = new ArrayList<>();
        for (DynamicObject o : list) {
            copies.add(Store.copy(o, false));
        }
        return copies;
    }

    public static boolean matches(DynamicObject rec, QFilter[] filters, Map<String, DynamicObject> bound) {
        if (filters == null) {
            return true;
        }
        for (QFilter f : filters) {
            if (f != null && !f.matches(path -> values(rec, path, bound))) {
                return false;
            }
        }
        return true;
    }

    /** The values a path takes on a record; entry rows named in {@code bound} are fixed. */
    public static List<Object> values(DynamicObject rec, String path, Map<String, DynamicObject> bound) {
        List<Object> out = new ArrayList<>();
        collect(rec, path.trim().split("\\."), 0, bound, out, path);
        return out;
    }

    private static void collect(DynamicObject o, String[] segs, int i, Map<String, DynamicObject> bound,
                                List<Object> out, String path) {
        if (o == null) {
            out.add(null);
            return;
        }
        String seg = segs[i];
        boolean last = i == segs.length - 1;
        DynamicObjectType type = o.getDataEntityType();
        IDataEntityProperty p = type.getProperties().get(seg);
        if (p == null && seg.endsWith("_id") && last
            && type.getProperties().get(seg.substring(0, seg.length() - 3)) instanceof BasedataProp) {
            out.add(Values.refId(o.getRaw(seg.substring(0, seg.length() - 3))));
            return;
        }
        if (p == null) {
            throw new IllegalArgumentException("实体 " + type.getName() + " 不存在属性 " + seg + " (" + path + ")");
        }
        Object raw = o.getRaw(seg);
        if (p instanceof EntryProp) {
            DynamicObjectCollection rows = (DynamicObjectCollection) raw;
            if (bound.containsKey(seg)) {
                if (last) {
                    out.add(bound.get(seg) == null ? null : bound.get(seg).getPkValue());
                } else {
                    collect(bound.get(seg), segs, i + 1, bound, out, path);
                }
                return;
            }
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : rows) {
                if (last) {
                    out.add(row.getPkValue());
                } else {
                    collect(row, segs, i + 1, bound, out, path);
                }
            }
        } else if (p instanceof MulBasedataProp) {
            DynamicObjectCollection rows = (DynamicObjectCollection) raw;
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : rows) {
                if (last) {
                    out.add(Values.refId(row.getRaw("fbasedataid")));
                } else if (row.containsProperty(segs[i + 1]) || segs[i + 1].equals("fbasedataid_id")) {
                    collect(row, segs, i + 1, bound, out, path);
                } else {
                    collect(deref(row.getRaw("fbasedataid")), segs, i + 1, bound, out, path);
                }
            }
        } else if (p instanceof BasedataProp) {
            if (last || (i + 1 == segs.length - 1 && "id".equals(segs[i + 1]))) {
                out.add(raw == null ? null : Values.refId(raw));
            } else {
                collect(deref(raw), segs, i + 1, bound, out, path);
            }
        } else {
            if (!last) {
                throw new IllegalArgumentException("属性 " + seg + " 不是基础资料或分录 (" + path + ")");
            }
            out.add(raw);
        }
    }

    private static DynamicObject deref(Object raw) {
        if (raw instanceof Ref) {
            return Store.peek(((Ref) raw).entity, ((Ref) raw).id);
        }
        return (DynamicObject) raw;
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    /** A value as a query row shows it: ids for base data, the text of locale texts. */
    private static Object plain(Object v) {
        if (v instanceof Ref || v instanceof DynamicObject) {
            return Values.refId(v);
        }
        if (v instanceof ILocaleString) {
            return v.toString();
        }
        return v;
    }

    /**
     * Query rows: one per record, or per entry row when selected fields are in entries; each row
     * carries the selected names ({@code path} or {@code path as alias}).
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
                                                String orderBy, int top) {
        MainEntityType type = Types.get(entity);
        Map<String, String> select = parseSelect(type, selectFields);
        LinkedHashMap<String, String> entries = entriesOf(type, select.values());
        LinkedHashMap<String, String> filterEntries = entriesOf(type, filterPaths(filters));
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String alias : select.keySet()) {
            rowType.registerProperty(new FieldProp(alias, "any"));
        }
        List<DynamicObject> rows = new ArrayList<>();
        // each row's record and entry binding, for ordering by a field that is not selected
        Map<DynamicObject, Object[]> sources = new java.util.IdentityHashMap<>();
        for (DynamicObject rec : Store.rows(entity)) {
            for (Map<String, DynamicObject> b : bindings(rec, entries, new HashMap<>())) {
                if (!anyBinding(rec, filters, b, filterEntries)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                select.forEach((alias, path) -> row.setRaw(alias, plain(first(values(rec, path, b)))));
                rows.add(row);
                sources.put(row, new Object[] {rec, b});
            }
        }
        sort(rows, orderBy, (o, path) -> {
            for (Map.Entry<String, String> e : select.entrySet()) {
                if (e.getValue().equals(path) || e.getKey().equals(path)) {
                    return o.getRaw(e.getKey());
                }
            }
            Object[] src = sources.get(o);
            @SuppressWarnings("unchecked")
            Map<String, DynamicObject> bound = (Map<String, DynamicObject>) src[1];
            return plain(first(values((DynamicObject) src[0], path, bound)));
        });
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (DynamicObject r : rows) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            result.add(r);
        }
        return result;
    }

    /** Selected names: alias -> path ({@code *} or empty selects the fields of the entity). */
    private static Map<String, String> parseSelect(MainEntityType type, String selectFields) {
        Map<String, String> select = new LinkedHashMap<>();
        String s = selectFields == null ? "" : selectFields.trim();
        if (s.isEmpty() || "*".equals(s)) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (!(p instanceof EntryProp) && !(p instanceof MulBasedataProp)) {
                    select.put(p.getName(), p.getName());
                }
            }
            return select;
        }
        for (String part : s.split(",")) {
            String f = part.trim();
            if (f.isEmpty()) {
                continue;
            }
            String[] words = f.split("\\s+");
            if (words.length >= 3 && "as".equalsIgnoreCase(words[words.length - 2])) {
                select.put(words[words.length - 1], words[0]);
            } else if (words.length == 2) {
                select.put(words[1], words[0]);
            } else {
                select.put(f, f);
            }
        }
        return select;
    }

    interface Getter {
        Object get(DynamicObject o, String path);
    }

    /** Sorts by {@code "field [asc|desc], ..."}. */
    static void sort(List<DynamicObject> list, String orderBy, Getter getter) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            if (w[0].isEmpty()) {
                continue;
            }
            boolean desc = w.length > 1 && "desc".equalsIgnoreCase(w[1]);
            Comparator<DynamicObject> c = (x, y) -> {
                Object a = getter.get(x, w[0]);
                Object b = getter.get(y, w[0]);
                if (a == null || b == null) {
                    return a == null ? (b == null ? 0 : -1) : 1;
                }
                return Values.compare(a, b);
            };
            if (desc) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        if (cmp != null) {
            list.sort(cmp);
        }
    }
}
