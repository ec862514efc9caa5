/*
 * Loads the multiple-unit records of a set of materials in one query, groups them by material key
 * in materialUnits, and later rebuilds each exported material row's unit entry from that map.
 * getMaterialUnit has to run before setExportMaterialUnit for the same materials; until it runs,
 * the map is empty, so each unit entry is cleared and stays empty.
 */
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

	/**
	 * Each of these fields is copied unchanged from the unit record to the entry row, so each name
	 * has to exist on both bd_multimeasureunit and the unit entry type.
	 */
	private static final String[] UNIT_FIELDS = {"measureunitid", "numerator", "denominator", "converttype", "appscen", "precision"};

	/**
	 * Keyed by the material key as a long and replaced on every load, so units from an earlier
	 * export are not reused.
	 */
	private Map<Long, List<DynamicObject>> materialUnits = new HashMap<>();

	/**
	 * Loads the multiple units of the exported materials, kept for setExportMaterialUnit.
	 */
	public void getMaterialUnit(String entity, DynamicObject[] rows, DynamicObjectType rowType, DynamicObjectType unitEntryType, Set<Long> ids) {
		materialUnits = new HashMap<>();
		for (DynamicObject unit : BusinessDataServiceHelper.load("bd_multimeasureunit", "id,materialid,measureunitid,numerator,denominator,converttype,appscen,precision",
				new QFilter[] { new QFilter("materialid", "in", ids) })) {
			// getDataByType gives a long whether materialid comes back as an object or as a key,
			// so the keys match row.getLong("id") later.
			materialUnits.computeIfAbsent(GroupStandardUtils.getDataByType(unit.get("materialid")), k -> new ArrayList<>()).add(unit);
		}
	}

	/**
	 * Fills an exported material's unit entry with its units, as the material form shows them:
	 * each converts to the base unit and keeps its record's key.
	 */
	public void setExportMaterialUnit(DynamicObjectType rowType, DynamicObjectType unitEntryType, DynamicObject row) {
		DynamicObjectCollection entry = row.getDynamicObjectCollection("entryentity");
		// Clearing first makes the entry a replacement rather than an append; a material with no
		// loaded units ends with an empty entry.
		entry.clear();
		for (DynamicObject unit : materialUnits.getOrDefault(row.getLong("id"), new ArrayList<>())) {
			// When no entry type is passed, the row's own entry type is used.
			DynamicObject unitRow = new DynamicObject(unitEntryType != null ? unitEntryType : entry.getDynamicObjectType());
			for (String field : UNIT_FIELDS) {
				unitRow.set(field, unit.get(field));
			}
			// Every unit converts to the row's base unit, and unitconvertid holds the key of the
			// source unit record.
			unitRow.set("desmuid", row.get("baseunit"));
			unitRow.set("unitconvertid", unit.getPkValue());
			entry.add(unitRow);
		}
	}
}
