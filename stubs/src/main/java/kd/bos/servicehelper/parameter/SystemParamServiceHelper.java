/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Parameters answer from the store: one "bos_appparameter" record per app ("app") and one
 * "bos_billparameter" record per form ("formid"), a value per parameter.
 */
public class SystemParamServiceHelper {
    public static Map<String, Object> loadAppParameterFromCache(String appNumber) {
        return load("bos_appparameter", "app", appNumber);
    }

    public static Map<String, Object> loadBillParameterFromCache(String formId) {
        return load("bos_billparameter", "formid", formId);
    }

    private static Map<String, Object> load(String entity, String key, String value) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(entity, "", new QFilter[] {new QFilter(key, "=", value)});
        Map<String, Object> params = new HashMap<>();
        if (record != null) {
            params.putAll(record.getValues());
            params.remove("id");
            params.remove(key);
        }
        return params;
    }
}
