/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * The tables of schema.sql that hold an entity, as its form file names them: the entity's alias
 * (keyed by fid), its name rows in alias_l (fid, flocaleid) and an entry's alias (keyed by fentryid,
 * fid being the record's key). A column fX holds the field X, or the reference X where the column
 * is fXid. The data store writes these rows and reads them back, so there is one copy of the data.
 */
final class Tables {
    private static final Map<String, Map<String, Boolean>> SCHEMA = new ConcurrentHashMap<>();
    private static final Map<String, List<Table>> ENTITIES = new ConcurrentHashMap<>();

    private Tables() {
    }

    /** One table holding a type: its columns and the fields they hold. */
    static final class Table {
        final String name;
        final DynamicObjectType type;
        /** The entry whose rows the table holds; null for the record's own table or its name rows. */
        final String entry;
        final boolean names;
        final Map<String, String> fields = new LinkedHashMap<>();
        /** The table's columns, each with whether it holds numbers. */
        final Map<String, Boolean> columns;

        Table(String name, DynamicObjectType type, String entry, boolean names) {
            this.name = name;
            this.type = type;
            this.entry = entry;
            this.names = names;
            this.columns = schema().get(name.toUpperCase());
            for (String column : columns.keySet()) {
                if (!"fid".equals(column) && !"fentryid".equals(column) && !"flocaleid".equals(column)) {
                    String field = column.substring(1);
                    boolean reference = !type.getProperties().containsKey(field) && field.endsWith("id")
                            && type.getProperties().containsKey(field.substring(0, field.length() - 2));
                    fields.put(column, reference ? field.substring(0, field.length() - 2) : field);
                }
            }
        }

        boolean isMain() {
            return entry == null && !names;
        }

        /** The rows of the table; name rows only of the user's language. */
        List<Map<String, Object>> rows() {
            String sql = "SELECT * FROM " + name + (names ? " WHERE flocaleid = ?" : "") + (entry != null ? " ORDER BY fentryid" : "");
            return DB.query(DBRoute.basedata, sql, names ? new Object[] {locale()} : null, rs -> {
                List<Map<String, Object>> rows = new ArrayList<>();
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (String column : columns.keySet()) {
                        row.put(column, rs.getObject(column));
                    }
                    rows.add(row);
                }
                return rows;
            });
        }

        private void insert(Object key, Object parent, DynamicObject object) {
            List<String> inserted = new ArrayList<>(Collections.singletonList(entry != null ? "fentryid" : "fid"));
            List<Object> values = new ArrayList<>(Collections.singletonList(key));
            if (entry != null || names) {
                inserted.add(entry != null ? "fid" : "flocaleid");
                values.add(entry != null ? parent : locale());
            }
            for (Map.Entry<String, String> field : fields.entrySet()) {
                String value = QFilter.norm(object.get(field.getValue()));
                inserted.add(field.getKey());
                values.add((value == null || value.isEmpty()) && columns.get(field.getKey()) ? "0" : value);
            }
            DB.execute(DBRoute.basedata, "INSERT INTO " + name + " (" + String.join(", ", inserted) + ") VALUES ("
                    + String.join(", ", Collections.nCopies(inserted.size(), "?")) + ")", values.toArray());
        }
    }

    private static String locale() {
        return RequestContext.get().getLang().toString();
    }

    /** The columns of each table of the schema (upper-case name), lower-case, with whether they hold numbers. */
    private static Map<String, Map<String, Boolean>> schema() {
        if (SCHEMA.isEmpty()) {
            DB.query(DBRoute.basedata, "SELECT TABLE_NAME, COLUMN_NAME, DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS"
                    + " WHERE TABLE_SCHEMA = 'PUBLIC' ORDER BY TABLE_NAME, ORDINAL_POSITION", null, rs -> {
                        while (rs.next()) {
                            SCHEMA.computeIfAbsent(rs.getString(1), k -> new LinkedHashMap<>())
                                    .put(rs.getString(2).toLowerCase(), !rs.getString(3).contains("CHAR"));
                        }
                        return null;
                    });
        }
        return SCHEMA;
    }

    /** The tables of an entity: its own first, then its name rows and its entries'. */
    static List<Table> of(String entity) {
        return ENTITIES.computeIfAbsent(entity, k -> {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
            List<Table> tables = new ArrayList<>();
            String alias = type.getAlias() == null ? null : type.getAlias().toUpperCase();
            if (alias != null && schema().containsKey(alias)) {
                tables.add(new Table(alias, type, null, false));
            }
            if (alias != null && schema().containsKey(alias + "_L")) {
                tables.add(new Table(alias + "_L", type, null, true));
            }
            for (IDataEntityProperty property : type.getProperties()) {
                DynamicObjectType item = property.isCollection() ? property.getItemType() : null;
                if (item != null && item.getAlias() != null && schema().containsKey(item.getAlias().toUpperCase())) {
                    tables.add(new Table(item.getAlias().toUpperCase(), item, property.getName(), false));
                }
            }
            return tables;
        });
    }

    /** Writes a saved record's rows, replacing those it had. */
    static void write(DynamicObject record) {
        Object pk = record.getPkValue();
        for (Table table : of(record.getDataEntityType().getName())) {
            DB.execute(DBRoute.basedata, "DELETE FROM " + table.name + " WHERE fid = ?" + (table.names ? " AND flocaleid = ?" : ""),
                    table.names ? new Object[] {pk, locale()} : new Object[] {pk});
            if (table.entry == null) {
                table.insert(pk, null, record);
            } else {
                for (DynamicObject row : record.getDynamicObjectCollection(table.entry)) {
                    table.insert(row.getPkValue(), pk, row);
                }
            }
        }
    }

    static void delete(String entity, Object pk) {
        for (Table table : of(entity)) {
            DB.execute(DBRoute.basedata, "DELETE FROM " + table.name + " WHERE fid = ?", new Object[] {pk});
        }
    }
}
