/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Base-data control answers from the store: a "bd_ctrlstrategy" record per base-data entity
 * ("entity") holds its control view ("ctrlview", a bos_org_viewschema) and its control strategy.
 */
public class BaseDataServiceHelper {
    public static DynamicObject getCtrlview(String entityNumber) {
        DynamicObject strategy = BusinessDataServiceHelper.loadSingle("bd_ctrlstrategy", "ctrlview",
                new QFilter[] {new QFilter("entity", "=", entityNumber)});
        return strategy == null ? null : strategy.getDynamicObject("ctrlview");
    }
}
