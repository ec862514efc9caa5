/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

/** The type field of an item-class reference: the entities it may choose, by number. */
public class ItemClassTypeProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;
    private final List<String> entityNumbers;

    public ItemClassTypeProp(String name, IDataEntityType parent, List<String> entityNumbers) {
        super(name, "itemclasstype", parent);
        this.entityNumbers = entityNumbers;
    }

    public Map<String, DynamicObjectType> getItemTypes() {
        Map<String, DynamicObjectType> types = new LinkedHashMap<>();
        for (String number : entityNumbers) {
            types.put(number, EntityMetadataCache.getDataEntityType(number));
        }
        return types;
    }
}
