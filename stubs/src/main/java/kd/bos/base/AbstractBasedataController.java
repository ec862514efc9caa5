/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.base;

import java.io.Serializable;
import java.util.List;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;

/** A controller that a base-data entity's form file registers; it adds filters to lookups of that entity. */
public abstract class AbstractBasedataController implements Serializable {
    private static final long serialVersionUID = 1L;

    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
    }

    /** Runs the controllers registered on an entity and returns the filters they added (stand-in only). */
    public static List<QFilter> runControllers(String entityNumber, BaseDataCustomControllerEvent event) {
        FormMetadata meta = FormMetadata.get(entityNumber);
        if (meta != null) {
            for (String className : meta.getControllers()) {
                try {
                    AbstractBasedataController controller = (AbstractBasedataController) Class.forName(className).getDeclaredConstructor().newInstance();
                    controller.buildBaseDataCoreFilter(event);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return event.getQfilters();
    }
}
