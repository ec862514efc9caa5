/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.dataentity.metadata;

import java.util.ArrayList;

/** The properties of a type, in order, also found by name. */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty property : this) {
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    /** Adds a property, replacing one of the same name (stand-in only). */
    public void put(String name, IDataEntityProperty property) {
        removeIf(p -> p.getName().equals(name));
        add(property);
    }
}
