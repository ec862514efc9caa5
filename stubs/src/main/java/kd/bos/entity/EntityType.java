/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** A main entity or one of its entries. */
public class EntityType extends DynamicObjectType {
    private static final long serialVersionUID = 1L;

    public EntityType(String name) {
        super(name);
    }
}
