/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.base;

import java.io.Serializable;
import java.util.List;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/** A controller that a base-data entity's form file registers; it adds filters to lookups of that entity. */
public abstract class AbstractBasedataController implements IBasedataController, Serializable {
    private static final long serialVersionUID = 1L;

    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
    }

    /** Runs the controllers registered on an entity and returns the filters they added (stand-in only). */
    public static List<QFilter> runControllers(String entityNumber, BaseDataCustomControllerEvent event) {
        BasedataEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        for (IBasedataController controller : BasedataHelper.createPlugin(type.getBasedataControllersProp())) {
            controller.buildBaseDataCoreFilter(event);
        }
        return event.getQfilters();
    }
}
