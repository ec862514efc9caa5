/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A reference whose entity is chosen per record in another field, its type field. */
public class ItemClassProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;
    private final String typePropName;

    public ItemClassProp(String name, IDataEntityType parent, String typePropName) {
        super(name, "itemclass", parent);
        this.typePropName = typePropName;
    }

    public String getTypePropName() {
        return typePropName;
    }
}
