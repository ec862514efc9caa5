/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** System parameters answer from the store: one "bos_appparameter" record per app ("app"), a value per parameter. */
public class SystemParamServiceHelper {
    public static Map<String, Object> loadAppParameterFromCache(String appNumber) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle("bos_appparameter", "",
                new QFilter[] {new QFilter("app", "=", appNumber)});
        Map<String, Object> params = new HashMap<>();
        if (record != null) {
            params.putAll(record.getValues());
            params.remove("id");
            params.remove("app");
        }
        return params;
    }
}
