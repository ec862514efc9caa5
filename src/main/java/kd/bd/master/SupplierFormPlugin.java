/*
 * Form plugin for supplier master data that controls which fields can be edited, filters reference
 * pickers and resolves addresses on import. initialize, afterBindData, propertyChanged and
 * afterDoOperation each enable or lock fields, mainly the internal-company pair
 * chkisinternalcompany and internal_company. The plugin registers itself as the before-selection
 * listener for several picker fields, so beforeF7Select receives their events and applies a filter
 * for each field. Import rows are resolved in initImportData by turning address numbers into ids,
 * and failed rows get cancel messages. The page cache key "internal_company" is set by the
 * changeinternal_company operation and removed after save or submit.
 */
package kd.bd.master;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bd.master.enums.PartnerType;
import kd.bd.master.enums.SupplierSourceEnum;
import kd.bd.master.helper.AddressHelper;
import kd.bd.master.helper.BankInfoDataInitHelper;
import kd.bd.master.helper.BizpartnerHelper;
import kd.bd.master.helper.FillDataHelper;
import kd.bd.master.helper.GroupStandardHelper;
import kd.bd.master.helper.MasterDataHelper;
import kd.bd.master.helper.MaterialServiceHelper;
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
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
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

import org.apache.commons.lang.StringUtils;

/**
 * Acts as its own BeforeF7SelectListener: registerListener adds this instance to each picker
 * field, so every one of those fields reaches beforeF7Select, which branches on the field key.
 */
public class SupplierFormPlugin extends MasterDataBaseFormPlugin implements BeforeF7SelectListener {
  
  /**
   * Instance helper used only for the groupid picker filter; every other GroupStandardHelper call
   * in this class is static.
   */
  private GroupStandardHelper groupStandardHelper = new GroupStandardHelper();
  
  /**
   * Receives errors from the name-driven data fill in propertyChanged, which are logged instead of
   * thrown.
   */
  private static final Log log = LogFactory.getLog(SupplierFormPlugin.class);
  
  @Override
  public String getType() {
    
    // Entity key handed to the helpers as the form type; the same key is also written out
    // literally in the address and import code.
    return "bd_supplier";
  }
  
  @Override
  public void initialize() {
    
    super.initialize();
    // deleteidentity is a row-level soft-delete flag that only code sets (see deleteentry_linkman
    // in afterDoOperation), so it starts hidden and read-only.
    getView().setVisible(Boolean.FALSE, new String[] {"deleteidentity"});
    getView().setEnable(Boolean.FALSE, new String[] {"deleteidentity"});
    
    // With partner handling off, bizpartner is shown but every control inside fieldsetpanelap2 is
    // disabled; with it on, the field is hidden and made optional so an empty hidden field is not
    // required.
    if (!BizpartnerHelper.isEnablepartner()) {
      this.getView().setVisible(Boolean.TRUE, new String[] {"bizpartner"});
      Container ctr = (Container) this.getControl("fieldsetpanelap2");
      // The container may be missing from the layout; the null check skips the loop in that case.
      if (ctr != null) {
        for(Control ct: ctr.getItems()) {
          this.getView().setEnable(Boolean.FALSE, new String[] {ct.getKey()});
        }
      }
    } else {
      this.getView().setVisible(Boolean.FALSE, new String[] {"bizpartner"});
      BasedataEdit bp = (BasedataEdit) this.getView().getControl("bizpartner");
      bp.setMustInput(false);
    }
  }
  
  @Override
  public void registerListener(EventObject e) {
    
    super.registerListener(e);
    // Each picker lookup is null-checked so the plugin still works on layouts that omit some of
    // these fields.
    BasedataEdit billaddressEdit = (BasedataEdit) this.getView().getControl("billaddress");
    if (billaddressEdit != null) {
      billaddressEdit.addBeforeF7SelectListener(this);
    }
    
    BasedataEdit associatedaddress = (BasedataEdit) this.getView().getControl("associatedaddress");
    if (associatedaddress != null) {
      associatedaddress.addBeforeF7SelectListener(this);
    }
    // purchaserid is a user picker (UserEdit), not a basedata picker, hence the different cast.
    UserEdit userEdit = (UserEdit) this.getControl("purchaserid");
    
    if (userEdit != null) {
      userEdit.addBeforeF7SelectListener(this);
    }
    BasedataEdit datas = (BasedataEdit) this.getControl("standardid");
    if (datas != null) {
      datas.addBeforeF7SelectListener(this);
    }
    
    BasedataEdit groupid = (BasedataEdit) this.getControl("groupid");
    if (groupid != null) {
      groupid.addBeforeF7SelectListener(this);
    }
    // Hyperlink clicks in the address entry grid are routed to hyperLinkClick below.
    EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entry_address");
    if (entryGrid != null) {
      entryGrid.addHyperClickListener(this);
    }
  }
  
  
  /**
   * 控件事件
   */
  @Override
  public void itemClick(ItemClickEvent evt) {

    super.itemClick(evt);
    String key = evt.getItemKey();
    String operationKey = evt.getOperationKey();
    // Saving classification standards runs a guard chain: the record must already exist, the group
    // must pass the enable check, and the group must be new or changed. Each failed guard shows a
    // tip and returns; the try-with-resources still closes the trace span on those early returns.
    if ("tabpageap".equals(key) && "btn_savestandard".equals(operationKey)) {
      try (TraceSpan span = Tracer.create("SupplierFormPlugin", "setSupGroupStandard");) {
        if (!MasterDataHelper.checkMasterDataExit(getModel(), getType())) {
          this.getView().showTipNotification(
              ResManager.loadKDString("请先保存供应商。", "Supplier2FormPlugin_15", "bd-master-formplugin"));
          return;
        }
        // A null result means the group check passed; any other value is the message to show.
        String result = MasterDataHelper.checkGroupEnable(getModel(), getView(), getType());
        if (result != null) {
          getView().showTipNotification(result);
          return;
        }
        boolean isGroupNew =
            new MasterDataHelper().checkGroupNew(getModel().getDataEntity(), getType(), getView());// 判断分组是否修改或新增
        if (isGroupNew) {
          setSupGroupStandard(this.getModel(), this.getView());
        }
      }
    }
    
    // Address toolbar operations are delegated to AddressHelper; a business exception is shown as
    // an error notification instead of propagating out of the click handler.
    if ("tabpageap_address".equals(key)) {
      try {
        AddressHelper.addressOperate(operationKey, this, getModel(), getView(), "bd_supplier");
      } catch (KDBizException e) {
        getView().showErrorNotification(e.getMessage());
      }
    }
  }
  
  /**
   * @param model 当前模型
   * @param view 当前视图
   */
  private void setSupGroupStandard(IDataModel model, IFormView view) {
    
    // Persists the classification-standard entry rows through the helper. Only on success does it
    // reload the standards for the current use organization, refresh the page-cache-backed display
    // and clear the model's changed flag, because the rows were stored by the helper and not by
    // the form's own save.
    boolean result = GroupStandardHelper.saveGroupStandard(model.getDataEntity(),
        model.getEntryEntity("entry_groupstandard"), getType(), view);
    if (result) {
      GroupStandardHelper.setGroupStandard(model.getDataEntity().getPkValue(),
          MasterDataHelper.getUseOrg(view).toString(), null, model, view, getType());
      GroupStandardHelper.setGrouptandard(model, view, this.getPageCache(), getType());
      view.showSuccessNotification(ResManager.loadKDString("分类标准保存成功。", "Supplier2FormPlugin_16",
          "bd-master-formplugin"));
      model.setDataChanged(false);
    }
  }  
  /**
   *配置银行账号类型
   */
  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
    // If the helper returns null or an empty list, the combo keeps the items it was designed with.
    List<ComboItem> items = BankInfoDataInitHelper.getBankAccountTypeComboList();
    ComboEdit operCombo = (ComboEdit) getControl("bankaccounttype");
    if (items != null && !items.isEmpty()) {
      operCombo.setComboItems(items);
    }
  }
  
  @Override
  public void beforeF7Select(BeforeF7SelectEvent event) {

    super.beforeF7Select(event);
    
    // The property name selects which filter branch runs below.
    String fieldKey = event.getProperty().getName();
    
    // A supplier without a primary key gets no filtering at all, so this return also skips the
    // purchaser, standard and group branches.
    Object supplierid = this.getModel().getDataEntity().getPkValue();
    if (supplierid == null) {
      return;
    }
    
    if ("billaddress".equals(fieldKey) || "associatedaddress".equals(fieldKey)) {
      
      // The address pickers list only this supplier's addresses whose invalid flag is "0"; the
      // cast assumes the picker opens a list form.
      QFilter qf1 = new QFilter("supplierid", "=", String.valueOf(supplierid));
      QFilter qf2 = new QFilter("invalid", "=", "0");
      
      List<QFilter> qfs = new ArrayList<QFilter>();
      qfs.add(qf1);
      qfs.add(qf2);
      
      ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
      showParameter.getListFilterParameter().setQFilters(qfs);
    } else if ("purchaserid".equals(fieldKey)) {
      FormShowParameter param = event.getFormShowParameter();
      // The purchaser picker gets isShowPartner set to false as a custom parameter for the user
      // list it opens.
      param.setCustomParam("isShowPartner", false);
    } else if ("standardid".equals(fieldKey)) {
      GroupStandardHelper.addGroupStandardbeforeF7Select(getModel(), getType(), event);
    } else if ("groupid".equals(fieldKey)) {
      groupStandardHelper.addGroupbeforeF7Select(getModel(), event, getType());
    }
  }

  public void hyperLinkClick(HyperLinkClickEvent event) {

    // Clicking the address number opens the bd_address form modally in edit mode for the row's
    // addid. The close callback key "supplieraddress" and the isSupplier/isCustomer/supplierid
    // parameters tell that form it was opened from a supplier.
    String fieldName = event.getFieldName();
    if ("addnumber".equals(fieldName)) {
      Object addressid = getModel().getValue("addid");
      BillShowParameter formShowParameter = null;
      formShowParameter = FormShowParameterUtil.createFormShowParameter("bd_address", addressid,
          ResManager.loadKDString("地址", "SupplierAddressFormPlugin_1", "bd-master-formplugin"),
          ShowType.Modal, OperationStatus.EDIT);
      formShowParameter.setCloseCallBack(new CloseCallBack(this, "supplieraddress"));
      formShowParameter.setCustomParam("isSupplier", true);
      formShowParameter.setCustomParam("isCustomer", false);
      // toString needs a non-null primary key, so this relies on the supplier already having an id
      // when an address row exists.
      formShowParameter.setCustomParam("supplierid",
          getModel().getDataEntity().getPkValue().toString());
      getView().showForm(formShowParameter);
    }
  }
  
  @Override
  /**
   * 初始化数据-处理关联地址，开票地址（单据体数据是按关联字段值精度的名称）
   */
  public void initImportData(InitImportDataEventArgs e) {

    // For each source row, the billing address number is turned into an address id, and then each
    // linkman's associated address is resolved the same way. The supplier is identified by its id
    // if one is given, otherwise by supplier number plus the creating organization's number. A
    // failed billing-address lookup adds a cancel message and continues the outer loop, so that
    // row's linkmans are not processed.
    super.initImportData(e);
    List<Map<String, Object>> datas = e.getSourceDataList();
    for (int row = 0; row < datas.size(); row++) {
      List<?> linkmans = (List<?>) datas.get(row).get("entry_linkman");
      Map<String, Long> fbilladdress = (Map<String, Long>) datas.get(row).get("billaddress");
      // String.valueOf turns a missing value into the text "null", which is why the checks below
      // compare against "null" as well as testing for empty.
      String id = String.valueOf(datas.get(row).get("id"));
      String number = String.valueOf(datas.get(row).get("number"));
      Map<String, Object> creatOrg = (Map<String, Object>) datas.get(row).get("createorg");
      if (fbilladdress != null) {
        // Example: id "123" with billaddress number "A01" looks up bd_address where supplierid =
        // "123" and number = "A01"; if nothing is found, row 0 gets the "billing address does not
        // exist" cancel message.
        if (!"null".equals(id) && !StringUtils.isEmpty(id)) {
          DynamicObject address = BusinessDataServiceHelper.loadSingleFromCache("bd_address",
              new QFilter[] {new QFilter("supplierid", "=", id),
                  new QFilter("number", "=", fbilladdress.get("number"))});
          if (address == null) {
            e.addCancelMessage(row, 0, 0, ResManager.loadKDString("输入的开票地址信息不存在。",
                "SupplierFormPlugin_5", "bd-master-formplugin"));
            continue;
          }
          // The id is written into the source map in place; putting the map back under billaddress
          // stores that same map.
          fbilladdress.put("id", Long.valueOf(address.getPkValue().toString()));
          datas.get(row).put("billaddress", fbilladdress);
        } else if ("null".equals(number) || StringUtils.isEmpty(number) || (creatOrg == null || creatOrg.size() <= 0)) {
          e.addCancelMessage(row, 0, 0, ResManager.loadKDString(
              "请录入供应商内码或者录入供应商编码和供应商创建组织。", "SupplierFormPlugin_1",
              "bd-master-formplugin"));
          continue;
        } else {
          String orgnumber = String.valueOf(creatOrg.get("number"));
          if ("null".equals(orgnumber) || StringUtils.isEmpty(orgnumber)) {
            e.addCancelMessage(row, 0, 0, ResManager.loadKDString("请录入供应商创建组织编码。",
                "SupplierFormPlugin_2", "bd-master-formplugin"));
            continue;
          }
          // The lookups run in order, each depending on the previous one: organization by number,
          // supplier by number plus that organization's pk, then address by the supplier's pk plus
          // the address number.
          DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
              new QFilter[] {new QFilter("number", "=", orgnumber)});
          if (org == null) {
            e.addCancelMessage(row, 0, 0, ResManager.loadKDString("供应商创建组织不存在。",
                "SupplierFormPlugin_3", "bd-master-formplugin"));
            continue;
          }
          DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier",
              new QFilter[] {new QFilter("number", "=", number),
                  new QFilter("createorg", "=", org.getPkValue())});
          if (supplier == null) {
            e.addCancelMessage(row, 0, 0, ResManager.loadKDString("供应商数据不存在。",
                "SupplierFormPlugin_4", "bd-master-formplugin"));
            continue;
          }
          DynamicObject address =
              BusinessDataServiceHelper.loadSingleFromCache("bd_address", new QFilter[] {
                  new QFilter("supplierid", "=", supplier.getPkValue().toString()),
                  new QFilter("number", "=", fbilladdress.get("number"))});
          if (address == null) {
            e.addCancelMessage(row, 0, 0, ResManager.loadKDString("输入的开票地址信息不存在。",
                "SupplierFormPlugin_5", "bd-master-formplugin"));
            continue;
          }
          fbilladdress.put("id", Long.valueOf(address.getPkValue().toString()));
          datas.get(row).put("billaddress", fbilladdress);
        }
      }
      // Each linkman is resolved independently. A failure adds a cancel message using linkman
      // index i and moves on to the next linkman, not the next row. Organization and supplier are
      // looked up again for every linkman with an address.
      if (linkmans != null && linkmans.size() > 0) {
        for (int i = 0; i < linkmans.size(); i++) {
          @SuppressWarnings("unchecked")
          Map<String, Object> lk = (Map<String, Object>) linkmans.get(i);
          @SuppressWarnings("unchecked")
          Map<String, Long> associatedaddress = (Map<String, Long>) lk.get("associatedaddress");
          if (associatedaddress != null) {
            // Same id-first rule as the billing address; the resolved id is written back into the
            // linkman's associatedaddress map.
            if (!"null".equals(id) && !StringUtils.isEmpty(id)) {
              DynamicObject address = BusinessDataServiceHelper.loadSingleFromCache("bd_address",
                  new QFilter[] {new QFilter("supplierid", "=", id),
                      new QFilter("number", "=", associatedaddress.get("number"))});
              if (address == null) {
                e.addCancelMessage(row, i, 0, ResManager.loadKDString("输入的关联地址信息不存在。",
                    "SupplierFormPlugin_0", "bd-master-formplugin"));
                continue;
              } else {
                associatedaddress.put("id", Long.valueOf(address.getPkValue().toString()));
                ((Map<String, Object>) linkmans.get(i)).put("associatedaddress", associatedaddress);
              }
            } else if (!"null".equals(number) && !StringUtils.isEmpty(number) && (creatOrg != null && creatOrg.size() > 0)) {
              // This branch runs only when there is no id but there is a number and a non-empty
              // createorg map, which is the opposite of the cancel condition used for the billing
              // address.
              String orgnumber = String.valueOf(creatOrg.get("number"));
              if ("null".equals(orgnumber) || StringUtils.isEmpty(orgnumber)) {
                e.addCancelMessage(row, i, 0, ResManager.loadKDString("请录入供应商创建组织编码。",
                    "SupplierFormPlugin_2", "bd-master-formplugin"));
                continue;
              }
              DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
                  new QFilter[] {new QFilter("number", "=", orgnumber)});
              if (org == null) {
                e.addCancelMessage(row, i, 0, ResManager.loadKDString("供应商创建组织不存在。",
                    "SupplierFormPlugin_3", "bd-master-formplugin"));
                continue;
              } else {
                DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier",
                    new QFilter[] {new QFilter("number", "=", number),
                        new QFilter("createorg", "=", org.getPkValue())});
                if (supplier == null) {
                  e.addCancelMessage(row, i, 0, ResManager.loadKDString("供应商数据不存在。",
                      "SupplierFormPlugin_4", "bd-master-formplugin"));
                  continue;
                }
                DynamicObject address =
                    BusinessDataServiceHelper.loadSingleFromCache("bd_address", new QFilter[] {
                        new QFilter("supplierid", "=", supplier.getPkValue().toString()),
                        new QFilter("number", "=", associatedaddress.get("number"))});
                if (address == null) {
                  e.addCancelMessage(row, i, 0, ResManager.loadKDString("输入的关联地址信息不存在。",
                      "SupplierFormPlugin_0", "bd-master-formplugin"));
                  continue;
                } else {
                  associatedaddress.put("id", Long.valueOf(address.getPkValue().toString()));
                  ((Map<String, Object>) linkmans.get(i)).put("associatedaddress",
                      associatedaddress);
                }
              }
            } else {
              // Neither an id nor a number plus creating organization was supplied for a linkman
              // that has an associated address.
              e.addCancelMessage(row, i, 0, ResManager.loadKDString(
                  "请录入供应商内码或者录入供应商编码和供应商创建组织。", "SupplierFormPlugin_1",
                  "bd-master-formplugin"));
              continue;
            }
          }
        }
      }
    }
  }
  
  @Override
  public void tabSelected(TabSelectEvent event) {

    super.tabSelected(event);
    String tabKey = event.getTabKey();
    
    // Entering the business or invoice tab redraws the invoicing, receiving and delivering
    // supplier fields; the linkman tab reapplies the entry filter keyed on deleteidentity.
    if ("tabpageap_biz".equals(tabKey) || "tabpageap_inv".equals(tabKey)) {
      getView().updateView("invoicesupplierid");
      getView().updateView("receivingsupplierid");
      getView().updateView("deliversupplierid");
    } else if ("tabpageap_linkman".equals(tabKey)) {
      // 分录过滤联系人
      addEntryGridFilter("entry_linkman", "deleteidentity");
    }
  }
  
  @Override
  public void afterBindData(EventObject e) {

    super.afterBindData(e);
    
    DynamicObject dataEntity = this.getModel().getDataEntity();
    // The cast assumes a Long primary key; a value of 0 marks a record that has not been saved.
    Long pkValue = (Long) dataEntity.getPkValue();
    boolean chkisinternalcompany = dataEntity.getBoolean("chkisinternalcompany");
    // A saved supplier locks issuppcolla and both internal-company fields, then applies the
    // source-based locks. A new supplier locks internal_company only while the checkbox is
    // unticked.
    if (!pkValue.equals(0L)) {
      this.getView().setEnable(Boolean.FALSE, new String[] {"issuppcolla"});
      this.getView().setEnable(Boolean.FALSE, new String[] {"chkisinternalcompany"});
      this.getView().setEnable(Boolean.FALSE, new String[] {"internal_company"});
      //原供应商按原主数据是否启用的逻辑进行字段的是否可编辑设置
      Long masterId = dataEntity.getLong("masterid");
      enableChangeBySourceFiled(pkValue,masterId);
    } else if(!chkisinternalcompany) {
      this.getView().setEnable(Boolean.FALSE, new String[] {"internal_company"});
    }
    // Runs for both new and saved records after the locking above.
    FillDataHelper.checkIsvData(getView(), getModel());
  }
  
  @Override
  public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

    super.afterDoOperation(afterDoOperationEventArgs);
    

    String operation = afterDoOperationEventArgs.getOperateKey();

    // Save and submit always lock issuppcolla, but lock the internal-company fields only if the
    // operation succeeded. The page-cache flag is removed in either case.
    if ("save".equals(operation) || "submit".equals(operation)) {
      this.getView().setEnable(false, new String[]{"issuppcolla"});
      OperationResult result = afterDoOperationEventArgs.getOperationResult();
      if (result.isSuccess()) {
        // 保存成功后锁定内部单位字段
        this.getView().setEnable(Boolean.FALSE, new String[] {"chkisinternalcompany"});
        this.getView().setEnable(Boolean.FALSE, new String[] {"internal_company"});
      }
      this.getView().getPageCache().remove("internal_company");
    } else if ("changeinternal_company".equals(operation) ) {
      // 如果供应商为人员则不修改chkisinternalcompany值
      String typeValue = String.valueOf(this.getModel().getValue("type"));
      if (!PartnerType.PERSON.getValue().equals(typeValue)) {
        this.getModel().setValue("chkisinternalcompany", true);
        // 字段解锁
        this.getView().setEnable(Boolean.TRUE, new String[] {"chkisinternalcompany"});
        this.getView().setEnable(Boolean.TRUE, new String[] {"internal_company"});
      }
      this.getPageCache().put("internal_company", "true");
    } else if ("deleteentry_linkman".equals(operation)) {
      // 表格控件处理
      EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entry_linkman");
      // Linkman deletion depends on whether the supplier is stored. A stored supplier has its
      // selected rows soft-deleted, marked invalid and un-defaulted. An unsaved one has them
      // physically removed.
      int[] rows = entryGrid.getSelectRows();
      if (rows != null && rows.length > 0) {
        DynamicObject supplier = this.getModel().getDataEntity();
        Long id = supplier.getLong("id");
        // A non-zero id alone does not decide the case; the existence query against bd_supplier
        // does.
        if (id != 0) {
          boolean exists = QueryServiceHelper.exists("bd_supplier", new QFilter[]{new QFilter("id", "=", id)});
          if (exists){
            //供应商已存在于库中：选中行标记为删除、失效，并取消缺省
            for (int rowIndex : rows) {
              this.getModel().setValue("deleteidentity", true, rowIndex);
              this.getModel().setValue("invalid",true,rowIndex);
              this.getModel().setValue("isdefault_linkman",false,rowIndex);
            }
          }else {
            // Rows are removed in the order MasterDataHelper.sort returns them; each deletion
            // shifts the indices of later rows, so that order matters.
            for (int rowIndex : MasterDataHelper.sort(rows)) {
              this.getModel().deleteEntryRow("entry_linkman", rowIndex);
            }
          }
        }else {
          for (int rowIndex : MasterDataHelper.sort(rows)) {
            // 删除行
            this.getModel().deleteEntryRow("entry_linkman", rowIndex);
          }
        }
      }
    }else if ("unaudit".equals(operation)){
      //分录过滤联系人
      addEntryGridFilter("entry_linkman", "deleteidentity");
    }
  }
  
  /**
   * 界面字段处理
   */
  @Override
  public void propertyChanged(PropertyChangedArgs args) {
    super.propertyChanged(args);
    
    ChangeData[] changeSet = args.getChangeSet();
    // 获取变化属性
    IDataEntityProperty property = args.getProperty();
    IDataModel model = this.getModel();
    IFormView view = this.getView();
    String propertyName = property.getName();
    
    // A name change passes the previous name to FillDataHelper.input; any exception is logged and
    // swallowed so the edit itself is not blocked.
    if ("name".equals(propertyName)) {
      Object oldNameValue = changeSet[0].getOldValue();
      try {
        // 当名称更改调用数据填充方法
        FillDataHelper.input(view, model, propertyName, oldNameValue);
      }catch(Exception e) {
        log.error("加载供应商数据异常", e);
      }
    }else if("type".equals(propertyName)) {
      typeChange(changeSet);
    }else if("deleteidentity".equals(propertyName)) {
      // Only a change to true reapplies the linkman filter; clearing the flag does not.
      Boolean newValue = (Boolean)changeSet[0].getNewValue();
      if(newValue) {
        //分录过滤联系人
        addEntryGridFilter("entry_linkman", "deleteidentity");
      }
    } else if ("chkisinternalcompany".equals(propertyName)) {
      // Ticking the checkbox unlocks internal_company; unticking clears its value first and then
      // locks it, so no internal company stays stored behind a disabled field.
      Boolean newValue = (Boolean) changeSet[0].getNewValue();
     // 如果该标志为true，则可以修改内部往来组织
      if (newValue) {
        // 字段解锁
        this.getView().setEnable(true, new String[] {"internal_company"});
      } else {
        // 勾选框为false，使可编辑字段清空
        this.getModel().setValue("internal_company",null);
        this.getView().setEnable(false, new String[] {"internal_company"});
      }
    }
    
  }
  
  /**
   * Both checks run, so one change can trigger both. Example: switching from company to person
   * unticks and clears the internal-company fields and locks them. Switching from person to
   * company unlocks only the checkbox, leaving internal_company locked until the checkbox is
   * ticked, and clears employee.
   */
  private void typeChange(ChangeData[] changeSet) {
    String oldTypeValue = String.valueOf(changeSet[0].getOldValue());
    String newTypeValue = String.valueOf(changeSet[0].getNewValue());
    
    if(PartnerType.PERSON.getValue().equals(newTypeValue)) {
      this.getView().setEnable(Boolean.FALSE, new String[] {"chkisinternalcompany"});
      this.getView().setEnable(Boolean.FALSE, new String[] {"internal_company"});
      this.getModel().setValue("chkisinternalcompany",false);
      this.getModel().setValue("internal_company", null);
    }
    
    if(PartnerType.PERSON.getValue().equals(oldTypeValue)) {
      this.getView().setEnable(Boolean.TRUE, new String[] {"chkisinternalcompany"});
      this.getModel().setValue("employee", null);
    }
  }
  /**
   *
   * 根据是否启用原主数据来设置该单据在修改状态下可以编辑的字段
   *
   *
   */
  private void enableChangeBySourceFiled(Long pkValue, Long masterId) {
    // No extra locking for a blank source or for the MASTER_SLFE_ADD source, nor when the
    // bd_supplier form parameters lack an enablesource entry.
    String source = (String) this.getModel().getValue("source");
    if (StringUtils.isBlank(source) || (SupplierSourceEnum.MASTER_SLFE_ADD.getValue().equals(source))) {
      return;
    }
    Map<String, Object> confMap = MaterialServiceHelper.getBillParameterWithForm("bd_supplier");
    if (!confMap.containsKey("enablesource")) {
      return;
    }
    Boolean enableSourceFlg = ((Boolean) confMap.get("enablesource"));
    // With enablesource on, a supplier that is its own master (pk 100, masterid 100) locks type,
    // invoicecategory, settlement type, payment condition and the base, bank and linkman tabs. Any
    // other supplier (pk 101, masterid 100) locks only type and the base tab.
    if (enableSourceFlg) {
      //主数据本身  禁止修改的字段
      //供应商属性禁止
      if (pkValue.equals(masterId)) {
      this.getView().setEnable(Boolean.FALSE, new String[]{"type"});
      //发票分类
      this.getView().setEnable(Boolean.FALSE, new String[]{"invoicecategory"});
      
      //收付款条件、付款方式
      this.getView().setEnable(Boolean.FALSE, new String[]{"settlementtypeid"});
      this.getView().setEnable(Boolean.FALSE, new String[]{"paycond"});
      //基本信息整个页签
      this.getView().setEnable(Boolean.FALSE, new String[]{"tabpageap_base"});
      //银行信息
      this.getView().setEnable(Boolean.FALSE, new String[]{"tabpageap_bank"});
      //联系人
      this.getView().setEnable(Boolean.FALSE, new String[]{"tabpageap_linkman"});
        } else {
        //非主数据  禁止修改的字段
        //供应商属性禁止
        this.getView().setEnable(Boolean.FALSE, new String[]{"type"});
        //基本信息整个页签
        this.getView().setEnable(Boolean.FALSE, new String[]{"tabpageap_base"});
      }
    }
  }
}
