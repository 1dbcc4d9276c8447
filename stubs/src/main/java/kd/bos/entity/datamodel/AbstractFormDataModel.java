package kd.bos.entity.datamodel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

/**
 * Stand-in for the host platform: a data model over one DynamicObject (the form's record, or a
 * transient object with the form's fields). Value changes outside beginInit/endInit and entry row
 * changes are handed to the model's listener (the view, which calls the plug-ins).
 */
public abstract class AbstractFormDataModel implements IDataModel {

    /** receiver of the model events (the form's plug-ins) */
    public interface Listener {
        void beforePropertyChanged(PropertyChangedArgs e);

        void propertyChanged(PropertyChangedArgs e);

        void afterAddRow(AfterAddRowEventArgs e);

        void beforeDeleteRow(BeforeDeleteRowEventArgs e);

        void afterDeleteRow(AfterDeleteRowEventArgs e);
    }

    private final MainEntityType type;
    private DynamicObject dataEntity;
    private Listener listener;
    private int initDepth;
    private boolean dataChanged;
    private final Map<String, Integer> currentRows = new HashMap<>();

    protected AbstractFormDataModel(MainEntityType type) {
        this.type = type;
        this.dataEntity = new DynamicObject(type);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** replaces the model's record (create or load) */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        this.currentRows.clear();
        this.dataChanged = false;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        IDataEntityProperty p = type.getProperties().get(name);
        if (p != null) {
            return p;
        }
        String entry = entryOf(name);
        return entry == null ? null : itemType(entry).getProperties().get(name);
    }

    /** the entry (or sub-entry) whose rows have this field, or null for a head field */
    public String entryOf(String field) {
        return entryOf(type, field);
    }

    private static String entryOf(DynamicObjectType t, String field) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType item = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                if (item.getProperties().containsKey(field)) {
                    return p.getName();
                }
                String sub = entryOf(item, field);
                if (sub != null) {
                    return sub;
                }
            }
        }
        return null;
    }

    /** the entry that holds the sub-entry, or null for a top-level entry */
    private String parentEntryOf(String entry) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType()
                    .getProperties().get(entry) instanceof EntryProp) {
                return p.getName();
            }
        }
        return null;
    }

    private EntryProp entryProp(String entry) {
        String parent = parentEntryOf(entry);
        DynamicObjectType t = parent == null ? type : itemType(parent);
        IDataEntityProperty p = t.getProperties().get(entry);
        if (!(p instanceof EntryProp)) {
            throw new IllegalArgumentException("实体 " + type.getName() + " 不存在分录 " + entry);
        }
        return (EntryProp) p;
    }

    private DynamicObjectType itemType(String entry) {
        return entryProp(entry).getDynamicCollectionItemPropertyType();
    }

    @Override
    public Object getValue(String name) {
        String entry = entryOf(name);
        if (entry != null) {
            return getValue(name, getEntryCurrentRowIndex(entry));
        }
        return dataEntity.get(name);
    }

    @Override
    public Object getValue(String name, int row) {
        String entry = entryOf(name);
        if (entry == null) {
            return dataEntity.get(name);
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        if (row < 0 || row >= rows.size()) {
            return null;
        }
        return rows.get(row).get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        String entry = entryOf(name);
        setValue(name, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String name, Object value, int row) {
        String entry = entryOf(name);
        DynamicObject target;
        if (entry == null) {
            target = dataEntity;
        } else {
            DynamicObjectCollection rows = getEntryEntity(entry);
            if (row < 0 || row >= rows.size()) {
                throw new IndexOutOfBoundsException("分录 " + entry + " 没有第 " + row + " 行");
            }
            target = rows.get(row);
        }
        Object old = target.get(name);
        if (old instanceof DynamicObjectCollection) {
            // a multi-select field is refilled in place: keep its former rows as the old value
            DynamicObjectCollection former = (DynamicObjectCollection) old;
            old = new DynamicObjectCollection(former.getDynamicObjectType(), null, former);
        }
        target.set(name, value);
        Object now = target.get(name);
        dataChanged = true;
        if (initDepth > 0 || listener == null || Objects.equals(old, now) || samePk(old, now)) {
            return;
        }
        PropertyChangedArgs args = new PropertyChangedArgs(getProperty(name),
                new ChangeData[] {new ChangeData(entry == null ? 0 : row, target, old, now)});
        listener.beforePropertyChanged(args);
        listener.propertyChanged(args);
    }

    private static boolean samePk(Object a, Object b) {
        return a instanceof DynamicObject && b instanceof DynamicObject
                && Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        String parent = parentEntryOf(entryName);
        if (parent == null) {
            entryProp(entryName);
            return dataEntity.getDynamicObjectCollection(entryName);
        }
        DynamicObjectCollection parentRows = getEntryEntity(parent);
        int row = getEntryCurrentRowIndex(parent);
        if (row < 0 || row >= parentRows.size()) {
            return new DynamicObjectCollection(itemType(entryName), null);
        }
        return parentRows.get(row).getDynamicObjectCollection(entryName);
    }

    @Override
    public int getEntryRowCount(String entryName) {
        return getEntryEntity(entryName).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryName) {
        if (entryName == null) {
            return -1;
        }
        int size = getEntryEntity(entryName).size();
        Integer row = currentRows.get(entryName);
        if (row == null || row >= size) {
            return size > 0 ? 0 : -1;
        }
        return row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryName, int row) {
        currentRows.put(entryName, row);
    }

    @Override
    public int createNewEntryRow(String entryName) {
        return insertEntryRow(entryName, getEntryRowCount(entryName));
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryName, int count) {
        int[] rows = new int[count];
        DynamicObjectCollection coll = getEntryEntity(entryName);
        for (int i = 0; i < count; i++) {
            newRowId(coll.addNew());
            rows[i] = coll.size() - 1;
        }
        afterAdd(entryName, rows);
        return rows;
    }

    /** adds one row per row of the setter, with its values, and fires afterAddRow once */
    public int[] batchCreateNewEntryRow(String entryName, TableValueSetter setter) {
        DynamicObjectCollection coll = getEntryEntity(entryName);
        int[] rows = new int[setter.getCount()];
        for (int i = 0; i < setter.getCount(); i++) {
            DynamicObject row = newRowId(coll.addNew());
            for (Map.Entry<String, Object> e : setter.getRow(i).entrySet()) {
                row.set(e.getKey(), e.getValue());
            }
            rows[i] = coll.size() - 1;
        }
        afterAdd(entryName, rows);
        return rows;
    }

    @Override
    public int insertEntryRow(String entryName, int row) {
        DynamicObjectCollection coll = getEntryEntity(entryName);
        int at = Math.max(0, Math.min(row, coll.size()));
        DynamicObject obj = newRowId(new DynamicObject(coll.getDynamicObjectType()));
        coll.add(at, obj);
        for (int i = 0; i < coll.size(); i++) {
            if (coll.get(i).containsProperty("seq")) {
                coll.get(i).set("seq", i + 1);
            }
        }
        currentRows.put(entryName, at);
        afterAdd(entryName, new int[] {at});
        return at;
    }

    /**
     * a new entry row gets its id at once, so tree rows can name it as their parent (pid), and the
     * default values of the entry's fields ("defaults: {field: value}" of the entry in the metadata)
     */
    private DynamicObject newRowId(DynamicObject row) {
        if (row.containsProperty("id") && Values.toLong(row.get("id")) == 0L) {
            row.set("id", Store.newId());
        }
        kd.bos.stub.Meta meta = kd.bos.stub.Meta.get(type.getName());
        kd.bos.stub.Meta entry = meta == null ? null : meta.entries.get(row.getDataEntityType().getName());
        Object defaults = entry == null ? null : entry.raw.get("defaults");
        if (defaults instanceof Map) {
            ((Map<?, ?>) defaults).forEach((k, v) -> row.set(String.valueOf(k), v));
        }
        return row;
    }

    private void afterAdd(String entryName, int[] rows) {
        dataChanged = true;
        if (listener != null && initDepth == 0) {
            listener.afterAddRow(new AfterAddRowEventArgs(entryProp(entryName), rows));
        }
    }

    @Override
    public void deleteEntryRow(String entryName, int row) {
        deleteEntryRows(entryName, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entryName, int[] rows) {
        EntryProp prop = entryProp(entryName);
        if (listener != null && initDepth == 0) {
            BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(prop, rows);
            listener.beforeDeleteRow(before);
            if (before.isCancel()) {
                return;
            }
        }
        DynamicObjectCollection coll = getEntryEntity(entryName);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < coll.size()) {
                coll.remove(sorted[i]);
            }
        }
        dataChanged = true;
        if (listener != null && initDepth == 0) {
            listener.afterDeleteRow(new AfterDeleteRowEventArgs(prop, rows));
        }
    }

    @Override
    public void deleteEntryData(String entryName) {
        getEntryEntity(entryName).clear();
        currentRows.remove(entryName);
        dataChanged = true;
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        // the model holds the rows themselves, so there is no separate cache to refresh
    }
}
