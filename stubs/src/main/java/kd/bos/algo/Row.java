/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public Object get(int index) {
        return values.values().toArray()[index];
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    public Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : Long.valueOf(QFilter.norm(value));
    }

    public Integer getInteger(String field) {
        Long value = getLong(field);
        return value == null ? null : value.intValue();
    }

    public Boolean getBoolean(String field) {
        Object value = get(field);
        return value == null ? null : "1".equals(QFilter.norm(value)) || "true".equalsIgnoreCase(value.toString());
    }

    public BigDecimal getBigDecimal(String field) {
        Object value = get(field);
        return value == null ? null : new BigDecimal(value.toString());
    }
}
