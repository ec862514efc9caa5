/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;

/** The reference that a tree list groups its rows by. */
public class GroupProp extends BasedataProp {
    private static final long serialVersionUID = 1L;

    public GroupProp(String name, IDataEntityType parent, String baseEntityId, String orgProperty) {
        super(name, parent, baseEntityId, orgProperty);
    }

    public boolean isNeedRefreshTree() {
        return true;
    }

    public BasedataEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(getBaseEntityId());
    }
}
