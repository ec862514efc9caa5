/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.base;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;

public interface IBasedataController {
    void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event);
}
