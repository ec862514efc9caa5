/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.log.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Keeps operation logs as "bos_operationlog" records in the store. */
public class ILogService {
    public void addLog(OpLogAppInfo info) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_operationlog");
        log.set("bizobj", info.getBizObjID());
        log.set("bizapp", info.getBizAppID());
        log.set("user", info.getUserID());
        log.set("optime", info.getOpTime());
        log.set("opname", info.getOpName());
        log.set("opdescription", info.getOpDescription());
        DataStore.save(log);
    }
}
