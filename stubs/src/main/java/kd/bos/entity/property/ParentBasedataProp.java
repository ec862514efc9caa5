/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;

/** The reference of a base-data record to its parent, grouping a tree over the entity itself. */
public class ParentBasedataProp extends GroupProp {
    private static final long serialVersionUID = 1L;

    public ParentBasedataProp(String name, IDataEntityType parent, String baseEntityId) {
        super(name, parent, baseEntityId, null);
    }
}
