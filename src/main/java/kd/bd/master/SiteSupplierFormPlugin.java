/*
 * Backs a supplier site form: a new site is filled with defaults and bank accounts from the
 * supplier passed in, and its two address pickers list only valid addresses of the chosen
 * supplier. afterBindData runs init first so the bank account type combo is set up before bank
 * rows are filled. The result of a save is kept in a per-thread flag that beforeClosed reads to
 * skip the unsaved-changes prompt, and clicking bar_save removes a TRUE left from an earlier save.
 */
package kd.bd.master;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bd.master.helper.BankInfoDataInitHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SiteSupplierFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	private static final String TBMAIN = "tbmain";
	private static final String BTNSAVE = "bar_save";
	/**
	 * Column order of the bank rows built in afterBindData; each value index there must match its
	 * position here.
	 */
	private static final String[] FIELDS = new String[] { "bankaccount", "accountname", "bank", "currency",
			"isdefault_bank", "bankaccounttype", "settlment", "commissionbearer", "liquidationparam",
			"agentbankaccount", "agentbank" }; // 银行信息
	/**
	 * Static, so one flag per thread is shared by every instance of this plugin: TRUE after a
	 * successful save, FALSE after a failed one, unset before any save result or after removal.
	 */
	private static ThreadLocal<Boolean> currentflag = new ThreadLocal<Boolean>();

	@Override
	public void registerListener(EventObject e) {
		this.addItemClickListeners(new String[] { TBMAIN });
		// Both address fields share this listener, which tells them apart by property name.
		BasedataEdit addressEdit = (BasedataEdit) this.getView().getControl("address");
		addressEdit.addBeforeF7SelectListener(this);
		BasedataEdit billaddressEdit = (BasedataEdit) this.getView().getControl("billaddress");
		billaddressEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String fieldKey = event.getProperty().getName();
		if ("address".equals(fieldKey) || "billaddress".equals(fieldKey)) {
			DynamicObject supplier = (DynamicObject) this.getModel().getValue("supplier");
			// With no supplier the picker gets no filter here; otherwise both pickers show only
			// addresses whose supplierid equals the supplier key as a string and whose invalid
			// flag is "0".
			if (supplier != null) {
				Object supplierid = supplier.getPkValue();
				QFilter qf1 = new QFilter("supplierid", QCP.equals, String.valueOf(supplierid));
				QFilter qf2 = new QFilter("invalid", QCP.equals, "0");
				List<QFilter> qfs = new ArrayList<>();
				qfs.add(qf1);
				qfs.add(qf2);

				ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
				showParameter.getListFilterParameter().setQFilters(qfs);
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		if (BTNSAVE.equals(key)) {
			// Only a TRUE is removed; a FALSE from a failed save stays until the next save result
			// overwrites it.
			if (Boolean.TRUE.equals(currentflag.get())) {
				currentflag.remove();
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		this.init();
		Object pk = this.getModel().getDataEntity().getPkValue();
		// A null or zero key marks a record not yet saved, so defaults are copied only into new
		// sites: key 0 loads the supplier, while an existing key skips all of this.
		if (pk == null || Long.parseLong(String.valueOf(pk)) == 0L) {
			Object supplierid = this.getView().getFormShowParameter().getCustomParam("id");
			DynamicObject sup = BusinessDataServiceHelper.loadSingle(supplierid, "bd_supplier");
			// An unknown supplier id leaves the new site without defaults.
			if (sup != null) {
				this.getModel().setValue("settlementcyid", sup.get("settlementcyid"));
				this.getModel().setValue("taxrate", sup.get("taxrate"));
				this.getModel().setValue("paymentcurrency", sup.get("paymentcurrency"));
				this.getModel().setValue("settlementtypeid", sup.get("settlementtypeid"));
				this.getModel().setValue("paycond", sup.get("paycond"));
				this.getModel().setValue("invoicetype", sup.get("invoicetype"));
				this.getModel().setValue("paymentunit", sup.get("paymentunit"));
				this.getModel().setValue("supplier", this.getView().getFormShowParameter().getCustomParam("id"));
				this.getModel().setValue("matchingrule", sup.get("matchingrule"));
				this.getModel().setValue("billaddress", sup.get("billaddress"));
				this.getModel().setValue("invoiceaddress", sup.get("invoiceaddress"));
				this.getModel().setValue("supmasterid", sup.get("masterid"));
				this.getModel().setValue("ctrlstrategy", 2);
				// The useOrg parameter is parsed from its string form and set as both creating and
				// using org.
				Long userOrgId = Long.valueOf(this.getView().getFormShowParameter().getCustomParam("useOrg").toString());
				this.getModel().setValue("createorg", userOrgId);
				this.getModel().setValue("useorg", userOrgId);
				// 银行信息
				DynamicObjectCollection banks = sup.getDynamicObjectCollection("entry_bank");
				// With no bank accounts on the supplier, the entry is left as it is.
				if (banks.size() > 0) {
					IDataModel model = this.getModel();
					// 开启初始状态
					this.getModel().beginInit();
					// 批量设置
					TableValueSetter vs = new TableValueSetter(FIELDS);
					for (int i = 0; i < banks.size(); i++) {
						DynamicObject bankInfo = banks.get(i);
						Object[] value = new Object[FIELDS.length];
						value[0] = bankInfo.get("bankaccount");
						value[1] = bankInfo.get("accountname");
						DynamicObject bank = bankInfo.getDynamicObject("bank");
						// Reference fields are set by primary key, and a missing reference stays
						// null.
						value[2] = bank == null ? bank : bank.getPkValue();
						DynamicObject currency = bankInfo.getDynamicObject("currency");
						value[3] = currency == null ? currency : currency.getPkValue();
						value[4] = bankInfo.get("isdefault_bank");
						value[5] = bankInfo.get("bankaccounttype");
						DynamicObject settlment = bankInfo.getDynamicObject("settlment");
						value[6] = settlment == null ? settlment : settlment.getPkValue();
						value[7] = bankInfo.get("commissionbearer");
						value[8] = bankInfo.get("liquidationparam");
						value[9] = bankInfo.get("agentbankaccount");
						DynamicObject agentbank = bankInfo.getDynamicObject("agentbank");
						value[10] = agentbank == null ? agentbank : agentbank.getPkValue();
						vs.addRow(value);
					}
					AbstractFormDataModel dataModel = (AbstractFormDataModel) model;
					// All rows go in with one call, so a supplier with three bank accounts adds
					// three entry rows at once.
					dataModel.batchCreateNewEntryRow("entry_bank", vs);
					// 结束初始化
					this.getModel().endInit();
					// The entry grid is refreshed after endInit so the rows built during init are
					// shown.
					this.getView().updateView("entry_bank");
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
		String operateKey = formOperate.getOperateKey();
		if ("save".equals(operateKey)) {
			// A null operation result leaves the flag as it was.
			if ((afterDoOperationEventArgs.getOperationResult() != null)
					&& (!afterDoOperationEventArgs.getOperationResult().isSuccess())) {
				currentflag.set(Boolean.FALSE);
			} else if ((afterDoOperationEventArgs.getOperationResult() != null)
					&& (afterDoOperationEventArgs.getOperationResult().isSuccess())) {
				currentflag.set(Boolean.TRUE);
			}
		}
	}
	
	private void init() {
		List<ComboItem> items = BankInfoDataInitHelper.getBankAccountTypeComboList();
	    ComboEdit operCombo = (ComboEdit)getControl("bankaccounttype");
	    // A null or empty list keeps the combo's existing items.
	    if ((items != null) && (!items.isEmpty())) {
	            operCombo.setComboItems(items);
	    }
	}
	
	@Override	
	public void beforeClosed(BeforeClosedEvent e) {	
	    super.beforeClosed(e);	
	    // After a successful save, marking the data unchanged stops the close from asking whether
	    // to save; otherwise edits, including the defaults filled in on open, are asked about.
	    if (Boolean.TRUE.equals(currentflag.get())) {
	        this.getModel().setDataChanged(false);
	    }
	}
	
}
