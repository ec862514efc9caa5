package kd.bd.master.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.master.util.GroupStandardUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料计量单位引出查询
 */
public class MaterialUnitQueryHelper {

	private Map<Long, List<DynamicObject>> materialUnits = new HashMap<>();

	/**
	 * Loads the multiple units of the exported materials, kept for setExportMaterialUnit.
	 */
	public void getMaterialUnit(String entity, DynamicObject[] rows, DynamicObjectType rowType, DynamicObjectType unitEntryType, Set<Long> ids) {
		materialUnits = new HashMap<>();
		for (DynamicObject unit : BusinessDataServiceHelper.load("bd_multimeasureunit", "id,materialid,measureunitid,numerator,denominator,precision",
				new QFilter[] { new QFilter("materialid", "in", ids) })) {
			materialUnits.computeIfAbsent(GroupStandardUtils.getDataByType(unit.get("materialid")), k -> new ArrayList<>()).add(unit);
		}
	}

	/**
	 * Fills an exported material's unit entry with its units.
	 */
	public void setExportMaterialUnit(DynamicObjectType rowType, DynamicObjectType unitEntryType, DynamicObject row) {
		DynamicObjectCollection entry = row.getDynamicObjectCollection("entryentity");
		entry.clear();
		for (DynamicObject unit : materialUnits.getOrDefault(row.getLong("id"), new ArrayList<>())) {
			DynamicObject unitRow = new DynamicObject(unitEntryType != null ? unitEntryType : entry.getDynamicObjectType());
			unitRow.set("measureunitid", unit.get("measureunitid"));
			unitRow.set("numerator", unit.get("numerator"));
			unitRow.set("denominator", unit.get("denominator"));
			unitRow.set("precision", unit.get("precision"));
			entry.add(unitRow);
		}
	}
}
