/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.servicehelper.operation;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Runs operations on stored records: save checks the fields that must be filled in; submit,
 * audit, unsubmit and unaudit move the status (A saved, B submitted, C audited) from the status
 * they require; delete removes the record. Saving a material also writes its units.
 */
public class OperationServiceHelper {
    private static final String[] UNIT_FIELDS = {"measureunitid", "numerator", "denominator", "converttype", "appscen", "precision"};

    /**
     * The option argument is ignored in this stub, and no operation plug-ins or validators run,
     * unlike the platform, which passes the option's variables to the operation and runs the
     * plug-ins and validators set up for it.
     */
    public static OperationResult executeOperate(String operateKey, String entityNumber, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        for (Object pk : pks) {
            DynamicObject record = DataStore.load(entityNumber, pk);
            if (record != null) {
                execute(operateKey, record, result);
            }
        }
        return result;
    }

    /** Runs an operation on one record, adding to the result (stand-in only). */
    public static void execute(String operateKey, DynamicObject record, OperationResult result) {
        boolean stored = record.getPkValue() != null && !"0".equals(QFilter.norm(record.getPkValue()));
        String status = record.getString("status") == null ? "A" : record.getString("status");
        String required = "submit".equals(operateKey) || "unsubmit".equals(operateKey) ? ("submit".equals(operateKey) ? "A" : "B")
                : "audit".equals(operateKey) ? "B" : "unaudit".equals(operateKey) ? "C" : null;
        String next = "submit".equals(operateKey) ? "B" : "audit".equals(operateKey) ? "C" : "A";
        if ("save".equals(operateKey) || (stored && ("delete".equals(operateKey) || required != null))) {
            result.setBillCount(result.getBillCount() + 1);
        } else if (required != null || "delete".equals(operateKey)) {
            result.setSuccess(false);
            return;
        }
        String missing = "save".equals(operateKey) ? missingField(record) : null;
        if (missing != null || (required != null && !required.equals(status))) {
            result.setSuccess(false);
            result.addErrorInfo(missing != null ? missing + " 不能为空。" : "数据状态不是“" + required + "”，不能" + operateKey + "。");
            return;
        }
        if ("delete".equals(operateKey)) {
            DataStore.delete(record.getDataEntityType().getName(), record.getPkValue());
        } else if (required != null) {
            record.set("status", next);
        }
        if (!"delete".equals(operateKey)) {
            DataStore.save(record);
        }
        if ("save".equals(operateKey) && "bd_material".equals(record.getDataEntityType().getName())) {
            saveUnits(record);
            DataStore.save(record);
        }
        result.getSuccessPkIds().add(record.getPkValue());
    }

    /** A material's save writes its unit entry as its bd_multimeasureunit records; each row keeps its record's key. */
    private static void saveUnits(DynamicObject material) {
        Map<String, DynamicObject> stored = new HashMap<>();
        for (DynamicObject unit : DataStore.find("bd_multimeasureunit", new QFilter[] {new QFilter("materialid", "=", material.getPkValue())}, null)) {
            stored.put(unit.getPkValue().toString(), unit);
        }
        for (DynamicObject row : material.getDynamicObjectCollection("entryentity")) {
            DynamicObject unit = stored.remove(String.valueOf(row.get("unitconvertid")));
            unit = unit != null ? unit : BusinessDataServiceHelper.newDynamicObject("bd_multimeasureunit");
            unit.set("materialid", material.getPkValue());
            for (String field : UNIT_FIELDS) {
                unit.set(field, row.get(field));
            }
            row.set("unitconvertid", String.valueOf(DataStore.save(unit).getPkValue()));
        }
        for (String key : stored.keySet()) {
            DataStore.delete("bd_multimeasureunit", key);
        }
    }

    private static String missingField(DynamicObject record) {
        if (record.getDataEntityType() != null) {
            for (IDataEntityProperty property : record.getDataEntityType().getProperties()) {
                if (property instanceof DynamicProperty && ((DynamicProperty) property).isMustInput()
                        && StringUtils.isEmpty(QFilter.norm(record.get(property.getName())))) {
                    return property.getName();
                }
            }
        }
        return null;
    }
}
