package kd.bd.master.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 按名称填充客户、供应商数据
 */
public class FillDataHelper {

	/**
	 * A new name fills the business partner of that name, when the record has none yet or has the
	 * one filled from the old name; a partner the user chose stays.
	 */
	public static void input(IFormView view, IDataModel model, String propertyName, Object oldValue) {
		Object name = model.getValue(propertyName);
		DynamicObject current = (DynamicObject) model.getValue("bizpartner");
		// Stop when the name is cleared, or when the current partner's name differs from the old
		// name, meaning the user chose that partner.
		if (name == null || (current != null && !String.valueOf(current.get("name")).equals(String.valueOf(oldValue)))) {
			return;
		}
		DynamicObject bizpartner = BusinessDataServiceHelper.loadSingle("bd_bizpartner", "id,name",
				new QFilter[] { new QFilter("name", "=", name.toString()) });
		// With no partner of the new name, a partner filled earlier is cleared. With none set,
		// nothing is written.
		if (bizpartner != null || current != null) {
			model.setValue("bizpartner", bizpartner);
		}
	}

	/**
	 * A business partner filled from the record's name stays with the name: its field is locked.
	 */
	public static void checkIsvData(IFormView view, IDataModel model) {
		DynamicObject bizpartner = (DynamicObject) model.getValue("bizpartner");
		// The field is locked only when the partner's name equals the record's name, compared as
		// strings.
		if (bizpartner != null && String.valueOf(bizpartner.get("name")).equals(String.valueOf(model.getValue("name")))) {
			view.setEnable(Boolean.FALSE, "bizpartner");
		}
	}
}
