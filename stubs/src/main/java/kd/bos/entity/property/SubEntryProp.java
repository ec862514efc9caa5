/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;

/** An entry inside an entry's rows; its parent is the outer entry. */
public class SubEntryProp extends EntryProp {
    private static final long serialVersionUID = 1L;

    public SubEntryProp(String name, IDataEntityType parent, EntryType itemType) {
        super(name, parent, itemType);
    }
}
