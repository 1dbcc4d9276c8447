package kd.bos.stub;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the host platform: reads the form/entity metadata files in
 * {@code metadata/<id>.yaml} on the class path (format in the README).
 */
public final class Meta {
    private static final Map<String, Meta> CACHE = new ConcurrentHashMap<>();
    private static final Meta NONE = new Meta(Collections.emptyMap());

    public final Map<String, Object> raw;
    public final String id;
    /** bill | base | form | list */
    public final String kind;
    /** the stored entity (for list forms: the entity listed); null for a plain form */
    public final String entity;
    public final List<String> plugins;
    /** field name -> type, e.g. "text", "basedata eafc_im_system" */
    public final Map<String, String> fields;
    /** entry name -> entry (with its own fields and sub-entries) */
    public final Map<String, Meta> entries;
    /** control key -> control type, e.g. "BillList" */
    public final Map<String, String> controls;
    /** operation key -> operation */
    public final Map<String, Op> operations;

    public static final class Op {
        public final String key;
        public final String type;
        public final List<String> plugins;
        public final List<String> validators;

        Op(String key, Map<String, Object> m) {
            this.key = key;
            this.type = m.get("type") == null ? key : String.valueOf(m.get("type"));
            this.plugins = strings(m.get("plugins"));
            this.validators = strings(m.get("validators"));
        }
    }

    /** The metadata of a form or entity, or null when no file describes it. */
    public static Meta get(String id) {
        if (id == null) {
            return null;
        }
        Meta m = CACHE.computeIfAbsent(id, Meta::load);
        return m == NONE ? null : m;
    }

    @SuppressWarnings("unchecked")
    private static Meta load(String id) {
        try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + id + ".yaml")) {
            if (in == null) {
                return NONE;
            }
            Map<String, Object> map = new Yaml().load(in);
            if (!map.containsKey("id")) {
                map.put("id", id);
            }
            return new Meta(map);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("metadata " + id, e);
        }
    }

    @SuppressWarnings("unchecked")
    private Meta(Map<String, Object> m) {
        this.raw = m;
        this.id = (String) m.get("id");
        this.kind = m.get("kind") == null ? "form" : String.valueOf(m.get("kind"));
        Object ent = m.get("entity");
        this.entity = ent != null ? String.valueOf(ent) : ("bill".equals(kind) || "base".equals(kind) ? id : null);
        this.plugins = strings(m.get("plugins"));
        this.fields = new LinkedHashMap<>();
        Map<String, Object> f = (Map<String, Object>) m.get("fields");
        if (f != null) {
            f.forEach((k, v) -> fields.put(k, v == null ? "text" : String.valueOf(v)));
        }
        this.entries = new LinkedHashMap<>();
        Map<String, Object> e = (Map<String, Object>) m.get("entries");
        if (e != null) {
            e.forEach((k, v) -> {
                Map<String, Object> sub = v == null ? new LinkedHashMap<>() : new LinkedHashMap<>((Map<String, Object>) v);
                sub.put("id", k);
                sub.put("kind", "entry");
                entries.put(k, new Meta(sub));
            });
        }
        this.controls = new LinkedHashMap<>();
        Map<String, Object> c = (Map<String, Object>) m.get("controls");
        if (c != null) {
            c.forEach((k, v) -> controls.put(k, v == null ? "Control" : String.valueOf(v)));
        }
        this.operations = new LinkedHashMap<>();
        Map<String, Object> o = (Map<String, Object>) m.get("operations");
        if (o != null) {
            o.forEach((k, v) -> operations.put(k, new Op(k, v == null ? Collections.emptyMap() : (Map<String, Object>) v)));
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String> strings(Object o) {
        List<String> list = new ArrayList<>();
        if (o instanceof List) {
            for (Object x : (List<Object>) o) {
                list.add(String.valueOf(x));
            }
        } else if (o != null) {
            list.add(String.valueOf(o));
        }
        return list;
    }
}
