/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A status field such as enable or status. */
public class BillStatusProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    public BillStatusProp(String name, IDataEntityType parent) {
        super(name, "billstatus", parent);
    }
}
