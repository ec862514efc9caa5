/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.base;

import java.util.ArrayList;
import java.util.List;

/** Creates the basedata controllers an entity registers. */
public class BasedataHelper {
    public static List<IBasedataController> createPlugin(List<String> classNames) {
        List<IBasedataController> controllers = new ArrayList<>();
        for (String className : classNames) {
            try {
                controllers.add((IBasedataController) Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return controllers;
    }
}
