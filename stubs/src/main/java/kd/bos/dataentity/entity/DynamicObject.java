package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.stub.Ref;
import kd.bos.stub.Values;

/**
 * Stand-in for the host platform: a data record whose fields are the properties of its
 * {@link DynamicObjectType}. Base data fields hold the referenced record ({@code <name>_id} reads
 * its id); entries and multi-select base data hold {@link DynamicObjectCollection}s; dotted names
 * ({@code org.name}) read through base data references.
 */
public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            values.put(p.getName(), Values.defaultValue(p, this));
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name);
    }

    public Object getPkValue() {
        ISimpleProperty pk = type.getPrimaryKey();
        return pk == null ? values.get("id") : values.get(pk.getName());
    }

    public Object get(String name) {
        IDataEntityProperty p = type.getProperties().get(name);
        if (p != null) {
            Object v = values.get(name);
            if (v instanceof Ref) {
                DynamicObject o = ((Ref) v).resolve();
                if (o != null) {
                    values.put(name, o);
                }
                return o;
            }
            return v;
        }
        BasedataProp base = basedataOfId(name);
        if (base != null) {
            return Values.refId(values.get(base.getName()));
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head == null) {
                return null;
            }
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            // through an entry (a list row showing entry fields): the entry's first row
            if (head instanceof DynamicObjectCollection && p == null && type.getProperties().get(name.substring(0, dot)) instanceof EntryProp) {
                DynamicObjectCollection rows = (DynamicObjectCollection) head;
                return rows.isEmpty() ? null : rows.get(0).get(name.substring(dot + 1));
            }
        }
        throw new IllegalArgumentException("实体 " + type.getName() + " 不存在属性 " + name);
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperties().get(name);
        if (p == null) {
            BasedataProp base = basedataOfId(name);
            if (base == null) {
                throw new IllegalArgumentException("实体 " + type.getName() + " 不存在属性 " + name);
            }
            values.put(base.getName(), Values.toRef(base.getBaseEntityId(), value));
            return;
        }
        if (p instanceof BasedataProp) {
            values.put(name, Values.toRef(((BasedataProp) p).getBaseEntityId(), value));
        } else if (p instanceof EntryProp || p instanceof MulBasedataProp) {
            DynamicObjectCollection coll = (DynamicObjectCollection) values.get(name);
            if (value == coll) {
                return;
            }
            coll.clear();
            if (value instanceof Collection) {
                for (Object o : (Collection<?>) value) {
                    addItem(p, coll, o);
                }
            } else if (value instanceof Object[]) {
                for (Object o : (Object[]) value) {
                    addItem(p, coll, o);
                }
            } else if (value != null) {
                addItem(p, coll, value);
            }
        } else {
            values.put(name, Values.convert(((FieldProp) p).getFieldType(), value));
        }
    }

    private static void addItem(IDataEntityProperty p, DynamicObjectCollection coll, Object o) {
        if (p instanceof EntryProp) {
            coll.add((DynamicObject) o);
            return;
        }
        DynamicObject row = coll.addNew();
        if (o instanceof DynamicObject && ((DynamicObject) o).containsProperty("fbasedataid")) {
            row.set("fbasedataid", ((DynamicObject) o).values.get("fbasedataid"));
        } else {
            row.set("fbasedataid", o);
        }
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    private BasedataProp basedataOfId(String name) {
        if (name.endsWith("_id")) {
            IDataEntityProperty b = type.getProperties().get(name.substring(0, name.length() - 3));
            if (b instanceof BasedataProp) {
                return (BasedataProp) b;
            }
        }
        return null;
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : Values.toStr(v);
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBool(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toDecimal(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return new LocaleString(Values.toStr(v));
    }

    /** Stand-in internal: the stored value, base data left as a reference. */
    public Object getRaw(String name) {
        return values.get(name);
    }

    /** Stand-in internal: stores a value as it is. */
    public void setRaw(String name, Object value) {
        values.put(name, value);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
