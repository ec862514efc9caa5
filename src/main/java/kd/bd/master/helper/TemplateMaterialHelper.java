package kd.bd.master.helper;

import kd.bd.master.util.GroupStandardUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料批量复制单的模板物料
 */
public class TemplateMaterialHelper {

	/**
	 * The audited material of the bill's control strategy with the row's base unit, type and group
	 * (the changed one taking its new value); null while one of them is not set or none matches.
	 */
	public static DynamicObject getTemplateMaterial(IDataModel model, IFormView view, Object newValue, int rowIndex, ChangeData changeData) {
		Object baseunit = model.getValue("baseunit", rowIndex);
		Object materialtype = model.getValue("materialtype", rowIndex);
		Object group = model.getValue("group", rowIndex);
		// getDataByType gives 0 for an unset reference, so a missing base unit, type or group
		// returns null without a query.
		if (GroupStandardUtils.getDataByType(baseunit) == 0L || StringUtils.isBlank(materialtype) || GroupStandardUtils.getDataByType(group) == 0L) {
			return null;
		}
		QFilter[] filters = { new QFilter("status", "=", "C"), new QFilter("ctrlstrategy", "=", model.getValue("ctrlstrategy")),
				new QFilter("baseunit", "=", GroupStandardUtils.getDataByType(baseunit)), new QFilter("materialtype", "=", materialtype),
				new QFilter("group", "=", GroupStandardUtils.getDataByType(group)) };
		// Sorted by number, so when several materials match, the one with the lowest number is the
		// template.
		DynamicObject[] templates = BusinessDataServiceHelper.load("bd_material", "id", filters, "number");
		return templates.length == 0 ? null : templates[0];
	}
}
