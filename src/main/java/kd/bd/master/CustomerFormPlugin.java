/*
 * Drives the customer master-data form ("bd_customer"). It attaches itself as the hyperlink and F7
 * listener for several controls, handles toolbar clicks that save group standards or run address
 * operations, and keeps the internal-company checkbox and field enabled, disabled or cleared
 * according to save state and partner type. During import it resolves each linkman's associated
 * address number to an address id. Linkman rows of a customer already in the database are flagged
 * as deleted rather than removed, and a "deleteidentity" grid filter is applied at several points.
 * The page-cache key "internal_company" is set by the change operation and removed after save or
 * submit.
 */
package kd.bd.master;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bd.master.enums.PartnerType;
import kd.bd.master.helper.AddressHelper;
import kd.bd.master.helper.BizpartnerHelper;
import kd.bd.master.helper.FillDataHelper;
import kd.bd.master.helper.GroupStandardHelper;
import kd.bd.master.helper.MasterDataHelper;
import kd.bd.master.util.FormShowParameterUtil;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.UserEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;

/**
 * beforeF7Select only runs for the controls that registerListener attached this instance to.
 */
public class CustomerFormPlugin extends MasterDataBaseFormPlugin implements BeforeF7SelectListener {
	/**
	 * Instance helper used only for group F7 filtering; the other GroupStandardHelper calls in
	 * this class are static.
	 */
	private GroupStandardHelper groupStandardHelper = new GroupStandardHelper();

	private static final Log log = LogFactory.getLog(CustomerFormPlugin.class);

	/**
	 * Entity id handed to the helper calls so they act on customer data.
	 */
	public String getType() {
		return "bd_customer";
	}

	/**
	 * Always hides and disables "deleteidentity". When the business-partner feature is off, every
	 * control inside "fieldsetpanelap" is disabled; when it is on, "bizpartner" is made optional
	 * instead.
	 */
	public void initialize() {
		super.initialize();

		getView().setVisible(Boolean.FALSE, new String[] { "deleteidentity" });
		getView().setEnable(Boolean.FALSE, new String[] { "deleteidentity" });
		getView().setVisible(Boolean.TRUE, new String[] { "bizpartner" });
		if (!BizpartnerHelper.isEnablepartner()) {
			Container ctr = (Container) getControl("fieldsetpanelap");
			if (ctr != null) {
				for (Control ct : ctr.getItems()) {
					getView().setEnable(Boolean.FALSE, new String[] { ct.getKey() });
				}
			}
		} else {
			((BasedataEdit) getView().getControl("bizpartner")).setMustInput(false);
		}
	}

	/**
	 * Each control may be missing from the layout, so every lookup is null-checked before a
	 * listener is attached.
	 */
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid entryGrid = (EntryGrid) getView().getControl("entry_address");
		if (entryGrid != null) {
			entryGrid.addHyperClickListener(this);
		}
		UserEdit userEdit = (UserEdit) getControl("salerid");
		if (userEdit != null) {
			userEdit.addBeforeF7SelectListener(this);
		}
		BasedataEdit datas = (BasedataEdit) getControl("standardid");
		if (datas != null) {
			datas.addBeforeF7SelectListener(this);
		}
		BasedataEdit groupid = (BasedataEdit) getControl("groupid");
		if (groupid != null) {
			groupid.addBeforeF7SelectListener(this);
		}
		BasedataEdit associatedaddress = (BasedataEdit) getView().getControl("associatedaddress");
		if (associatedaddress != null) {
			associatedaddress.addBeforeF7SelectListener(this);
		}
	}

	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		String operationKey = evt.getOperationKey();
		// Group standards are saved only after three checks pass in order: the record must already
		// exist, checkGroupEnable must return no message, and checkGroupNew must report true.
		if (("tabpageap".equals(key)) && ("btn_savestandard".equals(operationKey))) {
			// The span is closed on every path; when the body threw, a failure in close is added
			// as suppressed so the original exception is the one that propagates.
			TraceSpan span = Tracer.create("CustomerFormPlugin", "setSupGroupStandard");Throwable e = null;
			try {
				if (!MasterDataHelper.checkMasterDataExit(getModel(), getType())) {
					getView().showTipNotification(ResManager.loadKDString("请先保存客户。", "Customer2FormPlugin_15",
							"bd-master-formplugin", new Object[0]));
					
				} else {
					String result = MasterDataHelper.checkGroupEnable(getModel(), getView(), getType());
					if (result != null) {
						getView().showTipNotification(result);
						
					} else {
						boolean isGroupNew = new MasterDataHelper().checkGroupNew(getModel().getDataEntity(),
								getType(), getView());
						if (isGroupNew) {
							setCusGroupStandard(getModel(), getView());
						}
					}
				}
			} catch (Throwable e1) {
				e = e1;
				throw e1;
			} finally {
				if (span != null) {
					if (e != null) {
						try {
							span.close();
						} catch (Throwable e2) {
							e.addSuppressed(e2);
						}
					} else {
						span.close();
					}
				}
			}
		} else if ("tabpageap_address".equals(key)) {
			try {
				AddressHelper.addressOperate(operationKey, this, getModel(), getView(),
						"bd_customer");
			} catch (KDBizException e) {
				getView().showErrorNotification(e.getMessage());
			}
		}
	}

	/**
	 * Saves the "entry_groupstandard" rows, and only on success reloads the standards for this
	 * record's pk and current use org and refreshes the page. setDataChanged(false) then clears
	 * the dirty flag left by that reload.
	 */
	private void setCusGroupStandard(IDataModel model, IFormView view) {
		boolean result = GroupStandardHelper.saveGroupStandard(model.getDataEntity(),
				model.getEntryEntity("entry_groupstandard"), getType(), view);
		if (result) {
			GroupStandardHelper.setGroupStandard(model.getDataEntity().getPkValue(),
					MasterDataHelper.getUseOrg(view).toString(), null, model, view, getType());

			GroupStandardHelper.setGrouptandard(model, view, getPageCache(), getType());
			view.showSuccessNotification(ResManager.loadKDString("分类标准保存成功。", "Customer2FormPlugin_16",
					"bd-master-formplugin", new Object[0]));
			model.setDataChanged(false);
		}
	}

	/**
	 * Clicking "addnumber" in an address row opens that row's "addid" address as a modal edit
	 * form. The close-callback key "customeraddress" identifies the form when it returns, and the
	 * custom params mark it as opened from a customer and pass the customer pk.
	 */
	public void hyperLinkClick(HyperLinkClickEvent event) {
		String fieldName = event.getFieldName();
		if ("addnumber".equals(fieldName)) {
			Object addressid = getModel().getValue("addid", event.getRowIndex());
			BillShowParameter formShowParameter = null;
			formShowParameter = FormShowParameterUtil.createFormShowParameter("bd_address", addressid,
					ResManager.loadKDString("地址", "CustomerAddressFormPlugin_1", "bd-master-formplugin",
							new Object[0]),
					ShowType.Modal, OperationStatus.EDIT);
			formShowParameter.setCloseCallBack(new CloseCallBack(this, "customeraddress"));
			formShowParameter.setCustomParam("isSupplier", Boolean.FALSE);
			formShowParameter.setCustomParam("isCustomer", Boolean.TRUE);
			formShowParameter.setCustomParam("customerid", getModel().getDataEntity().getPkValue().toString());
			getView().showForm(formShowParameter);
		}
	}

	/**
	 * Returns before applying any filter when the record has no pk.
	 */
	public void beforeF7Select(BeforeF7SelectEvent event) {
		super.beforeF7Select(event);
		String fieldKey = event.getProperty().getName();
		Object customerid = getModel().getDataEntity().getPkValue();
		if (customerid == null) {
			return;
		}
		// The salesperson picker is told not to show partners.
		if ("salerid".equals(fieldKey)) {
			FormShowParameter param = event.getFormShowParameter();
			param.setCustomParam("isShowPartner", Boolean.FALSE);
		} else if ("standardid".equals(fieldKey)) {
			GroupStandardHelper.addGroupStandardbeforeF7Select(getModel(), "bd_customer", event);
		} else if ("groupid".equals(fieldKey)) {
			this.groupStandardHelper.addGroupbeforeF7Select(getModel(), event, getType());
		} else if ("associatedaddress".equals(fieldKey)) {
			// The associated-address picker lists only this customer's addresses whose "invalid"
			// column equals "0"; the pk is compared as a string.
			QFilter qf1 = new QFilter("customerid", "=", String.valueOf(customerid));
			QFilter qf2 = new QFilter("invalid", "=", "0");
			List<QFilter> qfs = new ArrayList<QFilter>();
			qfs.add(qf1);
			qfs.add(qf2);
			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			showParameter.getListFilterParameter().setQFilters(qfs);
		}
	}

	/**
	 * For each source row, every linkman carrying an "associatedaddress" map has its address
	 * number turned into an address id. The address is found directly by the row's "id" when
	 * present. Otherwise the customer is located by "number" plus the "createorg" number. Any
	 * failed lookup adds a cancel message for that row and linkman index and moves on to the next
	 * linkman. Example: id absent, number "C001", createorg {number: "O1"}. The org "O1" is found,
	 * then customer C001 under it, then the address with the given number, and the address pk is
	 * written into the map as "id".
	 */
	public void initImportData(InitImportDataEventArgs e) {
		super.initImportData(e);
		List<Map<String, Object>> datas = e.getSourceDataList();
		for (int row = 0; row < datas.size(); row++) {
			List linkmans = (List) ((Map) datas.get(row)).get("entry_linkman");
			// String.valueOf turns a missing key into the text "null", which is why both "null"
			// and empty are tested below.
			String id = String.valueOf(datas.get(row).get("id"));
			String number = String.valueOf(datas.get(row).get("number"));
			Map<String, Object> creatOrg = (Map) ((Map) datas.get(row)).get("createorg");
			if ((linkmans != null) && (linkmans.size() > 0)) {
				for (int i = 0; i < linkmans.size(); i++) {
					Map<String, Long> associatedaddress = (Map<String, Long>) ((Map) linkmans.get(i))
							.get("associatedaddress");
					if (associatedaddress != null) {
						// Without a customer id, the customer has to be found by its number and
						// creating org, so both are required.
						if (("null".equals(id)) || (StringUtils.isEmpty(id))) {
							if (("null".equals(number)) || (StringUtils.isEmpty(number)) || (creatOrg == null)
									|| (creatOrg.size() <= 0)) {
								e.addCancelMessage(row, i, 0,
										ResManager.loadKDString("请录入客户内码或者录入客户编码和客户创建组织。",
												"CustomerFormPlugin_1", "bd-master-formplugin",
												new Object[0]));
								continue;
							}

							String orgnumber = String.valueOf(creatOrg.get("number"));
							if (("null".equals(orgnumber)) || (StringUtils.isEmpty(orgnumber))) {
								e.addCancelMessage(row, i, 0,
										ResManager.loadKDString("请录入客户创建组织编码。", "CustomerFormPlugin_2",
												"bd-master-formplugin", new Object[0]));
								continue;
							}

							// The org is looked up by its number first because the customer query
							// filters on the org's pk.
							DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
									new QFilter[] { new QFilter("number", "=", orgnumber) });
							if (org == null) {
								e.addCancelMessage(row, i, 0,
										ResManager.loadKDString("客户创建组织不存在。", "CustomerFormPlugin_3",
												"bd-master-formplugin", new Object[0]));
								continue;
							}

							DynamicObject customer = BusinessDataServiceHelper.loadSingleFromCache("bd_customer",
									new QFilter[] { new QFilter("number", "=", number),new QFilter("createorg","=",org.getPkValue()) });
							if (customer == null) {
								e.addCancelMessage(row, i, 0, 
										ResManager.loadKDString("客户数据不存在。", "CustomerFormPlugin_4",
												"bd-master-formplugin", new Object[0]));
								continue;
							}
							// The address must belong to the resolved customer and match the
							// imported address number.
							DynamicObject address = BusinessDataServiceHelper.loadSingleFromCache("bd_address",
									new QFilter[] {
											new QFilter("customerid", "=", customer.getPkValue().toString()),
											new QFilter("number", "=", associatedaddress.get("number")) });
							if (address == null) {
								e.addCancelMessage(row, i, 0,
										ResManager.loadKDString("输入的关联地址信息不存在。", "CustomerFormPlugin_0",
												"bd-master-formplugin", new Object[0]));
								continue;
							}

							// The pk is parsed through its string form so that the map holds a
							// Long.
							associatedaddress.put("id",
									Long.valueOf(Long.parseLong(address.getPkValue().toString())));
							((Map) linkmans.get(i)).put("associatedaddress", associatedaddress);
							continue;
						}

						// When an id was given, the address is matched against that customer id
						// directly.
						DynamicObject address = BusinessDataServiceHelper.loadSingleFromCache("bd_address",
								new QFilter[] { new QFilter("customerid", "=", id),
										new QFilter("number", "=", associatedaddress.get("number")) });
						if (address == null) {
							e.addCancelMessage(row, i, 0, ResManager.loadKDString("输入的关联地址信息不存在。",
									"CustomerFormPlugin_0", "bd-master-formplugin", new Object[0]));
							continue;
						}

						associatedaddress.put("id", Long.valueOf(Long.parseLong(address.getPkValue().toString())));
						((Map) linkmans.get(i)).put("associatedaddress", associatedaddress);
					}
				}
			}
		}
	}

	/**
	 * The business and invoice tabs refresh the three related-customer fields when selected; the
	 * linkman tab reapplies the deleted-row filter.
	 */
	public void tabSelected(TabSelectEvent event) {
		super.tabSelected(event);
		String tabKey = event.getTabKey();
		if (("tabpageap_biz".equals(tabKey)) || ("tabpageap_inv".equals(tabKey))) {
			getView().updateView("invoicecustomerid");
			getView().updateView("paymentcustomerid");
			getView().updateView("delivercustomerid");
		} else if ("tabpageap_linkman".equals(tabKey)) {
			addEntryGridFilter("entry_linkman", "deleteidentity");
		}
	}

	/**
	 * Only the first entry of the change set is read for each property.
	 */
	public void propertyChanged(PropertyChangedArgs event) {
		super.propertyChanged(event);
		ChangeData[] changeSet = event.getChangeSet();
		IDataEntityProperty property = event.getProperty();
		IDataModel model = getModel();
		IFormView view = getView();
		String propertyName = property.getName();
		if ("name".equals(propertyName)) {
			Object oldNameValue = changeSet[0].getOldValue();
			try {
				// Fill-data failures on a name change are logged and swallowed, so editing the
				// name still completes.
				FillDataHelper.input(view, model, propertyName, oldNameValue);
			} catch (Exception e) {
				log.error("加载客户数据异常", e);
			}
		} else if ("type".equals(propertyName)) {
			typeChange(changeSet);

		} else if ("deleteidentity".equals(propertyName)) {
			// The linkman filter is reapplied only when the flag becomes true.
			Boolean newValue = (Boolean) changeSet[0].getNewValue();
			if (newValue) {
				addEntryGridFilter("entry_linkman", "deleteidentity");
			}
		} else if ("chkisinternalcompany".equals(propertyName)) {
			// Unchecking clears "internal_company" before disabling it, so no stale company stays
			// on the record.
			Boolean newValue = (Boolean) changeSet[0].getNewValue();
			if (newValue) {
				getView().setEnable(Boolean.TRUE, new String[] { "internal_company" });
			} else {
				getModel().setValue("internal_company", null);
				getView().setEnable(Boolean.FALSE, new String[] { "internal_company" });
			}
		}
	}

	/**
	 * A record with a non-zero pk locks both internal-company controls. A new record keeps the
	 * checkbox editable but disables the company field until the checkbox is ticked.
	 */
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		DynamicObject dataEntity = getModel().getDataEntity();
		Long pkValue = (Long) dataEntity.getPkValue();
		boolean chkisinternalcompany = dataEntity.getBoolean("chkisinternalcompany");
		if (pkValue != 0L) {
			getView().setEnable(Boolean.FALSE, new String[] { "internal_company" });
			getView().setEnable(Boolean.FALSE, new String[] { "chkisinternalcompany" });
		} else if (!chkisinternalcompany) {
			getView().setEnable(Boolean.FALSE, new String[] { "internal_company" });
		}
		FillDataHelper.checkIsvData(getView(), getModel());
	}

	public void afterDoOperation(
			AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operation = afterDoOperationEventArgs.getOperateKey();
		// Both controls are locked only when the operation succeeded, while the cache flag is
		// removed whether or not it did.
		if (("save".equals(operation)) || ("submit".equals(operation))) {
			OperationResult result = afterDoOperationEventArgs.getOperationResult();
			if (result.isSuccess()) {
				getView().setEnable(Boolean.FALSE, new String[] { "chkisinternalcompany" });
				getView().setEnable(Boolean.FALSE, new String[] { "internal_company" });
			}
			getView().getPageCache().remove("internal_company");
		} else if ("changeinternal_company".equals(operation)) {
			String typeValue = String.valueOf(getModel().getValue("type"));
			if (!PartnerType.PERSON.getValue().equals(typeValue)) {
				getModel().setValue("chkisinternalcompany", Boolean.TRUE);
				getView().setEnable(Boolean.TRUE, new String[] { "chkisinternalcompany" });
				getView().setEnable(Boolean.TRUE, new String[] { "internal_company" });
			}
			getPageCache().put("internal_company", "true");
		} else if ("deleteentry_linkman".equals(operation)) {
			EntryGrid entryGrid = (EntryGrid) getView().getControl("entry_linkman");
			int[] rows = entryGrid.getSelectRows();
			if ((rows != null) && (rows.length > 0)) {
				DynamicObject customer = getModel().getDataEntity();
				Long id = customer.getLong("id");
				// An id of 0 marks a record that has never been saved, so its rows are simply
				// removed.
				if (id != 0L) {
					boolean exists = QueryServiceHelper.exists("bd_customer",
							new QFilter[] { new QFilter("id", "=", id) });
					if (exists) {
						for (int rowIndex : rows) {
							getModel().setValue("deleteidentity", Boolean.TRUE, rowIndex);
							getModel().setValue("invalid", Boolean.TRUE, rowIndex);
							getModel().setValue("isdefault_linkman", Boolean.FALSE, rowIndex);
						}
					} else {
						for (int rowIndex : MasterDataHelper.sort(rows)) {
							getModel().deleteEntryRow("entry_linkman", rowIndex);
						}
					}
				} else {
					for (int rowIndex : MasterDataHelper.sort(rows)) {
						getModel().deleteEntryRow("entry_linkman", rowIndex);
					}
				}
			}
		} else if ("unaudit".equals(operation)) {
			addEntryGridFilter("entry_linkman", "deleteidentity");
		}
	}

	/**
	 * Switching to a person clears and disables both internal-company controls. Switching away
	 * from a person re-enables only the checkbox, and the company field waits until the checkbox
	 * is ticked in propertyChanged.
	 */
	private void typeChange(ChangeData[] changeSet) {
		String oldTypeValue = String.valueOf(changeSet[0].getOldValue());
		String newTypeValue = String.valueOf(changeSet[0].getNewValue());
		if (PartnerType.PERSON.getValue().equals(newTypeValue)) {
			getView().setEnable(Boolean.FALSE, new String[] { "chkisinternalcompany" });
			getView().setEnable(Boolean.FALSE, new String[] { "internal_company" });
			getModel().setValue("chkisinternalcompany", Boolean.FALSE);
			getModel().setValue("internal_company", null);
		}
		if (PartnerType.PERSON.getValue().equals(oldTypeValue)) {
			getView().setEnable(Boolean.TRUE, new String[] { "chkisinternalcompany" });
		}
	}
}
