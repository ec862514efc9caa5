package kd.bd.master.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bd.master.util.GroupStandardUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 分类标准
 */
public class GroupStandardHelper {

	/**
	 * The group entity of a master entity, e.g. bd_customer gives bd_customergroup.
	 */
	public static String getGroupNumber(String entity) {
		return entity + "group";
	}

	private static DynamicObject[] loadDetails(Object pk, String entityType) {
		// The detail's link field is the entity key without "bd_", e.g. bd_customer filters on
		// customer.
		return BusinessDataServiceHelper.load(entityType + "groupdetail", "id,standard,group,createorg",
				new QFilter[] { new QFilter(entityType.substring("bd_".length()), "=", pk) });
	}

	/**
	 * Saves the record's classification rows as group details: a standard's detail is updated,
	 * or created when the record has none under it; the detail of a standard no longer in the
	 * entry is deleted.
	 */
	public static boolean saveGroupStandard(DynamicObject dataEntity, DynamicObjectCollection groupStandardEntry, String entityType, IFormView view) {
		Map<Long, DynamicObject> details = new HashMap<>();
		for (DynamicObject detail : loadDetails(dataEntity.getPkValue(), entityType)) {
			// Details are keyed by standard id. A second stored detail under the same standard
			// replaces the first in the map.
			details.put(GroupStandardUtils.getDataByType(detail.get("standard")), detail);
		}
		// This starts as every stored detail. Each standard still in the entry is taken out, which
		// leaves the details to delete.
		Map<Long, DynamicObject> removed = new HashMap<>(details);
		for (DynamicObject row : groupStandardEntry) {
			Long standard = GroupStandardUtils.getDataByType(row.get("standardid"));
			// Two rows with the same standard share one detail, and the later row's group wins.
			removed.remove(standard);
			DynamicObject detail = details.get(standard);
			if (detail == null) {
				detail = BusinessDataServiceHelper.newDynamicObject(entityType + "groupdetail");
				detail.set(entityType.substring("bd_".length()), dataEntity.getPkValue());
				detail.set("standard", row.get("standardid"));
				details.put(standard, detail);
			}
			DynamicObject group = row.getDynamicObject("groupid");
			detail.set("group", group);
			// An empty group also clears createorg.
			detail.set("createorg", group == null ? null : group.get("createorg"));
		}
		// Details to delete are dropped from the save so they are not saved again.
		details.values().removeAll(removed.values());
		SaveServiceHelper.save(details.values().toArray(new DynamicObject[0]));
		if (!removed.isEmpty()) {
			Object[] pks = removed.values().stream().map(DynamicObject::getPkValue).toArray();
			OperationServiceHelper.executeOperate("delete", entityType + "groupdetail", pks, OperateOption.create());
		}
		return true;
	}

	/**
	 * Shows the record's stored group details in the classification entry.
	 */
	public static void setGroupStandard(Object pk, String useOrgId, Object param, IDataModel model, IFormView view, String entityType) {
		// Rebuilding inside beginInit/endInit keeps the rows from counting as user edits.
		model.beginInit();
		model.deleteEntryData("entry_groupstandard");
		for (DynamicObject detail : loadDetails(pk, entityType)) {
			int row = model.createNewEntryRow("entry_groupstandard");
			model.setValue("standardid", detail.get("standard"), row);
			model.setValue("groupid", detail.get("group"), row);
		}
		model.endInit();
	}

	/**
	 * Shows the classification entry again.
	 */
	public static void setGrouptandard(IDataModel model, IFormView view, IPageCache pageCache, String entityType) {
		// Only the entry's display is refreshed. The model is not changed.
		view.updateView("entry_groupstandard");
	}

	/**
	 * The standard F7 offers the entity's enabled standards that the record's organisation may use.
	 */
	public static void addGroupStandardbeforeF7Select(IDataModel model, String entityType, BeforeF7SelectEvent event) {
		ListShowParameter lsp = (ListShowParameter) event.getFormShowParameter();
		Long org = GroupStandardUtils.getDataByType(model.getValue("createorg"));
		// The record's creating organisation is the only organisation passed.
		lsp.getListFilterParameter().setFilter(new QFilter("id", "in", GroupStandardUtils.getGroupStandard(entityType, Collections.singleton(org), true)));
	}

	/**
	 * The group F7 of a classification row offers the enabled groups of the row's standard.
	 */
	public void addGroupbeforeF7Select(IDataModel model, BeforeF7SelectEvent event, String entityType) {
		ListShowParameter lsp = (ListShowParameter) event.getFormShowParameter();
		Long standard = GroupStandardUtils.getDataByType(model.getValue("standardid", event.getRow()));
		// These filters are added to the existing ones rather than replacing them, unlike the
		// standard F7.
		lsp.getListFilterParameter().getQFilters().add(new QFilter("standard", "=", standard));
		lsp.getListFilterParameter().getQFilters().add(new QFilter("enable", "=", "1"));
	}
}
