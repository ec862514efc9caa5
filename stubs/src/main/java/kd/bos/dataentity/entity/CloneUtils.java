/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.dataentity.entity;

import java.util.Map;

/** Copies a record; with clearPk the copy and its entry rows have no keys. */
public class CloneUtils {
    private final boolean clearPk;

    public CloneUtils(boolean onlyDbProperty, boolean clearPk) {
        this.clearPk = clearPk;
    }

    public Object clone(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (Map.Entry<String, Object> value : source.getValues().entrySet()) {
            Object item = value.getValue();
            if (item instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) item).getDynamicObjectType(), copy);
                for (DynamicObject row : (DynamicObjectCollection) item) {
                    rows.add((DynamicObject) clone(row));
                }
                item = rows;
            }
            copy.set(value.getKey(), item);
        }
        if (clearPk) {
            copy.set("id", null);
        }
        return copy;
    }
}
