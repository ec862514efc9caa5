/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.DataStore;

/**
 * A data object: named values of an entity type; values the type lacks can still be set and read.
 * An unset entry is an empty collection and an unset check box is false.
 */
public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private transient Set<String> unloaded;

    public DynamicObject() {
        this(null);
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The names of the values held, in the order they were set (stand-in only). */
    public Map<String, Object> getValues() {
        return values;
    }

    /** The values a load left out, as it was not asked for them (stand-in only). */
    public Set<String> getUnloaded() {
        return unloaded;
    }

    public void setUnloaded(Set<String> unloaded) {
        this.unloaded = unloaded;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object ref = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(rest) : "id".equals(rest) ? ref : null;
        }
        if (name.endsWith("_id")) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        if (type != null) {
            IDataEntityProperty property = type.getProperties().get(name);
            if (property != null && property.isCollection()) {
                DynamicObjectCollection rows = new DynamicObjectCollection(property.getItemType(), this);
                values.put(name, rows);
                return rows;
            }
            if (property instanceof DynamicProperty && "checkbox".equals(((DynamicProperty) property).getKind())) {
                return Boolean.FALSE;
            }
        }
        return null;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    /** Sets a value; "ref_id" sets the reference ref by its key when the type has it. */
    public void set(String name, Object value) {
        String reference = name.endsWith("_id") ? name.substring(0, name.length() - 3) : null;
        IDataEntityProperty property = reference == null || type == null ? null : type.getProperties().get(reference);
        if (property != null && !property.isCollection()) {
            values.put(reference, property instanceof BasedataProp ? DataStore.reference(((BasedataProp) property).getBaseEntityId(), value) : value);
            return;
        }
        values.put(name, value);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || (type != null && type.getProperties().containsKey(name));
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null) {
            DynamicObjectCollection rows = new DynamicObjectCollection(null, this);
            values.put(name, rows);
            return rows;
        }
        return (DynamicObjectCollection) value;
    }

    static long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value)) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        return new BigDecimal(value.toString().trim()).longValue();
    }

    private String typeName() {
        return type == null ? null : type.getName();
    }

    /** Two objects of one entity with the same primary key are equal; objects without a key only to themselves. */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DynamicObject) || getPkValue() == null) {
            return false;
        }
        DynamicObject that = (DynamicObject) other;
        return Objects.equals(typeName(), that.typeName()) && that.getPkValue() != null
                && getPkValue().toString().equals(that.getPkValue().toString());
    }

    @Override
    public int hashCode() {
        return getPkValue() == null ? System.identityHashCode(this) : getPkValue().toString().hashCode();
    }

    @Override
    public String toString() {
        return (typeName() == null ? "" : typeName()) + values;
    }
}
