/*
 * Shows and manages customer sites (bd_customersite) in an "entry_site" grid on a customer form,
 * for the org that the parent page caches under "createOrg". querySiteData reads the stored sites,
 * and the grid is rebuilt from it before binding, when the site tab is selected, when save is
 * clicked and after a site form closes. Toolbar items on the site tab open a new site form once
 * checkEnable finds the saved customer, open the site list filtered to this customer, or assign
 * the selected sites to other orgs. Assignment runs allotSiteStatus, then the "sitecheck" confirm,
 * then getShowOrgView's org picker, then closedCallBack and getOrgData, which clones and saves the
 * sites. The callback ids "sitecheck", "customersite" and "assign_closeCallBack" link these steps.
 */
package kd.bd.master;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.master.util.FormShowParameterUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Listens for hyperlink clicks on the site grid and for tab selection, besides the item clicks
 * inherited from the form plugin base class.
 */
@Deprecated
public class CustomerSiteFormPlugin
  extends AbstractFormPlugin
  implements HyperLinkClickListener, TabSelectListener
{
  /**
   * Control and field keys of the form. The methods below mostly repeat these strings as literals,
   * so renaming a key means changing both the constant and each literal.
   */
  private static final String TABAP = "tabap";
  private static final String TBMAIN = "tbmain";
  private static final String BAR_SAVE = "bar_save";
  private static final String ENTRY_SITE = "entry_site";
  private static final String TABPAGEAP_SITE = "tabpageap_site";
  private static final String INDEX_CUSTOMER = "bd_customer";
  private static final String BD_CUSTOMERSITE = "bd_customersite";
  private static final String CUSTOMER_SITE = "customersite";
  private static final String ADDRESS_ADD = "address_add";
  private static final String ADDRESS_ALLOT = "address_allot";
  private static final String ADDRESS_MANGER = "address_manger";
  private static final String PRO_NUMBER = "number";
  private static final String PRO_CREATEORG = "createorg";
  private static final String PRO_USEORG = "useorg";
  private static final String PRO_SITENUMBER = "sitenumber";
  private static final String PRO_SITENAME = "sitename";
  private static final String PRO_SITEADDRESS = "siteaddress";
  private static final String PRO_SITEBIZFUNCTION = "sitebizfunction";
  private static final String PRO_SITESTATUS = "sitestatus";
  private static final String PRO_SITEID = "siteid";
  private static final String PRO_SITECREATEORG = "sitecreateorg";
  
  /**
   * Item clicks come from both the tab container and the main toolbar. Tab selection is only
   * watched on "tabap", and hyperlinks only on the site grid.
   */
  public void registerListener(EventObject e)
  {
    super.registerListener(e);
    addItemClickListeners(TABAP);
    addItemClickListeners(TBMAIN);
    addTabSelectListener(this, TABAP);
    ((EntryGrid)getControl(ENTRY_SITE)).addHyperClickListener(this);
  }
  
  /**
   * Each key is looked up as a Tab, and keys whose control is not found are skipped without error.
   */
  private void addTabSelectListener(TabSelectListener form, String... tabName)
  {
    Tab tab = null;
    for (int i = 0; i < tabName.length; i++)
    {
      tab = (Tab)getControl(tabName[i]);
      if (tab != null) {
        tab.addTabSelectListener(form);
      }
    }
  }
  
  /**
   * Site operations are chosen by item key plus operation key. The save item rebuilds the grid
   * instead.
   */
  public void itemClick(ItemClickEvent evt)
  {
    super.itemClick(evt);
    String key = evt.getItemKey();
    
    String operationKey = evt.getOperationKey();
    if ("tabpageap_site".equals(key)) {
      switch (operationKey)
      {
      case "address_add": 
        // Each checkEnable call reloads the customer. The first call decides, and the next two
        // supply the id and the Base64-serialized customer for the new site form.
        if ((Boolean) checkEnable().get("result")) {
          addSiteData(checkEnable().get("customerid"), checkEnable().get("customer"));
        }
        break;
      case "address_allot": 
        allotSiteStatus();
        break;
      case "address_manger": 
        mangerAddress();
      }
    }
    // On save the grid is cleared and refilled from the stored sites. When querySiteData returns
    // null or empty, the grid stays empty.
    if ("bar_save".equals(key))
    {
      getModel().deleteEntryData("entry_site");
      List<Map<String, Object>> sites = querySiteData();
      if ((sites != null) && (sites.size() > 0))
      {
        int size = 0;
        size = sites.size();
        // All rows are created first, and then each column is filled by row index 0 to size-1, in
        // the order of the query.
        getModel().batchCreateNewEntryRow("entry_site", size);
        for (int i = 0; i < sites.size(); i++)
        {
          getModel().setValue("sitenumber", ((Map)sites.get(i)).get("number"), i);
          getModel().setValue("sitename", ((Map)sites.get(i)).get("name"), i);
          getModel().setValue("siteaddress", ((Map)sites.get(i)).get("address"), i);
          getModel().setValue("sitebizfunction", ((Map)sites.get(i)).get("bizfunction"), i);
          getModel().setValue("sitestatus", ((Map)sites.get(i)).get("enable"), i);
          getModel().setValue("siteid", ((Map)sites.get(i)).get("id"), i);
          getModel().setValue("sitecreateorg", ((Map)sites.get(i)).get("createorg"), i);
        }
        // The refilled rows are loaded data, not user edits, so the dirty flag is reset.
        getModel().setDataChanged(false);
      }
    }
  }
  
  /**
   * Opens the site list in a new main tab. The filter (create org = this customer's use org,
   * cusmasterid = masterid as text) is only applied when a use org is set; otherwise the list
   * opens with the helper's default filters.
   */
  private void mangerAddress()
  {
    ListShowParameter lsp = FormShowParameterUtil.getListShowParameter("bd_customersite", "bos_list", ShowType.MainNewTabPage, "_toolbar_");
    List<QFilter> qfs = new ArrayList<>();
    
    DynamicObject userorg = (DynamicObject)getModel().getValue("useorg");
    Object masterid = getModel().getValue("masterid");
    if (userorg != null)
    {
      QFilter qf1 = new QFilter("createorg", "=", userorg.getPkValue());
      // String.valueOf turns a null masterid into the text "null", so the filter then matches no
      // real master id.
      QFilter qf2 = new QFilter("cusmasterid", "=", String.valueOf(masterid));
      qfs.add(qf1);
      qfs.add(qf2);
      lsp.getListFilterParameter().setQFilters(qfs);
    }
    getView().showForm(lsp);
  }
  
  /**
   * Starts assigning the selected grid rows to other orgs. It asks for confirmation when any
   * selected site was created by an org other than the cached "createOrg", and otherwise opens the
   * org picker at once.
   */
  private void allotSiteStatus()
  {
    EntryGrid grid = (EntryGrid)getView().getControl("entry_site");
    int[] selectedRows = grid.getEntryState().getSelectedRows();
    if ((selectedRows != null) && (selectedRows.length > 0))
    {
      List<Long> pkList = new ArrayList<>(selectedRows.length);
      for (int row : selectedRows)
      {
        DynamicObject site = getModel().getEntryRowEntity("entry_site", row);
        // siteid is kept in the grid as text, so it is parsed back to a Long. An empty value would
        // throw NumberFormatException.
        pkList.add(Long.valueOf(site.getString("siteid")));
      }
      DynamicObjectCollection customersites = QueryServiceHelper.query("bd_customersite", "id,createorg,useorg", new QFilter[] { new QFilter("id", "in", pkList) });
      IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
      
      String createOrg = null;
      // When a parent view exists but has no cached "createOrg", the method returns without any
      // message. When there is no parent view, createOrg stays null, so every loaded site counts
      // as differing and the confirm is shown.
      if (parentView != null)
      {
        IPageCache pageCache = parentView.getService(IPageCache.class);
        createOrg = pageCache.get("createOrg");
        if (createOrg == null) {
          return;
        }
      }
      if ((customersites != null) && (customersites.size() > 0))
      {
        boolean flag = false;
        // Only the first mismatching site shows the "sitecheck" confirm, and break keeps it to one
        // dialog. The user's answer is handled in confirmCallBack.
        for (DynamicObject site : customersites) {
          if (!site.getString("createorg").equals(createOrg))
          {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("sitecheck", this);
            String confirmTip = ResManager.loadKDString("选中的地点数据中存在分配给当前组织的地点数据，请确定是否继续，确定已分配地址将不会再被分配。", "CustomerSiteFormPlugin_13", "bd-master-formplugin", new Object[0]);
            
            getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
            flag = true;
            break;
          }
        }
        if (!flag) {
          // The picker is opened with the model's createorg, not the cached page value. It assumes
          // createorg is set.
          getShowOrgView(((DynamicObject)getModel().getValue("createorg")).getPkValue().toString());
        }
      }
    }
    else
    {
      getView().showErrorNotification(ResManager.loadKDString("请选择数据。", "CustomerSiteFormPlugin_8", "bd-master-formplugin", new Object[0]));
    }
  }
  
  /**
   * Opens the org list for choosing target orgs. It lists the orgs of the customer control view,
   * optionally narrowed by the control strategy, always without createOrg itself, and routes the
   * choice to getOrgData through "assign_closeCallBack".
   */
  public void getShowOrgView(String createOrg)
  {
    DynamicObject view = BaseDataServiceHelper.getCtrlview("bd_customer");
    // Used as the view id when no control view is found for bd_customer.
    Long viewId = 3L;
    if (view != null) {
      viewId = view.getLong("id");
    }
    // The strategy is looked up by this form's entity name and the given create org.
    String bdctrlstrtgy = BaseDataServiceHelper.getBdCtrlStrgy(getModel().getDataEntity().getDataEntityType().getName(), createOrg);
    List<Long> ids = new ArrayList<>();
    // Strategies "1" and "2" read the use orgs registered for this customer. Strategy "6" takes
    // the orgs under the create org in the org structure. Any other strategy leaves ids empty, so the
    // view filter below is not narrowed by org.
    if (("1".equals(bdctrlstrtgy)) || ("2".equals(bdctrlstrtgy)))
    {
      // Reads the use orgs registered for this customer's primary key under the same strategy
      // value.
      String sql = "select fuseorgid from t_bd_customerusereg where fdataid=" + getModel().getDataEntity().getPkValue() + " and fctrlstrategy=" + bdctrlstrtgy;
      try (DataSet ds = DB.queryDataSet("SupplierSiteFormPlugin.allotSiteStatus", DBRoute.basedata, sql, null))
      {
        for (Row row : ds) {
          ids.add(row.getLong("fuseorgid"));
        }
      }
    }
    else if ("6".equals(bdctrlstrtgy))
    {
      String sql = "select forgid from t_org_structure where flongnumber like ?";
      // The LIKE pattern is the create org's long number followed by "!%", which matches the orgs
      // below it.
      DynamicObject structure = QueryServiceHelper.queryOne("bos_org_structure", "longnumber", new QFilter[] { new QFilter("org", "=", Long.valueOf(createOrg)), new QFilter("view.id", "=", viewId) });
      // Example: a create org with long number "A!B" gives "A!B!%", which matches "A!B!C" but not
      // "A!B" itself. When the structure row is missing, the pattern is just "!%".
      Object[] params = { (structure == null ? "" : structure.getString("longnumber")) + "!" + "%" };
      try (DataSet ds = DB.queryDataSet("SupplierSiteFormPlugin.allotSiteStatus", DBRoute.basedata, sql, params))
      {
        for (Row row : ds) {
          ids.add(row.getLong("forgid"));
        }
      }
    }
    QFilter idsFilter = null;
    Set<Long> orgIds = new HashSet<>();
    QFilter qf1 = new QFilter("view.id", "=", viewId);
    // Without ids, every org in the view is offered.
    if ((ids != null) && (ids.size() > 0)) {
      qf1.and(new QFilter("org", "in", ids));
    }
    // A null result ends the method without showing the picker.
    DynamicObject[] viewOrgs = BusinessDataServiceHelper.load("bos_org_structure", "org", new QFilter[] { qf1 });
    if (null == viewOrgs) {
      return;
    }
    // Rows with no org and the create org itself are dropped. The Set removes duplicate org ids.
    for (DynamicObject viewOrg : viewOrgs) {
      if ((viewOrg.getDynamicObject("org") != null) && 
        (!createOrg.equals(String.valueOf(viewOrg.getDynamicObject("org").getPkValue())))) {
        orgIds.add((Long)viewOrg.getDynamicObject("org").getPkValue());
      }
    }
    idsFilter = new QFilter("id", "in", orgIds);
    ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_org", true);
    lsp.setCustomParam("isOrgBaseAdmin", true);
    ListFilterParameter listFilter = lsp.getListFilterParameter();
    List<QFilter> filters = listFilter.getQFilters();
    // Any filters the list parameter already has are kept and the id filter is added. Otherwise
    // the id filter becomes the only filter.
    if ((null != filters) && (filters.size() > 0)) {
      filters.add(idsFilter);
    } else {
      listFilter.setFilter(idsFilter);
    }
    lsp.setCustomParam("orgFuncId", "03");
    // The action id lets closedCallBack tell the picker's return apart from a site form's return.
    lsp.setCloseCallBack(new CloseCallBack(this, "assign_closeCallBack"));
    getView().showForm(lsp);
  }
  
  /**
   * Only a Yes on the "sitecheck" confirm goes on to the org picker. Cancel, or any other callback
   * id, does nothing here.
   */
  public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent)
  {
    if (("sitecheck".equals(messageBoxClosedEvent.getCallBackId())) && 
      ("Yes".equals(messageBoxClosedEvent.getResultValue()))) {
      String createOrg = ((DynamicObject)getModel().getValue("createorg")).getPkValue().toString();
      getShowOrgView(createOrg);
    }
  }
  
  /**
   * Returns a map whose "result" key is always present. "customer", the Base64-serialized
   * customer, and "customerid" are added only when result is true. The number and create org must
   * be filled and must match a stored bd_customer; otherwise a tip asks the user to save the
   * customer first.
   */
  private Map<String, Object> checkEnable()
  {
    Map<String, Object> result = new HashMap<>();
    
    String number = (String)getModel().getValue("number");
    DynamicObject createorg = (DynamicObject)getModel().getValue("createorg");
    if ((StringUtils.isEmpty(number)) || (createorg == null))
    {
      getView().showTipNotification(ResManager.loadKDString("新增地点信息前请先保存客户信息。", "CustomerSiteFormPlugin_1", "bd-master-formplugin", new Object[0]));
      result.put("result", false);
      return result;
    }
    QFilter qf1 = new QFilter("createorg", "=", createorg.getPkValue());
    QFilter qf2 = new QFilter("number", "=", number);
    QFilter[] qfs = { qf1, qf2 };
    
    DynamicObject customer = BusinessDataServiceHelper.loadSingle("bd_customer", "id,createorg,address,customer,salerid,saledeptid,settlementcyid,taxrate,delivercustomerid,blockedorder,blockedshipment,invoicecustomerid,paymentcustomerid,paymentcurrency,settlementtypeid,receivingcondid,invoicetype,invoicehold,status,enable,customer_status,creator,modifier,entry_bank.bankaccount,entry_bank.accountname,entry_bank.bank,entry_bank.currency,entry_bank.isdefault_bank", qfs);
    if (customer == null)
    {
      getView().showTipNotification(ResManager.loadKDString("新增地点信息前请先保存客户信息。", "CustomerSiteFormPlugin_1", "bd-master-formplugin", new Object[0]));
      result.put("result", false);
      return result;
    }
    result.put("customer", SerializationUtils.serializeToBase64(customer));
    result.put("customerid", customer.get("id"));
    result.put("result", true);
    return result;
  }
  
  /**
   * Opens a new site form in a main tab and passes the customer id, the serialized customer and
   * this form's use org id as custom params. A null useorg throws NullPointerException.
   */
  private void addSiteData(Object id, Object customer)
  {
    BaseShowParameter fsp = FormShowParameterUtil.getShowParamter("bd_customersite", true, ShowType.MainNewTabPage);
    
    // The "customersite" action id makes closedCallBack refresh the grid when the site form closes
    // with data.
    fsp.setCloseCallBack(new CloseCallBack(this, "customersite"));
    fsp.setCustomParam("id", id);
    fsp.setCustomParam("customer", customer);
    fsp.setCustomParam("useOrg", ((DynamicObject)getModel().getValue("useorg")).getPkValue());
    
    getView().showForm(fsp);
  }
  
  /**
   * A null return, such as a picker or form closed without data, is ignored. Picker returns go to
   * getOrgData. Site forms must return a non-empty Map under the "customersite" action id.
   */
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent)
  {
    if (closedCallBackEvent.getReturnData() == null) {
      return;
    }
    if ("assign_closeCallBack".equals(closedCallBackEvent.getActionId())) {
      getOrgData(closedCallBackEvent);
    } else if ((closedCallBackEvent.getReturnData() instanceof Map))
    {
      Map<String, Object> data = (Map)closedCallBackEvent.getReturnData();
      DynamicObjectCollection dyns = null;
      if (("customersite".equalsIgnoreCase(closedCallBackEvent.getActionId())) && 
        (!data.isEmpty()) && (data.size() > 0))
      {
        dyns = (DynamicObjectCollection)getModel().getValue("entry_site");
        int rowCount = getModel().getEntryRowCount("entry_site");
        // True whenever the grid already has rows. The grid is then reloaded from storage instead
        // of adding the returned site, and if querySiteData returns null the grid is left empty.
        if ((!dyns.isEmpty()) || (dyns.size() != 0) || (rowCount != 0))
        {
          getModel().deleteEntryData("entry_site");
          
          List<Map<String, Object>> sites = querySiteData();
          if (sites == null) {
            return;
          }
          getModel().batchCreateNewEntryRow("entry_site", sites.size());
          for (int i = 0; i < sites.size(); i++)
          {
            getModel().setValue("sitenumber", ((Map)sites.get(i)).get("number"), i);
            getModel().setValue("sitename", ((Map)sites.get(i)).get("name"), i);
            getModel().setValue("siteaddress", ((Map)sites.get(i)).get("address"), i);
            getModel().setValue("sitebizfunction", ((Map)sites.get(i)).get("bizfunction"), i);
            getModel().setValue("sitestatus", ((Map)sites.get(i)).get("enable"), i);
            getModel().setValue("siteid", ((Map)sites.get(i)).get("id"), i);
            getModel().setValue("sitecreateorg", ((Map)sites.get(i)).get("createorg"), i);
          }
        }
        else
        {
          // With an empty grid, the returned map fills one new row directly. It is expected to
          // carry the same keys that querySiteData produces. The dirty flag is not reset on this
          // path.
          getModel().batchCreateNewEntryRow("entry_site", 1);
          getModel().setValue("sitenumber", data.get("number"), 0);
          getModel().setValue("sitename", data.get("name"), 0);
          getModel().setValue("siteaddress", data.get("address"), 0);
          getModel().setValue("sitebizfunction", data.get("bizfunction"), 0);
          getModel().setValue("sitestatus", data.get("enable"), 0);
          getModel().setValue("siteid", data.get("id"), 0);
          getModel().setValue("sitecreateorg", data.get("createorg"), 0);
        }
      }
    }
  }
  
  /**
   * Clones each selected site for every picked org and saves the clones in one batch. Example: two
   * selected owned sites and three picked orgs give up to six new sites.
   */
  public void getOrgData(ClosedCallBackEvent closedCallBackEvent)
  {
    if ((closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection))
    {
      ListSelectedRowCollection col = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
      List<Long> orgIDs = new ArrayList<>();
      for (ListSelectedRow row : col)
      {
        Long orgId = (Long)row.getPrimaryKeyValue();
        orgIDs.add(orgId);
      }
      List<DynamicObject> datas = new ArrayList<>();
      CloneUtils cloneUtils = new CloneUtils(true, true);
      EntryGrid grid = (EntryGrid)getView().getControl("entry_site");
      int[] selectedRows = grid.getEntryState().getSelectedRows();
      // The selection is read again when the picker closes, so rows must still be selected at that
      // point.
      if ((selectedRows == null) || (selectedRows.length <= 0))
      {
        getView().showErrorNotification(ResManager.loadKDString("请选择数据。", "CustomerSiteFormPlugin_8", "bd-master-formplugin", new Object[0]));
        return;
      }
      for (int row : selectedRows)
      {
        DynamicObject site = getModel().getEntryRowEntity("entry_site", row);
        
        Long dataId = Long.valueOf(site.getString("siteid"));
        DynamicObject siteData = BusinessDataServiceHelper.loadSingle(dataId, "bd_customersite");
        // Only sites whose use org equals their create org are cloned, so sites that were
        // themselves assigned copies are skipped.
        if (siteData.get("useorg").equals(siteData.get("createorg"))) {
          for (Long orgID : orgIDs)
          {
            DynamicObject newDataInfo = (DynamicObject)cloneUtils.clone(siteData);
            
            // The clone keeps the source's masterid but gets the picked org as its use org and is
            // saved as enabled.
            newDataInfo.set("useorg_id", orgID);
            newDataInfo.set("enable", 1);
            Long customerId = 0L;
            // The customer reference may be loaded as an object or as a raw id. A clone whose
            // customer id resolves to 0 is skipped.
            if ((newDataInfo.get("customer") != null) && ((newDataInfo.get("customer") instanceof DynamicObject))) {
              customerId = Long.valueOf(newDataInfo.getDynamicObject("customer").getPkValue().toString());
            } else if ((newDataInfo.get("customer") != null) && ((newDataInfo.get("customer") instanceof Long))) {
              customerId = newDataInfo.getLong("customer");
            }
            if (customerId == 0L) {
              continue;
            }
            // No clone is added when a site with the same use org, customer and masterid already
            // exists, so repeated assignment adds no duplicates.
            boolean exists = QueryServiceHelper.exists("bd_customersite", new QFilter[] { new QFilter("useorg", "=", orgID), new QFilter("customer", "=", customerId), new QFilter("masterid", "=", newDataInfo.get("masterid")) });
            if (!exists) {
              datas.add(newDataInfo);
            }
          }
        }
      }
      if ((datas != null) && (datas.size() > 0)) {
        SaveServiceHelper.save(datas.toArray(new DynamicObject[0]));
      }
      // The success notice is shown even when every clone was skipped and nothing was saved.
      getView().showSuccessNotification(ResManager.loadKDString("操作成功", "CustomerSiteFormPlugin_10", "bd-master-formplugin", new Object[0]));
    }
  }
  
  /**
   * Loads the enabled sites of this customer master for the org cached as "createOrg" in the
   * parent page, ordered by create time, as one map per site with display values. It returns null
   * when no org is cached or no site is found, and callers then leave the grid empty.
   */
  private List<Map<String, Object>> querySiteData()
  {
    List<Map<String, Object>> list = null;
    Map<String, Object> map = null;
    
    IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
    String useOrg = null;
    if (parentView != null)
    {
      IPageCache pageCache = parentView.getService(IPageCache.class);
      useOrg = pageCache.get("createOrg");
    }
    if ((useOrg == null) || (StringUtils.isEmpty(useOrg))) {
      return null;
    }
    QFilter qfs1 = new QFilter("cusmasterid", "=", String.valueOf(getModel().getValue("masterid")));
    // sites created by the org, or assigned to it
    QFilter qfs2 = new QFilter("createorg", "=", useOrg);
    // and/or change qfs2 itself, so the three filters in qfsValue are combined as the master
    // filter, then this org condition, then the enable filter.
    qfs2.and("useorg", "=", useOrg);
    qfs2.or(new QFilter("useorg", "=", useOrg));
    
    QFilter qfs3 = new QFilter("enable", "=", "1");
    
    QFilter[] qfsValue = { qfs1, qfs2, qfs3 };
    
    DynamicObject[] sites = BusinessDataServiceHelper.load("bd_customersite", "number,name,address,bizfunction,enable,enable,id,createorg", qfsValue, "createtime");
    if ((sites != null) && (sites.length > 0))
    {
      list = new ArrayList(sites.length);
      for (DynamicObject obj : sites)
      {
        map = new HashMap();
        map.put("number", obj.get("number"));
        map.put("name", obj.get("name"));
        DynamicObject address = obj.getDynamicObject("address");
        // The address and createorg keys are only put when the reference is set, so get returns
        // null and the grid cell stays blank.
        if (address != null) {
          map.put("address", address.get("name"));
        }
        map.put("bizfunction", obj.get("bizfunction"));
        String enable = obj.getString("enable");
        // "0" shows the localized disabled label. Any other value, including null, shows the
        // enabled label.
        if ("0".equals(enable)) {
          enable = ResManager.loadKDString("禁用", "SiteFormPlugin_0", "bd-master-formplugin", new Object[0]);
        } else {
          enable = ResManager.loadKDString("可用", "SiteFormPlugin_1", "bd-master-formplugin", new Object[0]);
        }
        map.put("enable", enable);
        map.put("id", obj.get("id"));
        DynamicObject createOrg = (DynamicObject)obj.get("createorg");
        if (createOrg != null) {
          map.put("createorg", createOrg.getString("name"));
        }
        list.add(map);
      }
    }
    return list;
  }
  
  /**
   * Only clicks on the site number column open a form.
   */
  public void hyperLinkClick(HyperLinkClickEvent event)
  {
    String fieldName = event.getFieldName();
    if ("sitenumber".equals(fieldName))
    {
      // The site opened is the one in the clicked row. Its close callback reuses
      // "customersite", so edits refresh the entry.
      Object addressid = getModel().getValue("siteid", event.getRowIndex());
      
      BillShowParameter formShowParameter = null;
      
      formShowParameter = FormShowParameterUtil.createFormShowParameter("bd_customersite", addressid, ResManager.loadKDString("客户地点", "CustomerSiteFormPlugin_2", "bd-master-formplugin", new Object[0]), ShowType.MainNewTabPage, OperationStatus.EDIT);
      
      formShowParameter.setCloseCallBack(new CloseCallBack(this, "customersite"));
      getView().showForm(formShowParameter);
    }
  }
  
  /**
   * Fills the grid from stored sites before the form binds its data. The grid is cleared first, so
   * no stale rows remain when no sites are found.
   */
  public void beforeBindData(EventObject event)
  {
    getModel().deleteEntryData("entry_site");
    
    List<Map<String, Object>> sites = querySiteData();
    if ((sites != null) && (sites.size() > 0))
    {
      getModel().batchCreateNewEntryRow("entry_site", sites.size());
      for (int i = 0; i < sites.size(); i++)
      {
        getModel().setValue("sitenumber", ((Map)sites.get(i)).get("number"), i);
        getModel().setValue("sitename", ((Map)sites.get(i)).get("name"), i);
        getModel().setValue("siteaddress", ((Map)sites.get(i)).get("address"), i);
        getModel().setValue("sitebizfunction", ((Map)sites.get(i)).get("bizfunction"), i);
        getModel().setValue("sitestatus", ((Map)sites.get(i)).get("enable"), i);
        getModel().setValue("siteid", ((Map)sites.get(i)).get("id"), i);
        getModel().setValue("sitecreateorg", ((Map)sites.get(i)).get("createorg"), i);
      }
      getModel().setDataChanged(false);
    }
  }
  
  /**
   * Selecting the site tab reloads the grid, so it shows sites added or assigned elsewhere since
   * the form opened.
   */
  public void tabSelected(TabSelectEvent tabSelectEvent)
  {
    String tabKey = tabSelectEvent.getTabKey();
    if ("tabpageap_site".equals(tabKey))
    {
      getModel().deleteEntryData("entry_site");
      
      List<Map<String, Object>> sites = querySiteData();
      if ((sites != null) && (sites.size() > 0))
      {
        getModel().batchCreateNewEntryRow("entry_site", sites.size());
        for (int i = 0; i < sites.size(); i++)
        {
          getModel().setValue("sitenumber", ((Map)sites.get(i)).get("number"), i);
          getModel().setValue("sitename", ((Map)sites.get(i)).get("name"), i);
          getModel().setValue("siteaddress", ((Map)sites.get(i)).get("address"), i);
          getModel().setValue("sitebizfunction", ((Map)sites.get(i)).get("bizfunction"), i);
          getModel().setValue("sitestatus", ((Map)sites.get(i)).get("enable"), i);
          getModel().setValue("siteid", ((Map)sites.get(i)).get("id"), i);
          getModel().setValue("sitecreateorg", ((Map)sites.get(i)).get("createorg"), i);
        }
        getModel().setDataChanged(false);
      }
    }
  }
}
