/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.orm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * The stand-in's in-memory data store, one table of records per entity number. Saved records are
 * copied in, with references kept by key; loading copies them out with references resolved anew.
 * An entity that has tables in schema.sql ({@link Tables}) is written there too, and read back
 * from them after any SQL change, so what SQL writes is what the store loads.
 */
public final class DataStore {
    private static final AtomicLong IDS = new AtomicLong(1_000_000_000_000_000L);
    private static final Map<String, Map<String, DynamicObject>> TABLES = new ConcurrentHashMap<>();
    private static final Map<String, Long> READ = new ConcurrentHashMap<>();
    private static final int DEPTH = 3;

    private DataStore() {
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** Empties every table, and the SQL tables with them (for a host starting afresh). */
    public static void clear() {
        TABLES.clear();
        READ.clear();
        DB.reset();
    }

    /**
     * Saves a record of its type's entity, giving it and its new rows a key; a new record gets its
     * createtime, and a record with a master id of its own that has none gets its own key. What a
     * load with a select list left out keeps its stored value.
     */
    public static DynamicObject save(DynamicObject object) {
        DynamicObjectType type = object.getDataEntityType();
        DynamicObject loaded = object.getUnloaded() == null ? null : load(type.getName(), object.getPkValue());
        if (loaded != null) {
            for (String name : object.getUnloaded()) {
                Object value = object.getValues().get(name);
                if (value == null || value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).isEmpty()) {
                    object.getValues().put(name, loaded.getValues().get(name));
                }
            }
        }
        if (isNew(object) && type.getProperties().containsKey("createtime")) {
            object.set("createtime", new Date());
        }
        assignIds(object);
        IDataEntityProperty masterId = type.getProperties().get("masterid");
        if (masterId != null && !(masterId instanceof BasedataProp) && isEmpty(object.get("masterid"))) {
            object.set("masterid", object.getPkValue());
        }
        table(type.getName()).put(object.getPkValue().toString(), (DynamicObject) toStored(object, true));
        Tables.write(object);
        return object;
    }

    public static void delete(String entity, Object pk) {
        if (pk != null) {
            table(entity).remove(pk.toString());
            Tables.delete(entity, pk);
        }
    }

    /** The record a reference's key names, loaded; one holding only its key where it is not stored; null for no key. */
    public static DynamicObject reference(String entity, Object pk) {
        DynamicObject loaded = isEmpty(pk) ? null : load(entity, pk);
        return loaded != null || isEmpty(pk) ? loaded : keyOnly(entity, pk);
    }

    private static DynamicObject keyOnly(String entity, Object pk) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        object.set("id", pk);
        return object;
    }

    private static boolean isNew(DynamicObject object) {
        return isEmpty(object.getPkValue());
    }

    private static boolean isEmpty(Object value) {
        String text = QFilter.norm(value);
        return text == null || text.isEmpty() || "0".equals(text);
    }

    /** A loaded record with only the key and the properties a select list names (their first part). */
    public static DynamicObject select(DynamicObject object, String selectProperties) {
        if (object != null && selectProperties != null && !selectProperties.trim().isEmpty()) {
            Set<String> selected = new HashSet<>(Collections.singleton("id"));
            for (String path : selectProperties.split(",")) {
                selected.add(path.trim().split("\\.")[0]);
            }
            Set<String> unloaded = new HashSet<>(object.getValues().keySet());
            unloaded.removeAll(selected);
            object.getValues().keySet().removeAll(unloaded);
            object.setUnloaded(unloaded);
        }
        return object;
    }

    public static DynamicObject load(String entity, Object pk) {
        DynamicObject stored = pk == null ? null : table(entity).get(pk.toString());
        return stored == null ? null : (DynamicObject) resolve(stored, DEPTH);
    }

    public static List<DynamicObject> loadAll(String entity) {
        List<DynamicObject> objects = new ArrayList<>();
        for (DynamicObject stored : new ArrayList<>(table(entity).values())) {
            objects.add((DynamicObject) resolve(stored, DEPTH));
        }
        return objects;
    }

    /** The records of an entity that match every filter (a null filter is skipped). */
    public static List<DynamicObject> find(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject object : loadAll(entity)) {
            if (matches(object, filters, null, null)) {
                found.add(object);
            }
        }
        sort(found, orderBy);
        return found;
    }

    /**
     * Flat rows whose keys are the selected paths; a reference gives its key. Selecting a field of an
     * entry gives one row per entry row, and filters on that entry are then read from that row.
     */
    public static List<Map<String, Object>> query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<String> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            if (!field.trim().isEmpty()) {
                fields.add(field.trim());
            }
        }
        List<DynamicObject> rows = new ArrayList<>();
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject object : loadAll(entity)) {
            String entry = null;
            for (String field : fields) {
                String first = field.split("\\.")[0];
                if (field.contains(".") && object.get(first) instanceof DynamicObjectCollection) {
                    entry = first;
                    break;
                }
            }
            List<DynamicObject> bound = entry == null ? Arrays.asList((DynamicObject) null) : object.getDynamicObjectCollection(entry);
            for (DynamicObject row : bound) {
                if (!matches(object, filters, entry, row)) {
                    continue;
                }
                DynamicObject flat = new DynamicObject();
                for (String field : fields) {
                    String[] alias = field.split("(?i)\\s+as\\s+");
                    List<Object> values = QFilter.resolve(object, alias[0], entry, row);
                    Object value = values.isEmpty() ? null : values.get(0);
                    flat.set(alias.length > 1 ? alias[1] : alias[0], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                rows.add(flat);
            }
        }
        sort(rows, orderBy);
        for (DynamicObject row : rows) {
            result.add(row.getValues());
        }
        return result;
    }

    private static boolean matches(DynamicObject object, QFilter[] filters, String entry, DynamicObject row) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(object, entry, row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void sort(List<DynamicObject> objects, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> next = (a, b) -> QFilter.compare(
                    QFilter.resolve(a, words[0], null, null).get(0), QFilter.resolve(b, words[0], null, null).get(0));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                next = next.reversed();
            }
            order = order == null ? next : order.thenComparing(next);
        }
        objects.sort(order);
    }

    /** An entity's records, read anew from its tables when SQL has changed since they were last read. */
    private static Map<String, DynamicObject> table(String entity) {
        Map<String, DynamicObject> records = TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
        long changes = DB.changes();
        if (!Objects.equals(READ.put(entity, changes), changes)) {
            read(entity, records);
        }
        return records;
    }

    private static void read(String entity, Map<String, DynamicObject> records) {
        for (Tables.Table table : Tables.of(entity)) {
            Map<String, List<Map<String, Object>>> rowsByKey = new LinkedHashMap<>();
            for (Map<String, Object> row : table.rows()) {
                rowsByKey.computeIfAbsent(String.valueOf(row.get("fid")), k -> new ArrayList<>()).add(row);
            }
            if (table.isMain()) {
                records.keySet().retainAll(rowsByKey.keySet());
                for (Map.Entry<String, List<Map<String, Object>>> rows : rowsByKey.entrySet()) {
                    copyRow(records.computeIfAbsent(rows.getKey(), k -> keyOnly(entity, rows.getValue().get(0).get("fid"))),
                            table, rows.getValue().get(0));
                }
            } else if (table.names) {
                for (Map.Entry<String, List<Map<String, Object>>> rows : rowsByKey.entrySet()) {
                    if (records.containsKey(rows.getKey())) {
                        copyRow(records.get(rows.getKey()), table, rows.getValue().get(0));
                    }
                }
            } else {
                for (Map.Entry<String, DynamicObject> record : records.entrySet()) {
                    readEntry(record.getValue().getDynamicObjectCollection(table.entry), table,
                            rowsByKey.getOrDefault(record.getKey(), new ArrayList<>()));
                }
            }
        }
    }

    /** An entry's rows become those of its table: the rows kept in their order, then the new ones. */
    private static void readEntry(DynamicObjectCollection entry, Tables.Table table, List<Map<String, Object>> rows) {
        Map<String, Map<String, Object>> byKey = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            byKey.put(String.valueOf(row.get("fentryid")), row);
        }
        List<DynamicObject> kept = new ArrayList<>();
        for (DynamicObject row : entry) {
            Map<String, Object> tableRow = byKey.remove(String.valueOf(row.getPkValue()));
            if (tableRow != null) {
                copyRow(row, table, tableRow);
                kept.add(row);
            }
        }
        for (Map<String, Object> tableRow : byKey.values()) {
            DynamicObject added = new DynamicObject(table.type);
            added.set("id", tableRow.get("fentryid"));
            copyRow(added, table, tableRow);
            kept.add(added);
        }
        entry.clear();
        entry.addAll(kept);
    }

    /** Sets the stored values a table row holds where they differ: a reference by its key, a check box as true or false. */
    private static void copyRow(DynamicObject stored, Tables.Table table, Map<String, Object> row) {
        for (Map.Entry<String, String> column : table.fields.entrySet()) {
            IDataEntityProperty property = table.type.getProperties().get(column.getValue());
            Object value = row.get(column.getKey());
            if (property instanceof BasedataProp) {
                String entity = ((BasedataProp) property).getBaseEntityId();
                value = isEmpty(value) ? null : new Ref(entity, value, keyOnly(entity, value));
            } else if (property instanceof DynamicProperty && "checkbox".equals(((DynamicProperty) property).getKind())) {
                value = "1".equals(QFilter.norm(value));
            }
            Object current = stored.getValues().get(column.getValue());
            if (!Objects.equals(key(current), key(value))) {
                stored.set(column.getValue(), value);
            }
        }
    }

    private static String key(Object value) {
        return QFilter.norm(value instanceof Ref ? ((Ref) value).pk : value);
    }

    private static void assignIds(DynamicObject object) {
        if (isNew(object)) {
            object.set("id", newId());
        }
        for (Object value : object.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (row.getPkValue() == null) {
                        row.set("id", newId());
                    }
                }
            }
        }
    }

    /** A reference held by key, with the object as it was when saved for a record not in the store. */
    private static final class Ref implements Serializable {
        private static final long serialVersionUID = 1L;
        final String entity;
        final Object pk;
        final DynamicObject copy;

        Ref(String entity, Object pk, DynamicObject copy) {
            this.entity = entity;
            this.pk = pk;
            this.copy = copy;
        }
    }

    private static Object toStored(Object value, boolean top) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
            for (DynamicObject row : rows) {
                copy.add((DynamicObject) toStored(row, true));
            }
            return copy;
        }
        if (!(value instanceof DynamicObject)) {
            return value;
        }
        DynamicObject object = (DynamicObject) value;
        DynamicObject copy = new DynamicObject(object.getDataEntityType());
        for (Map.Entry<String, Object> entry : object.getValues().entrySet()) {
            copy.set(entry.getKey(), toStored(entry.getValue(), false));
        }
        if (!top && object.getDataEntityType() != null && object.getPkValue() != null) {
            return new Ref(object.getDataEntityType().getName(), object.getPkValue(), copy);
        }
        return copy;
    }

    private static Object resolve(Object value, int depth) {
        if (value instanceof Ref) {
            Ref ref = (Ref) value;
            DynamicObject stored = table(ref.entity).get(ref.pk.toString());
            return resolve(stored == null || depth <= 0 ? ref.copy : stored, depth - 1);
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
            for (DynamicObject row : rows) {
                copy.add((DynamicObject) resolve(row, depth));
            }
            return copy;
        }
        if (!(value instanceof DynamicObject)) {
            return value;
        }
        DynamicObject stored = (DynamicObject) value;
        DynamicObject copy = new DynamicObject(stored.getDataEntityType());
        for (Map.Entry<String, Object> entry : stored.getValues().entrySet()) {
            copy.set(entry.getKey(), resolve(entry.getValue(), depth));
        }
        return copy;
    }
}
