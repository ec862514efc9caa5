/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * A filter on a property path, evaluated in Java over data objects. and/or change the receiver and
 * are applied left to right. Paths follow references and entries ("group.number", "entry.field"); a
 * path through an entry matches when any row does, unless the query binds that entry to one row.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /**
     * A filter written as SQL joined to the entity's table: a record matches when the joined table
     * has a row for it. The text names the entity's key as "&lt;entityName&gt;.fid".
     */
    public static QFilter joinSQL(String entityName, String joinSql, Object[] params) {
        return new JoinSqlFilter(entityName, joinSql, params);
    }

    private static final class JoinSqlFilter extends QFilter {
        private static final long serialVersionUID = 1L;
        private static final Pattern JOIN = Pattern.compile("(?is)\\s*(?:right|left|inner)?\\s*join\\s+(\\S+)\\s+(\\w+)\\s+on\\s+(.*)");
        private final String entityName;
        private final String joinSql;
        private final Object[] params;

        JoinSqlFilter(String entityName, String joinSql, Object[] params) {
            super(entityName + ".fid", "joinsql", joinSql);
            this.entityName = entityName;
            this.joinSql = joinSql;
            this.params = params;
        }

        @Override
        public boolean test(DynamicObject object, String boundEntry, DynamicObject boundRow) {
            java.util.regex.Matcher join = JOIN.matcher(joinSql);
            if (!join.matches()) {
                throw new IllegalArgumentException("Join SQL not supported: " + joinSql);
            }
            String key = entityName + ".fid";
            String condition = join.group(3);
            StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM " + join.group(1) + " " + join.group(2) + " WHERE ");
            List<Object> values = new ArrayList<>();
            int next = 0;
            for (int i = 0; i < condition.length(); i++) {
                if (condition.startsWith(key, i)) {
                    sql.append('?');
                    values.add(object.getPkValue());
                    i += key.length() - 1;
                } else {
                    sql.append(condition.charAt(i));
                    if (condition.charAt(i) == '?') {
                        values.add(params[next++]);
                    }
                }
            }
            return kd.bos.db.DB.query(kd.bos.db.DBRoute.basedata, sql.toString(), values.toArray(), rs -> rs.next() && rs.getLong(1) > 0);
        }
    }

    public boolean test(DynamicObject object) {
        return test(object, null, null);
    }

    /** Whether the object matches, with the given entry bound to one of its rows (stand-in only). */
    public boolean test(DynamicObject object, String boundEntry, DynamicObject boundRow) {
        // The platform turns a QFilter into SQL that the database runs. This stub instead matches
        // each loaded object in Java, so which operators it takes and how it treats unset values
        // are its own.
        boolean result = matchSelf(resolve(object, property, boundEntry, boundRow));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(object, boundEntry, boundRow);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    /** The values a path reaches from an object: several where it passes an entry that is not bound. */
    public static List<Object> resolve(DynamicObject object, String path, String boundEntry, DynamicObject boundRow) {
        List<Object> current = new ArrayList<>(Collections.singletonList(object));
        String[] segments = path.trim().split("\\.");
        for (int i = 0; i < segments.length; i++) {
            List<Object> next = new ArrayList<>();
            for (Object item : current) {
                if (item instanceof DynamicObject) {
                    DynamicObject dynamicObject = (DynamicObject) item;
                    Object value = i == 0 && segments[0].equals(boundEntry) ? boundRow : dynamicObject.get(segments[i]);
                    if (value == null && "id".equals(segments[i])) {
                        value = dynamicObject.getPkValue();
                    }
                    if (value instanceof DynamicObjectCollection && i < segments.length - 1) {
                        next.addAll((DynamicObjectCollection) value);
                    } else {
                        next.add(value);
                    }
                } else if (item != null && "id".equals(segments[i])) {
                    next.add(item);
                } else {
                    next.add(null);
                }
            }
            current = next;
        }
        return current;
    }

    private boolean matchSelf(List<Object> candidates) {
        for (Object candidate : candidates) {
            if (match(candidate)) {
                return true;
            }
        }
        return false;
    }

    /** An unset value compares as 0, as an unset reference is stored. */
    private boolean match(Object candidate) {
        String actual = norm(candidate);
        String stored = actual == null ? "0" : actual;
        switch (cp) {
            case "=":
                return stored.equals(norm(value));
            case "!=":
            case "<>":
                return !stored.equals(norm(value));
            case "in":
                return values().contains(stored);
            case "not in":
                return !values().contains(stored);
            case "is null":
                return actual == null || actual.isEmpty();
            case "is not null":
                return actual != null && !actual.isEmpty();
            case "like":
                return actual != null && like(actual);
            case "not like":
                return actual == null || !like(actual);
            case ">":
                return actual != null && compare(candidate, value) > 0;
            case ">=":
                return actual != null && compare(candidate, value) >= 0;
            case "<":
                return actual != null && compare(candidate, value) < 0;
            case "<=":
                return actual != null && compare(candidate, value) <= 0;
            default:
                throw new IllegalArgumentException("QFilter operator not supported: " + cp);
        }
    }

    private Set<String> values() {
        Collection<?> items;
        if (value instanceof Collection) {
            items = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            items = Arrays.asList((Object[]) value);
        } else {
            items = Collections.singletonList(value);
        }
        Set<String> set = new HashSet<>();
        for (Object item : items) {
            set.add(norm(item));
        }
        return set;
    }

    private boolean like(String actual) {
        StringBuilder regex = new StringBuilder();
        for (char c : String.valueOf(value).toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(actual).matches();
    }

    /** Compares as numbers where both are numbers (or records), else as text; null first. */
    public static int compare(Object left, Object right) {
        String leftText = norm(left);
        String rightText = norm(right);
        if (leftText == null || rightText == null) {
            return leftText == null ? (rightText == null ? 0 : -1) : 1;
        }
        boolean numbers = (left instanceof Number || left instanceof DynamicObject) && (right instanceof Number || right instanceof DynamicObject);
        return numbers ? new BigDecimal(leftText).compareTo(new BigDecimal(rightText)) : leftText.compareTo(rightText);
    }

    /** The text a value compares by: a record by its key, a boolean as 1/0, a whole number without decimals. */
    public static String norm(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof java.util.Date) {
            return String.valueOf(((java.util.Date) value).getTime());
        }
        if (value instanceof Number) {
            BigDecimal number = new BigDecimal(value.toString()).stripTrailingZeros();
            return number.scale() <= 0 ? number.toBigInteger().toString() : number.toPlainString();
        }
        return value.toString();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}
