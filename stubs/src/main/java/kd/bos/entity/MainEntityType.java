/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private static final long serialVersionUID = 1L;

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return "bd";
    }

    /** A header field, or a field of one of the entries. */
    public IDataEntityProperty findProperty(String name) {
        return getAllFields().get(name);
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>(getProperties());
        for (IDataEntityProperty property : getProperties().values()) {
            if (property.isCollection() && property.getItemType() instanceof EntryType) {
                fields.putAll(property.getItemType().getProperties());
            }
        }
        return fields;
    }

    /** The entry holding a field, or null for a header field (stand-in only). */
    public String getEntryOf(String field) {
        for (IDataEntityProperty property : getProperties().values()) {
            if (property.isCollection() && property.getItemType() instanceof EntryType
                    && property.getItemType().getProperties().containsKey(field)) {
                return property.getName();
            }
        }
        return null;
    }
}
