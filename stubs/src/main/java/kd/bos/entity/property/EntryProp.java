/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

/** An entry: its value is the collection of the entry's rows. */
public class EntryProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;
    private final EntryType itemType;

    public EntryProp(String name, IDataEntityType parent, EntryType itemType) {
        super(name, "entry", parent);
        this.itemType = itemType;
    }

    @Override
    public boolean isCollection() {
        return true;
    }

    @Override
    public DynamicObjectType getItemType() {
        return itemType;
    }
}
