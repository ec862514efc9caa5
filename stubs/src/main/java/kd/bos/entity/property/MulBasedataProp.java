/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A multi-select reference: its value is a collection of rows holding fbasedataid and fbasedataid_id. */
public class MulBasedataProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;
    private final String baseEntityId;
    private final DynamicObjectType itemType;

    public MulBasedataProp(String name, IDataEntityType parent, String baseEntityId) {
        super(name, "mulbasedata", parent);
        this.baseEntityId = baseEntityId;
        this.itemType = new DynamicObjectType(name);
    }

    public String getBaseEntityId() {
        return baseEntityId;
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
