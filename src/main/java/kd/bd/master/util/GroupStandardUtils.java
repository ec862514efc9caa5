package kd.bd.master.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.master.BaseGroupFilterController;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.list.ListShowParameter;
import kd.bos.form.FormMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 分类标准工具类
 */
public class GroupStandardUtils {

	/**
	 * The custom parameter that getDefGroupStandard reads on lookup lists.
	 */
	public static final String CP_GROUPSTANDARD = "groupStandard";

	/**
	 * The business organisations of an entity: the enabled control units of its control view, as
	 * rows of id and name ordered by id.
	 */
	public static DynamicObjectCollection getOrgSet(String entity, String appId) {
		DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entity);
		if (ctrlview == null) {
			// With no control view the result is an empty collection and nothing is queried.
			return new DynamicObjectCollection();
		}
		QFilter viewFilter = new QFilter("view.id", "=", ctrlview.getPkValue());
		QFilter unitFilter = new QFilter("isctrlunit", "=", Boolean.TRUE);
		List<Long> orgIds = new ArrayList<>();
		for (DynamicObject structure : QueryServiceHelper.query("bos_org_structure", "org", new QFilter[] { viewFilter, unitFilter })) {
			orgIds.add(structure.getLong("org"));
		}
		// Only enabled organisations are kept, compared as the text "1".
		QFilter[] filters = { new QFilter("id", "in", orgIds), new QFilter("enable", "=", "1") };
		return QueryServiceHelper.query("bos_org", "id,name", filters, "id");
	}

	/**
	 * The business organisations offered on the group lists: the same as getOrgSet.
	 */
	public static DynamicObjectCollection getGroupOrgSet(String entity, String appId) {
		return getOrgSet(entity, appId);
	}

	/**
	 * The entities a form's metadata rests on: its own entity.
	 */
	public static Set<String> getFormmeta(String formId) {
		Set<String> entitys = new HashSet<>();
		entitys.add(FormMetadataCache.getFormConfig(formId).getEntityTypeId());
		return entitys;
	}

	/**
	 * The default standard set for a master entity on a form (bd_defaultgroupstandard), else the
	 * entity's default standard.
	 */
	public static String getGroupstandardset(String entity, String formId) {
		// Matched by prefix: customer and supplier entities get their own field, and every other
		// entity uses the material field.
		String field = entity.startsWith("bd_customer") ? "cusgroupstandardcode" : entity.startsWith("bd_supplier") ? "supgroupstandardcode" : "matgroupstandardcode";
		DynamicObject setting = BusinessDataServiceHelper.loadSingle("bd_defaultgroupstandard", "id," + field,
				new QFilter[] { new QFilter("mastertype", "=", entity), new QFilter("formid", "=", formId) });
		// Falls back to the entity default when there is no setting for this entity and form, or
		// when its field is empty.
		if (setting != null && setting.get(field) != null) {
			return String.valueOf(getDataByType(setting.get(field)));
		}
		return getDefGroupStandard(entity);
	}

	/**
	 * The key of a record given as itself or its key; 0 for none.
	 */
	public static Long getDataByType(Object value) {
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		// Null or blank gives 0: "" gives 0 and "42" gives 42. Other text that is not a number
		// throws NumberFormatException.
		if (value == null || StringUtils.isBlank(value)) {
			return 0L;
		}
		// Numbers are cut to long.
		return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
	}

	/**
	 * A group and all the groups below it under a standard.
	 */
	public static List<Long> queryGroupsByGroupId(String entity, Object standard, String groupId) {
		return queryGroupsByGroupId(entity, standard, groupId, null);
	}

	/**
	 * A group and all the groups below it under a standard, those below only of the given
	 * organisations when there are any.
	 */
	public static List<Long> queryGroupsByGroupId(String entity, Object standard, String groupId, Set<Long> createOrgs) {
		List<QFilter> filters = new ArrayList<>();
		// standard must not be null and its text must be a number.
		filters.add(new QFilter("standard", "=", Long.valueOf(standard.toString())));
		// null means every organisation. The starting group is included whatever its organisation.
		if (createOrgs != null) {
			filters.add(new QFilter("createorg", "in", createOrgs));
		}
		// The groups are read in one query, and the tree is walked in memory.
		DynamicObjectCollection groups = QueryServiceHelper.query(entity + "group", "id,parent", filters.toArray(new QFilter[0]));
		List<Long> groupIds = new ArrayList<>();
		groupIds.add(Long.valueOf(groupId));
		// The list grows while it is scanned, so each new group's children are also found. The
		// contains check stops cycles. With parents 1→2 and 2→3, starting at "1" gives [1, 2, 3].
		for (int i = 0; i < groupIds.size(); i++) {
			for (DynamicObject group : groups) {
				if (group.getLong("parent") == groupIds.get(i) && !groupIds.contains(group.getLong("id"))) {
					groupIds.add(group.getLong("id"));
				}
			}
		}
		return groupIds;
	}

	/**
	 * The long numbers of an organisation and of each superior on its path: "a!b!c" gives "a",
	 * "a!b" and "a!b!c".
	 */
	public static List<String> getAllSuperiorLongnumber(String longnumber, String separator) {
		List<String> longnumbers = new ArrayList<>();
		// The separator must not be empty, or the search would never move past index 0.
		int end = longnumber.indexOf(separator);
		while (end >= 0) {
			longnumbers.add(longnumber.substring(0, end));
			end = longnumber.indexOf(separator, end + separator.length());
		}
		// The full long number is always last. A long number with no separator gives a single
		// element.
		longnumbers.add(longnumber);
		return longnumbers;
	}

	/**
	 * The organisations of a view (by its number) that the permission result allows, as rows of id
	 * and name ordered by id.
	 */
	public static DynamicObjectCollection getOrgByViewAndPermOrg(String viewNumber, HasPermOrgResult permResult) {
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("view.number", "=", viewNumber));
		// Users with permission on all organisations get no organisation filter.
		if (!permResult.hasAllOrgPerm()) {
			filters.add(new QFilter("org", "in", permResult.getHasPermOrgs()));
		}
		List<Long> orgIds = new ArrayList<>();
		for (DynamicObject structure : QueryServiceHelper.query("bos_org_structure", "org", filters.toArray(new QFilter[0]))) {
			orgIds.add(structure.getLong("org"));
		}
		return QueryServiceHelper.query("bos_org", "id,name", new QFilter[] { new QFilter("id", "in", orgIds) }, "id");
	}

	/**
	 * Limits group-standard rows to the standards that an organisation may use.
	 */
	public static QFilter getGroupStandardFilter(String entity, Long useOrg, boolean isAddEnable, Object param) {
		return new QFilter("id", "in", getGroupStandard(entity, useOrg, isAddEnable, param));
	}

	public static Set<Long> getGroupStandard(String entity, Long createOrg, boolean isAddEnable, Object param) {
		// Delegates for a single organisation.
		return getGroupStandard(entity, Collections.singleton(createOrg), isAddEnable);
	}

	/**
	 * The standards created by the enabled organisations on the path of the given organisations,
	 * only enabled ones when isAddEnable is set.
	 */
	public static Set<Long> getGroupStandard(String entity, Set<Long> createOrgs, boolean isAddEnable) {
		return new BaseGroupFilterController().getGroupStandardByOrgs(entity, createOrgs, isAddEnable);
	}

	/**
	 * The organisations whose groups the given organisations may use: themselves and their superiors
	 * in the entity's control view.
	 */
	public static Set<Long> getGroupOrgId(String entity, Set<Long> orgs) {
		Set<Long> groupOrgs = new HashSet<>();
		for (Long org : orgs) {
			// The result is the union over all the given organisations. An empty input gives an
			// empty set.
			groupOrgs.addAll(BaseGroupFilterController.getGroupOrgId(entity, org));
		}
		return groupOrgs;
	}

	/**
	 * 获取当前分组标准主键id
	 */
	public static String getDefGroupStandard(ListShowParameter param, String entity) {
		// "" means no preselected standard.
		String defGroupStandard = "";
		// Only lookup views may preselect a standard through the custom parameter; other views
		// always start from an empty default.
		if (!param.isLookUp()) {
			return defGroupStandard;
		}
		if (param.getCustomParam(CP_GROUPSTANDARD) != null && StringUtils.isNotBlank(param.getCustomParam(CP_GROUPSTANDARD).toString())) {
			defGroupStandard = param.getCustomParam(CP_GROUPSTANDARD).toString();
			// A passed id that no longer exists is dropped so the caller falls back to computed
			// standards.
			boolean exists = QueryServiceHelper.exists(entity + "groupstandard", defGroupStandard);
			if (!exists) {
				defGroupStandard = "";
			}
		}
		return defGroupStandard;
	}

	/**
	 * The entity's default standard.
	 */
	public static String getDefGroupStandard(String entity) {
		// Matched by prefix, so any entity whose name starts with one of these shares that
		// default. Any other entity gets "".
		if (entity.startsWith("bd_supplier")) {
			return "716529547008326656";
		} else if (entity.startsWith("bd_customer")) {
			return "712984405228187648";
		} else if (entity.startsWith("bd_material")) {
			return "730148448254487552";
		}
		return "";
	}

	/**
	 * The organisations a list works under: a lookup's use organisation, else the list's own
	 * organisation; empty when there is none.
	 */
	public static Set<Long> getCreateOrgs(ListShowParameter param, String entity, String defGroupStandard, String createOrg) {
		Set<Long> createOrgs = new HashSet<>();
		// A lookup's use organisation wins only when it is set and non-zero. Otherwise createOrg
		// must be numeric text or blank.
		if (param.isLookUp() && param.getUseOrgId() != null && param.getUseOrgId() != 0L) {
			createOrgs.add(param.getUseOrgId());
		} else if (StringUtils.isNotBlank(createOrg)) {
			createOrgs.add(Long.valueOf(createOrg));
		}
		return createOrgs;
	}
}
