/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.orm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * The stand-in's in-memory data store, one table of records per entity number. Saved records are
 * copied in, with references kept by key; loading copies them out with references resolved anew.
 */
public final class DataStore {
    private static final AtomicLong IDS = new AtomicLong(1_000_000_000_000_000L);
    private static final Map<String, Map<String, DynamicObject>> TABLES = new ConcurrentHashMap<>();
    private static final int DEPTH = 3;

    private DataStore() {
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** Empties every table (for a host starting afresh). */
    public static void clear() {
        TABLES.clear();
    }

    /** Saves a record of its type's entity, giving it and its new rows a key. */
    public static DynamicObject save(DynamicObject object) {
        String entity = object.getDataEntityType().getName();
        assignIds(object);
        table(entity).put(object.getPkValue().toString(), (DynamicObject) toStored(object, true));
        return object;
    }

    public static void delete(String entity, Object pk) {
        if (pk != null) {
            table(entity).remove(pk.toString());
        }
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

    private static Map<String, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    private static void assignIds(DynamicObject object) {
        if (object.getPkValue() == null || QFilter.norm(object.getPkValue()).equals("0")) {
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
