/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * A form's data: one record with its entry rows. setValue resolves a key given for a reference
 * from the store and, outside beginInit/endInit, tells the listener of each change.
 */
public abstract class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private final Consumer<PropertyChangedArgs> listener;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject data;
    private boolean changed;
    private boolean initializing;
    private Consumer<AfterAddRowEventArgs> rowListener = e -> { };

    protected AbstractFormDataModel(MainEntityType type, Consumer<PropertyChangedArgs> listener) {
        this.type = type;
        this.listener = listener;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * includeEntry is ignored in this stub, which returns the same record as getDataEntity(),
     * entry rows included; on the platform, passing false may leave entry rows unloaded.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public void createNewData() {
        data = new DynamicObject(type);
        data.set("id", 0L);
        setDefaults(data);
        changed = false;
    }

    /** A new record or row starts with its fields' defaults. */
    private static void setDefaults(DynamicObject object) {
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            Object value = property instanceof DynamicProperty ? ((DynamicProperty) property).getDefaultValue() : null;
            if (value != null) {
                object.set(property.getName(), value);
            }
        }
    }

    /** A new record copied from a stored one (stand-in only). */
    public void copy(Object pk) {
        data = (DynamicObject) new CloneUtils(true, true).clone(DataStore.load(type.getName(), pk));
        data.set("id", 0L);
        changed = false;
    }

    /** Shows a stored record (stand-in only). */
    public void load(Object pk) {
        data = DataStore.load(type.getName(), pk);
        changed = false;
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, -1);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        IDataEntityProperty property = type.getProperties().get(name);
        if (property != null && property.isCollection()) {
            return data.getDynamicObjectCollection(name);
        }
        String entry = type.getEntryOf(name);
        if (entry == null) {
            return data.get(name);
        }
        DynamicObject row = row(entry, rowIndex);
        return row == null ? null : row.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        String entry = type.getEntryOf(name);
        int index = entry == null ? 0 : rowIndex < 0 ? getEntryCurrentRowIndex(entry) : rowIndex;
        DynamicObject target = entry == null ? data : row(entry, index);
        if (target == null) {
            return;
        }
        IDataEntityProperty property = type.findProperty(name);
        if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            value = "".equals(value.toString()) ? null : DataStore.load(((BasedataProp) property).getBaseEntityId(), QFilter.norm(value));
        }
        Object old = target.get(name);
        target.set(name, value);
        changed = true;
        if (!initializing && property != null && !Objects.equals(QFilter.norm(old), QFilter.norm(value))) {
            listener.accept(new PropertyChangedArgs(property, new ChangeData[] {new ChangeData(index, old, value, target)}));
        }
    }

    private DynamicObject row(String entry, int rowIndex) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        int index = rowIndex < 0 ? getEntryCurrentRowIndex(entry) : rowIndex;
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    /** Told of each row added outside beginInit/endInit (stand-in only). */
    public void setRowListener(Consumer<AfterAddRowEventArgs> rowListener) {
        this.rowListener = rowListener;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entryKey);
        DynamicObject row = new DynamicObject(type.getProperties().get(entryKey).getItemType());
        setDefaults(row);
        rows.add(row);
        currentRows.put(entryKey, rows.size() - 1);
        changed = true;
        if (!initializing) {
            rowListener.accept(new AfterAddRowEventArgs(entryKey, new RowDataEntity[] {new RowDataEntity(rows.size() - 1, row)}));
        }
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            indexes[i] = createNewEntryRow(entryKey);
        }
        return indexes;
    }

    /** Creates a row for each row of values. */
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        for (Object[] row : values.getRows()) {
            int index = createNewEntryRow(entryKey);
            for (int i = 0; i < values.getFields().size(); i++) {
                setValue(values.getFields().get(i), row[i], index);
            }
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        data.getDynamicObjectCollection(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        data.getDynamicObjectCollection(entryKey).remove(rowIndex);
        currentRows.remove(entryKey);
        changed = true;
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        int[] rows = rowIndexes.clone();
        java.util.Arrays.sort(rows);
        for (int i = rows.length - 1; i >= 0; i--) {
            deleteEntryRow(entryKey, rows[i]);
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return data.getDynamicObjectCollection(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        return row(entryKey, rowIndex);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer index = currentRows.get(entryKey);
        return index != null ? index : getEntryRowCount(entryKey) > 0 ? 0 : -1;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    /**
     * Does nothing in this stub, which keeps the model only in this object; on the platform it
     * writes the model's data back to the page cache, so later requests of the form see changes
     * made directly on the data entity.
     */
    @Override
    public void updateCache() {
    }
}
