/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty {
    String getName();

    IDataEntityType getParent();

    /** True for an entry or a multi-basedata value, whose value is a collection of rows (stand-in only). */
    default boolean isCollection() {
        return false;
    }

    /** The row type of a collection property (stand-in only). */
    default DynamicObjectType getItemType() {
        return null;
    }
}
