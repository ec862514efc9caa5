/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.bd.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Whether an entity runs under the new control model: "newmodel" of its bd_ctrlstrategy record. */
public class BaseDataCommonService {
    public static boolean isNewModel(String entityNumber) {
        DynamicObject strategy = BusinessDataServiceHelper.loadSingle("bd_ctrlstrategy", "newmodel",
                new QFilter[] {new QFilter("entity", "=", entityNumber)});
        return strategy != null && strategy.getBoolean("newmodel");
    }
}
