/*
 * Backs a customer site form that is opened with a customer and an org, fills its defaults from
 * that customer, and hands the edited site back to the form that opened it. When a customer
 * parameter is passed, beforeBindData copies that customer's defaults and bank rows. Without it,
 * number and name are locked when the creating and using orgs differ. The address picker lists
 * only valid addresses of the chosen customer. Pressing the save item returns a summary map to the
 * parent and closes the form, and a successful save by the creating org copies number and name to
 * other sites with the same org and master id.
 */
package kd.bd.master;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class SiteCustomerFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	private static final String BD_CUSTOMER = "bd_customer";
	private static final String BD_CUSTOMERSITE = "bd_customersite";
	private static final String TBMAIN = "tbmain";
	private static final String BTNSAVE = "bar_save";
	/**
	 * Key of both the address control that gets the F7 listener and the model field read when the
	 * save item is pressed.
	 */
	private static final String PRO_ADDRESS = "address";
	private static final String OP_SAVE = "save";

	@Override
	public void registerListener(EventObject e) {
		// Listens on the whole tbmain bar, so itemClick must pick out bar_save by its item key.
		this.addItemClickListeners(new String[] { TBMAIN });
		BasedataEdit addressEdit = (BasedataEdit) this.getView().getControl(PRO_ADDRESS);
		addressEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String fieldKey = event.getProperty().getName();
		if (PRO_ADDRESS.equals(fieldKey)) {
			DynamicObject customer = (DynamicObject) this.getModel().getValue("customer");
			// With no customer chosen, no filter is added here and the picker opens without the
			// customer restriction.
			if (customer == null) {
				return;
			}
			Object customerid = customer.getPkValue();
			// Both filters must hold together, so only addresses whose customerid equals this
			// customer's key as a string and whose invalid flag is "0" are listed.
			QFilter qf1 = new QFilter("customerid", QCP.equals, String.valueOf(customerid));
			QFilter qf2 = new QFilter("invalid", QCP.equals, "0");
			List<QFilter> qfs = new ArrayList<>();
			qfs.add(qf1);
			qfs.add(qf2);

			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			showParameter.getListFilterParameter().setQFilters(qfs);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		if (BTNSAVE.equals(key)) {
			// The parent receives this map: reference fields go out as display names, the address
			// and createorg keys are left out when those fields are empty, and id is the site's
			// primary key.
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("number", this.getModel().getValue("number"));
			data.put("name", this.getModel().getValue("name"));
			DynamicObject address = (DynamicObject) this.getModel().getValue(PRO_ADDRESS);
			if (address != null) {
				data.put("address", address.get("name"));
			}
			data.put("bizfunction", this.getModel().getValue("bizfunction"));
			String enable = (String) this.getModel().getValue("enable");
			// Only "0" reads as disabled; any other value, null included, gets the enabled label.
			if ("0".equals(enable)) {
				enable = ResManager.loadKDString("禁用", "SiteCustomerFormPlugin_0", "bd-master-formplugin", new Object[0]);
			} else {
				enable = ResManager.loadKDString("可用", "SiteCustomerFormPlugin_1", "bd-master-formplugin", new Object[0]);
			}
			data.put("enable", enable);
			data.put("id", this.getModel().getDataEntity().getPkValue());
			DynamicObject createorg = (DynamicObject) this.getModel().getValue("createorg");
			if (createorg != null) {
				data.put("createorg", createorg.getString("name"));
			}
			this.getView().returnDataToParent(data);
			this.getView().close();
		}
	}

	/**
	 * 在数据绑定前带入客户的部分字段信息
	 */
	@Override
	public void beforeBindData(EventObject e) {
		// A non-empty customer parameter holds a Base64-serialized customer object and marks a
		// site being filled from that customer.
		String customer = (String) this.getView().getFormShowParameter().getCustomParam("customer");
		if (!StringUtils.isEmpty(customer)) {
			DynamicObject customerCopy = (DynamicObject) SerializationUtils.deSerializeFromBase64(customer);
			if (customerCopy != null) {
				// Only the copy's primary key is used; the customer is reloaded so the values
				// below, bank rows included, come from the stored record rather than from the
				// passed copy.
				DynamicObject cus = BusinessDataServiceHelper.loadSingle("bd_customer",
						"id,createorg,customer,salerid,saledeptid,settlementcyid,masterid,taxrate,delivercustomerid,blockedorder,blockedshipment,invoicecustomerid,paymentcustomerid,paymentcurrency,settlementtypeid,receivingcondid,invoicetype,invoicehold,invoiceaddress,status,enable,customer_status,creator,modifier,entry_bank.bankaccount,entry_bank.accountname,entry_bank.bank,entry_bank.currency,entry_bank.isdefault_bank",
						new QFilter[] { new QFilter("id", QCP.equals, customerCopy.getPkValue()) });
				this.getModel().setValue("settlementcyid", cus.get("settlementcyid"));
				this.getModel().setValue("taxrate", cus.get("taxrate"));
				this.getModel().setValue("paymentcurrency", cus.get("paymentcurrency"));
				this.getModel().setValue("settlementtypeid", cus.get("settlementtypeid"));
				this.getModel().setValue("receivingcondid", cus.get("receivingcondid"));
				this.getModel().setValue("invoicetype", cus.get("invoicetype"));
				this.getModel().setValue("status", cus.get("status"));
				this.getModel().setValue("enable", cus.get("enable"));
				this.getModel().setValue("customer_status", cus.get("customer_status"));
				this.getModel().setValue("creator", cus.get("creator"));
				this.getModel().setValue("modifier", cus.get("modifier"));
				this.getModel().setValue("customer", this.getView().getFormShowParameter().getCustomParam("id"));
				this.getModel().setValue("invoiceaddress", cus.get("invoiceaddress"));
				this.getModel().setValue("cusmasterid", cus.get("masterid"));
				// The useOrg parameter is parsed from its string form, so 100 and "100" both give
				// 100L, and it becomes both creating and using org, which later lets
				// afterDoOperation propagate number and name.
				Long userOrgId = Long.valueOf(this.getView().getFormShowParameter().getCustomParam("useOrg").toString());
				this.getModel().setValue("createorg", userOrgId);
				this.getModel().setValue("useorg", userOrgId);
				// The passed copy only decides whether bank rows are copied; the rows come from
				// the reloaded customer, and existing rows are cleared first so they are replaced
				// rather than appended.
				if (customerCopy.get("entry_bank") != null) {
					DynamicObjectCollection banks = cus.getDynamicObjectCollection("entry_bank");
					this.getModel().deleteEntryData("entry_bank");
					if (banks.size() > 0) {
						// Rows are created in one batch after clearing, so entry indexes run 0 to
						// size-1 and line up with i; with two bank accounts, rows 0 and 1 are
						// filled.
						this.getModel().batchCreateNewEntryRow("entry_bank", banks.size());
						for (int i = 0; i < banks.size(); i++) {
							this.getModel().setValue("bankaccount", banks.get(i).get("bankaccount"),
									i);
							this.getModel().setValue("accountname", banks.get(i).get("accountname"),
									i);
							this.getModel().setValue("bank", banks.get(i).get("bank"), i);
							this.getModel().setValue("currency", banks.get(i).get("currency"), i);
							this.getModel().setValue("isdefault_bank",
									banks.get(i).get("isdefault_bank"), i);
						}
					}
				}
			}
		} else {
			// Without the customer parameter no defaults are copied; instead number and name
			// become read-only when another org created the site, e.g. created by org 100 and used
			// by org 200.
			DynamicObject creatOrg = (DynamicObject) this.getModel().getValue("createorg");
			DynamicObject useOrg = (DynamicObject) this.getModel().getValue("useorg");
			if (creatOrg != null && useOrg != null) {
				Long createOrg = (Long) creatOrg.getPkValue();
				Long userOrg = (Long) useOrg.getPkValue();
				if (!createOrg.equals(userOrg)) {
					this.getView().setEnable(false, new String[] { "number" });
					this.getView().setEnable(false, new String[] { "name" });
				}
			}
		}
	}

	/**
	 * 客户地址信息保存时联动修改相关地址信息
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
		// After a successful save by the creating org, the new number and name are pushed to every
		// site of the same org and master id so they stay in sync.
		if (OP_SAVE.equals(formOperate.getOperateKey()) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			Object createOrgId = ((DynamicObject) this.getModel().getValue("createorg")).getPkValue();
			Object userOrgId = ((DynamicObject) this.getModel().getValue("useorg")).getPkValue();
			// Only the creating org's own site propagates; a site whose using org differs, where
			// number and name were locked on open, changes nothing else.
			if (Objects.equals(userOrgId, createOrgId)) {
				String number = (String) this.getModel().getValue("number");
				Object name = this.getModel().getValue("name");
				Object masterid = this.getModel().getValue("masterid");
				QFilter qf1 = new QFilter("createorg", QCP.equals, createOrgId);
				QFilter qf2 = new QFilter("masterid", QCP.equals, masterid);
				QFilter[] qfs = new QFilter[] { qf1, qf2 };
				// Matching sites are loaded with just name, number and id, updated in memory, then
				// saved in one call; with no match nothing is saved.
				DynamicObject[] datas = BusinessDataServiceHelper.load(BD_CUSTOMERSITE, "name,number,id", qfs);
				if (datas != null && datas.length > 0) {
					for (DynamicObject data : datas) {
						data.set("name", name);
						data.set("number", number);
					}
					SaveServiceHelper.save(datas);
				}
			}
		}
	}
}
