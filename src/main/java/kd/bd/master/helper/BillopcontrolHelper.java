package kd.bd.master.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.master.util.FormShowParameterUtil;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 业务单据操作控制表
 */
public class BillopcontrolHelper {

	private static final String RULE_ENTITY = "bos_opbizruleset";

	/**
	 * Replaces the operation rules of the saved control records: one rule per row that names an
	 * operation and a base data type, on the record's bill.
	 */
	public void updateOpBizRuleSet(List<Object> successPkIds) {
		List<Object> oldRules = new ArrayList<>();
		// Earlier rules are found by source, which is the control record's pk.
		for (DynamicObject rule : QueryServiceHelper.query(RULE_ENTITY, "id", new QFilter[] { new QFilter("source", "in", successPkIds) })) {
			oldRules.add(rule.get("id"));
		}
		// The delete is skipped when there is nothing to remove.
		if (!oldRules.isEmpty()) {
			OperationServiceHelper.executeOperate("delete", RULE_ENTITY, oldRules.toArray(), OperateOption.create());
		}
		List<DynamicObject> rules = new ArrayList<>();
		for (DynamicObject control : BusinessDataServiceHelper.load("bd_billopcontrol", "id,object,entryentity",
				new QFilter[] { new QFilter("id", "in", successPkIds) })) {
			for (DynamicObject row : control.getDynamicObjectCollection("entryentity")) {
				DynamicObject basedatatype = row.getDynamicObject("basedatatype");
				// A row without a base data type or an operation makes no rule.
				if (basedatatype == null || StringUtils.isBlank(row.getString("billoperation"))) {
					continue;
				}
				DynamicObject rule = BusinessDataServiceHelper.newDynamicObject(RULE_ENTITY);
				rule.set("source", control.getPkValue());
				// entitynumber is the number of the bill named in the record's object field.
				rule.set("entitynumber", control.getDynamicObject("object").getString("number"));
				rule.set("operationkey", row.getString("billoperation"));
				rule.set("basedatatype", basedatatype.getString("number"));
				rule.set("condition", row.getString("conditionjson_tag"));
				// The entry field is read as "matachfiled", spelled exactly that way.
				rule.set("matchfield", row.getString("matachfiled"));
				// Only customer and supplier rows carry a whitelist. Other types get an empty
				// list.
				String whitelist = "bd_customer".equals(basedatatype.getString("number")) ? "cuswhitelist"
						: "bd_supplier".equals(basedatatype.getString("number")) ? "supwhitelist" : null;
				List<Object> whitelistIds = new ArrayList<>();
				for (DynamicObject allowed : whitelist == null ? new ArrayList<DynamicObject>() : row.getDynamicObjectCollection(whitelist)) {
					// fbasedataid_id is the id of each whitelisted record in the multi-select
					// collection.
					whitelistIds.add(allowed.get("fbasedataid_id"));
				}
				rule.set("whitelist", whitelistIds);
				rules.add(rule);
			}
		}
		// The save runs even when no row qualified, with an empty array.
		SaveServiceHelper.save(rules.toArray(new DynamicObject[0]));
	}

	/**
	 * The last segment of a dotted property name.
	 */
	public String getLastKey(String propName) {
		// With no dot, lastIndexOf gives -1 and the whole name is returned. e.g. "a.b.c" gives
		// "c".
		return propName.substring(propName.lastIndexOf('.') + 1);
	}

	/**
	 * The condition editor over the bill's header fields, holding the row's condition.
	 */
	public FormShowParameter getConditionParam(CloseCallBack closeCallBack, String billNumber, Object conditionJson) {
		Map<String, Object> params = new HashMap<>(4);
		params.put("entitynumber", billNumber);
		// The flag is passed as the string "true", not as a boolean.
		params.put("onlyheadfield", String.valueOf(Boolean.TRUE));
		params.put("condition", conditionJson);
		return FormShowParameterUtil.getDynamicForm("bd_billopcondition", params, closeCallBack, ShowType.Modal,
				ResManager.loadKDString("条件", "BillopcontrolHelper_0", "bd-master-formplugin", new Object[0]));
	}

	/**
	 * The field selector over the bill's fields.
	 */
	public FormShowParameter getSelectParams(CloseCallBack closeCallBack, String billNumber) {
		Map<String, Object> params = new HashMap<>(2);
		params.put("entitynumber", billNumber);
		return FormShowParameterUtil.getDynamicForm("bd_billopfield", params, closeCallBack, ShowType.Modal,
				ResManager.loadKDString("匹配字段", "BillopcontrolHelper_1", "bd-master-formplugin", new Object[0]));
	}
}
