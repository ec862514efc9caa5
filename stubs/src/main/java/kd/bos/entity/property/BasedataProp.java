/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

/** A reference to a base-data record of another entity. */
public class BasedataProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;
    private final String baseEntityId;
    private final String orgProperty;

    public BasedataProp(String name, IDataEntityType parent, String baseEntityId, String orgProperty) {
        super(name, "basedata", parent);
        this.baseEntityId = baseEntityId;
        this.orgProperty = orgProperty;
    }

    /** Fields have no captions in the form files. */
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return null;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public IDataEntityType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    /** The organisation field whose value is the lookup's use organisation (stand-in only). */
    public String getOrgProperty() {
        return orgProperty;
    }
}
