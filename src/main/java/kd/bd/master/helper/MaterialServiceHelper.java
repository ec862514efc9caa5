package kd.bd.master.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 物料等主数据服务
 */
public class MaterialServiceHelper {

	/**
	 * The bill parameters of a form, such as enablesource of bd_supplier.
	 */
	public static Map<String, Object> getBillParameterWithForm(String formId) {
		return SystemParamServiceHelper.loadBillParameterFromCache(formId);
	}

	/**
	 * The material's parameter "物料与业务信息操作协同" (syncbizinfo of bd_material): null when it is
	 * off, a result that is not resultr when its value cannot be read.
	 */
	public static ParameterResult getBillParameter() {
		// A missing key and false both mean the parameter is off.
		Object sync = getBillParameterWithForm("bd_material").get("syncbizinfo");
		if (sync == null || Boolean.FALSE.equals(sync)) {
			return null;
		}
		// Only a Boolean true is valid. Any other value, even the text "true", gives a failed
		// result whose error carries that value.
		return Boolean.TRUE.equals(sync) ? new ParameterResult(true, null) : new ParameterResult(false, "物料与业务信息操作协同参数值无效：" + sync);
	}

	/**
	 * Whether a business information tab shows: its switch is on, or it has no switch.
	 */
	public static boolean isMaterialBizVisible(DynamicObject material, String bizEntity, String switchField) {
		// A blank switchField always shows the tab. Otherwise the material's own boolean field
		// decides.
		return StringUtils.isBlank(switchField) || material.getBoolean(switchField);
	}

	/**
	 * Whether material precision is on (ismaterialprecisionenable of bd_material).
	 */
	public static boolean getPrecisionProperty() {
		// Only a Boolean true counts; a missing key reads as off.
		return Boolean.TRUE.equals(getBillParameterWithForm("bd_material").get("ismaterialprecisionenable"));
	}

	/**
	 * The auxiliary unit F7 offers the material's own units other than the base unit.
	 */
	public static void addAuxptyUnitbeforeF7Select(IDataModel model, BeforeF7SelectEvent e, Long baseUnitId) {
		List<Object> units = new ArrayList<>();
		for (DynamicObject row : model.getEntryEntity("entryentity")) {
			DynamicObject unit = row.getDynamicObject("measureunitid");
			// baseUnitId must not be null. Rows without a unit are skipped. A unit on several rows
			// is added several times.
			if (unit != null && !baseUnitId.equals(unit.getPkValue())) {
				units.add(unit.getPkValue());
			}
		}
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(new QFilter("id", "in", units));
	}

	/**
	 * The auxiliary property F7 offers the enabled properties.
	 */
	public static void addAuxptyInfobeforeF7Select(IDataModel model, BeforeF7SelectEvent e) {
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(new QFilter("enable", "=", "1"));
	}

	/**
	 * The material parameter read by getBillParameter.
	 */
	public static class ParameterResult {
		/**
		 * True only for a Boolean true parameter. error is set only when this is false.
		 */
		private final boolean resultr;
		private final String error;

		public ParameterResult(boolean resultr, String error) {
			this.resultr = resultr;
			this.error = error;
		}

		public boolean isResultr() {
			return resultr;
		}

		public String getError() {
			return error;
		}
	}
}
