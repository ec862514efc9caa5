/*
 * Keeps the address entry of customer and supplier forms in step with the stored bd_address
 * records. addressOperate either opens a modal new-address form, or deletes the selected addresses
 * and reloads the entry. The close callback of that form carries the id customeraddress or
 * supplieraddress. loadAddress rebuilds the entry from storage, and the addid column it writes is
 * what address_delete later reads to find the records to delete.
 */
package kd.bd.master.helper;

import kd.bd.master.util.FormShowParameterUtil;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 客户、供应商地址分录
 */
public class AddressHelper {

	private static final String ENTRY_ADDRESS = "entry_address";

	/**
	 * The address entry's toolbar: address_add opens a new address of this record, address_delete
	 * deletes the selected addresses. An unsaved record has no addresses.
	 */
	public static void addressOperate(String operationKey, IFormPlugin plugin, IDataModel model, IFormView view, String entityType) {
		Object pk = model.getDataEntity().getPkValue();
		// A key of null or "0" means the record is not stored yet, so no address can point at it.
		if (pk == null || "0".equals(pk.toString())) {
			throw new KDBizException(ResManager.loadKDString("请先保存数据。", "AddressHelper_0", "bd-master-formplugin", new Object[0]));
		}
		// Any entity other than bd_customer is handled as a supplier: it gets the supplierid owner
		// field and the supplieraddress callback id.
		boolean customer = "bd_customer".equals(entityType);
		if ("address_add".equals(operationKey)) {
			BillShowParameter parameter = FormShowParameterUtil.createFormShowParameter("bd_address", null,
					ResManager.loadKDString("地址", "AddressHelper_1", "bd-master-formplugin", new Object[0]), ShowType.Modal, OperationStatus.ADDNEW);
			parameter.setCustomParam("isCustomer", customer);
			parameter.setCustomParam("isSupplier", !customer);
			parameter.setCustomParam(customer ? "customerid" : "supplierid", pk.toString());
			// This callback id is what MasterDataBaseFormPlugin.closedCallBack matches in order to
			// reload the entry when the address form closes.
			parameter.setCloseCallBack(new CloseCallBack(plugin, customer ? "customeraddress" : "supplieraddress"));
			view.showForm(parameter);
		} else if ("address_delete".equals(operationKey)) {
			EntryGrid grid = view.getControl(ENTRY_ADDRESS);
			int[] rows = grid.getSelectRows();
			Object[] pks = new Object[rows.length];
			for (int i = 0; i < rows.length; i++) {
				// addid holds the address record's primary key, written there by loadAddress.
				pks[i] = model.getValue("addid", rows[i]);
			}
			OperationServiceHelper.executeOperate("delete", "bd_address", pks, OperateOption.create());
			// Reloading removes the deleted addresses from the entry.
			loadAddress(model, entityType);
		}
	}

	/**
	 * Fills the address entry with the record's addresses as stored.
	 */
	public static void loadAddress(IDataModel model, String entityType) {
		String owner = "bd_customer".equals(entityType) ? "customerid" : "supplierid";
		DynamicObject[] addresses = BusinessDataServiceHelper.load("bd_address", "id,number,name",
				new QFilter[] { new QFilter(owner, "=", String.valueOf(model.getDataEntity().getPkValue())) }, "number");
		// Clearing first makes repeated calls replace rows rather than append them. This method
		// does not call beginInit itself, so afterLoadData wraps it to keep the form unchanged.
		model.deleteEntryData(ENTRY_ADDRESS);
		for (DynamicObject address : addresses) {
			int row = model.createNewEntryRow(ENTRY_ADDRESS);
			model.setValue("addid", address.getPkValue(), row);
			model.setValue("addnumber", address.getString("number"), row);
			model.setValue("addname", address.getString("name"), row);
		}
	}
}
