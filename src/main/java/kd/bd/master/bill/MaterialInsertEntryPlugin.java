/*
 * Reads the integer typed into the dialog's integerfield and, when the confirm button is clicked,
 * returns it to the opening form under the same key and closes the dialog.
 */
package kd.bd.master.bill;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;

/**
 * 物料批量复制表单插件
 *
 */
public class MaterialInsertEntryPlugin extends AbstractBasePlugIn {

	/**
	 * 控件标识：确定按钮
	 */
	private static final String BTN_OK = "btnok";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Button btnok = (Button) this.getView().getControl(BTN_OK);
		btnok.addClickListener(this);
	}

	@Override
	public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		int number = (Integer) this.getModel().getValue("integerfield");
		if (BTN_OK.equals(source.getKey())) {
			Map<String, Integer> data = new HashMap<String, Integer>();
			// The opener's closedCallBack reads this key and creates that many copied rows.
			data.put("integerfield", number);
			this.getView().returnDataToParent(data);
			this.getView().close();
		}
	}
}
