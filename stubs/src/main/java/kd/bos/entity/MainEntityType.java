/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {
    private static final long serialVersionUID = 1L;

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        // Always "bd" in this stub, whatever the entity; the platform gives the app the entity
        // belongs to.
        return "bd";
    }

    /** A header field, or a field of one of the entries. */
    public IDataEntityProperty findProperty(String name) {
        return getAllFields().get(name);
    }

    /** The fields of the header and of every entry and sub-entry. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType entity : getAllEntities().values()) {
            for (IDataEntityProperty property : entity.getProperties()) {
                fields.putIfAbsent(property.getName(), property);
            }
        }
        return fields;
    }

    /** This entity and its entries and sub-entries, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        addEntities(this, entities);
        return entities;
    }

    private static void addEntities(EntityType entity, Map<String, EntityType> entities) {
        entities.put(entity.getName(), entity);
        for (IDataEntityProperty property : entity.getProperties()) {
            if (property.isCollection() && property.getItemType() instanceof EntryType) {
                addEntities((EntryType) property.getItemType(), entities);
            }
        }
    }

    /** The entry holding a field, or null for a header field (stand-in only). */
    public String getEntryOf(String field) {
        for (IDataEntityProperty property : getProperties()) {
            if (property.isCollection() && property.getItemType() instanceof EntryType
                    && property.getItemType().getProperties().containsKey(field)) {
                return property.getName();
            }
        }
        return null;
    }
}
