package kd.bd.master.helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.master.util.GroupStandardUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 主数据
 */
public class MasterDataHelper {

	/**
	 * Whether only last-level groups may be assigned: the "groupnew" system parameter of the
	 * base-data app.
	 */
	public boolean getGroupNew() {
		Map<String, Object> param = SystemParamServiceHelper.loadAppParameterFromCache("bd");
		// A missing map or key gives false, because String.valueOf(null) is "null" and
		// Boolean.parseBoolean accepts only "true", in any case.
		return param != null && Boolean.parseBoolean(String.valueOf(param.get("groupnew")));
	}

	/**
	 * Whether the form's record is stored.
	 */
	public static boolean checkMasterDataExit(IDataModel model, String entityType) {
		Object pk = model.getDataEntity().getPkValue();
		// A null key or a key of "0" counts as not stored, and no query is run for it.
		return pk != null && !"0".equals(pk.toString()) && QueryServiceHelper.exists(entityType, pk);
	}

	/**
	 * A tip for the first classification row whose standard or group is missing or disabled, else
	 * null.
	 */
	public static String checkGroupEnable(IDataModel model, IFormView view, String entityType) {
		// Row numbers in the tips start at 1.
		int row = 1;
		for (DynamicObject standardRow : model.getEntryEntity("entry_groupstandard")) {
			DynamicObject standard = standardRow.getDynamicObject("standardid");
			// Enable is compared as the text "1", so null or any other value counts as disabled.
			// The standard is checked before the group, so a row missing both reports the
			// standard.
			if (standard == null || !"1".equals(standard.getString("enable"))) {
				return String.format(ResManager.loadKDString("第%s行分类标准不可用。", "MasterDataHelper_0", "bd-master-formplugin", new Object[0]), row);
			}
			DynamicObject group = standardRow.getDynamicObject("groupid");
			if (group == null || !"1".equals(group.getString("enable"))) {
				return String.format(ResManager.loadKDString("第%s行分类不可用。", "MasterDataHelper_1", "bd-master-formplugin", new Object[0]), row);
			}
			row++;
		}
		return null;
	}

	/**
	 * Whether the classification rows differ from the record's stored group details.
	 */
	public boolean checkGroupNew(DynamicObject dataEntity, String entityType, IFormView view) {
		// Drops the first three characters whatever they are: "bd_material" gives "material", the
		// detail field that points at the record. The details come from entityType +
		// "groupdetail".
		String masterField = entityType.substring("bd_".length());
		Set<String> stored = new HashSet<>();
		for (DynamicObject detail : BusinessDataServiceHelper.load(entityType + "groupdetail", "standard,group",
				new QFilter[] { new QFilter(masterField, "=", dataEntity.getPkValue()) })) {
			// Each pair is keyed "standardId:groupId", with 0 for a missing side, e.g. "5:0". Sets
			// ignore order and duplicates, so reordered or repeated rows do not count as a change.
			stored.add(GroupStandardUtils.getDataByType(detail.get("standard")) + ":" + GroupStandardUtils.getDataByType(detail.get("group")));
		}
		Set<String> current = new HashSet<>();
		for (DynamicObject row : dataEntity.getDynamicObjectCollection("entry_groupstandard")) {
			current.add(GroupStandardUtils.getDataByType(row.get("standardid")) + ":" + GroupStandardUtils.getDataByType(row.get("groupid")));
		}
		return !current.equals(stored);
	}

	/**
	 * The form's use organisation, else its create organisation.
	 */
	public static Object getUseOrg(IFormView view) {
		Long useOrg = GroupStandardUtils.getDataByType(view.getModel().getValue("useorg"));
		// getDataByType returns 0 for no value, so 0 means the use organisation is not set.
		return useOrg != 0L ? useOrg : GroupStandardUtils.getDataByType(view.getModel().getValue("createorg"));
	}

	/**
	 * Row indexes from the last to the first, the order in which rows can be removed one by one.
	 */
	public static int[] sort(int[] rows) {
		// Clones so the caller's array is left as it was. Sorting ascending and then swapping ends
		// gives descending order: {2, 5, 1} becomes {5, 2, 1}. Removing the highest index first
		// keeps the lower indexes valid. Duplicates are kept.
		int[] sorted = rows.clone();
		Arrays.sort(sorted);
		for (int i = 0; i < sorted.length / 2; i++) {
			int row = sorted[i];
			sorted[i] = sorted[sorted.length - 1 - i];
			sorted[sorted.length - 1 - i] = row;
		}
		return sorted;
	}

	/**
	 * Whether the user holds a permission item on an entity in an organisation.
	 */
	public static Boolean hasOperPermission(Long orgId, String appNumber, String entityNumber, String permItemId) {
		// The check is for the current request's user. Any non-zero result counts as granted.
		return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "DIM_ORG", orgId, appNumber, entityNumber, permItemId) != 0;
	}

	/**
	 * Whether an organisation may create the entity's data: it is a control unit of the entity's
	 * control view, or the entity has none.
	 */
	public static boolean hasOrgPermission(Long orgId, String entityNumber) {
		DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityNumber);
		// With no control view the answer is true and no query runs.
		return ctrlview == null || QueryServiceHelper.exists("bos_org_structure", new QFilter[] { new QFilter("org", "=", orgId),
				new QFilter("view.id", "=", ctrlview.getPkValue()), new QFilter("isctrlunit", "=", Boolean.TRUE) });
	}
}
