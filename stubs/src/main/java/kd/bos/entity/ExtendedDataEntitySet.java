/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

/** The records a conversion produced, by entity. */
public class ExtendedDataEntitySet {
    private final List<ExtendedDataEntity> entities = new ArrayList<>();

    public void add(ExtendedDataEntity entity) {
        entities.add(entity);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        List<ExtendedDataEntity> found = new ArrayList<>();
        for (ExtendedDataEntity entity : entities) {
            if (entityKey.equals(entity.getDataEntity().getDataEntityType().getName())) {
                found.add(entity);
            }
        }
        return found.toArray(new ExtendedDataEntity[0]);
    }
}
