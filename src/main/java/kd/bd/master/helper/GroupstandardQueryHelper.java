/*
 * Fills the group-standard entry of exported master-data rows from their stored group details.
 * getGroupStand must run first for each batch: it caches the details by master id, along with the
 * entry row type, in the instance fields. setExportGroupStand then reads those fields for each
 * row.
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
 * 分类标准引出查询
 */
public class GroupstandardQueryHelper {

	/**
	 * Maps a master record id to its group-detail rows; each getGroupStand call replaces the map
	 * rather than merging into it, so it holds only the latest batch.
	 */
	private Map<Long, List<DynamicObject>> groupDetails = new HashMap<>();
	private DynamicObjectType groupStandardType;

	/**
	 * Loads the group-detail rows of the exported records, kept for setExportGroupStand.
	 */
	public void getGroupStand(String entity, DynamicObject[] rows, DynamicObjectType rowType, DynamicObjectType groupStandardType, Set<Long> ids) {
		this.groupStandardType = groupStandardType;
		this.groupDetails = new HashMap<>();
		// For example, bd_customer gives customer, the field on a detail that points at its master
		// record.
		String masterField = entity.substring("bd_".length());
		DynamicObject[] details = BusinessDataServiceHelper.load(entity + "groupdetail", "id,standard,group," + masterField,
				new QFilter[] { new QFilter(masterField, "in", ids) });
		for (DynamicObject detail : details) {
			Long masterId = GroupStandardUtils.getDataByType(detail.get(masterField));
			groupDetails.computeIfAbsent(masterId, k -> new ArrayList<>()).add(detail);
		}
	}

	/**
	 * Fills an exported record's group-standard entry with its standards and groups.
	 */
	public void setExportGroupStand(DynamicObjectType rowType, DynamicObject row) {
		DynamicObjectCollection entry = row.getDynamicObjectCollection("entry_groupstandard");
		// Existing entry rows are dropped, so a record with no stored details ends up with an
		// empty entry.
		entry.clear();
		for (DynamicObject detail : groupDetails.getOrDefault(row.getLong("id"), new ArrayList<>())) {
			// If getGroupStand received no type, the entry's own row type is used.
			DynamicObject standardRow = new DynamicObject(groupStandardType != null ? groupStandardType : entry.getDynamicObjectType());
			standardRow.set("standardid", detail.get("standard"));
			standardRow.set("groupid", detail.get("group"));
			entry.add(standardRow);
		}
	}
}
