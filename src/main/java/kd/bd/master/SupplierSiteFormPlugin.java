/*
 * Shows a supplier's sites in the entry grid entry_site and opens site forms from it, but only
 * while the system parameter enablesuppliersite is true; otherwise afterBindData hides the site
 * tab page. Every refresh goes through querySiteData. It takes the organization from the parent
 * page's cache under createOrg and runs the site SQL on the basedata route for the form's
 * masterid. It then swaps org and address ids for their names, and fillEntry writes the rows in
 * init mode so the form does not turn dirty. Refreshes happen on data binding, on selecting the
 * site tab, on toolbar clicks other than close, and when a site form opened from here closes. The
 * bill address F7 is limited to enabled addresses of the saved supplier.
 */
package kd.bd.master;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.master.helper.MasterSiteHelper;
import kd.bd.master.util.FormShowParameterUtil;
import kd.bd.master.util.MasterQuerySiteSql;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/***
 *统一供应商地址
 *
 */
public class SupplierSiteFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener, BeforeF7SelectListener, TabSelectListener {

    /**
     * Control keys: TABAP is listened to both for item clicks and for tab switches, and
     * TABPAGEAP_SITE is the site tab page, matched against the item key in itemClick and the tab
     * key in tabSelected.
     */
    private static final String TABAP = "tabap";
    private static final String TBMAIN = "tbmain";
    private static final String TABPAGEAP_SITE = "tabpageap_site";

    /**
     * Operation keys dispatched by programaMg, and the bill address field whose F7 list
     * beforeF7Select filters.
     */
    private static final String ADDRESS_ADD = "address_add";
    private static final String ADDRESS_MANGER = "address_manger";
    private static final String PRO_BILLADDRESS = "billaddress";

    /**
     * Entry field keys in the order fillEntry fills each row array: index 0 sitenumber takes
     * number, 5 siteid takes id, and 6 and 7 take the org names, so reordering here without
     * changing fillEntry misplaces values.
     */
    private final static String[] FIELDS = {"sitenumber", "sitename", "siteaddress", "sitebizfunction", "sitestatus", "siteid", "sitecreateorg", "siteuseorg"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(TBMAIN);
        addItemClickListeners(TABAP);

        // Each control is null-checked so a listener is only registered when the form layout
        // actually contains that control.
        EntryGrid siteEntryGrid = this.getView().getControl("entry_site");

        if (siteEntryGrid != null) {
            siteEntryGrid.addHyperClickListener(this);
        }

        BasedataEdit billaddressEdit = (BasedataEdit) this.getView().getControl(PRO_BILLADDRESS);
        if (billaddressEdit != null) {
            billaddressEdit.addBeforeF7SelectListener(this);
        }

        this.addTabSelectListener(this, new String[]{TABAP});


    }

    /**
     * Registers the given listener on each named tab, skipping keys that resolve to no control.
     */
    private void addTabSelectListener(TabSelectListener form, String[] tabName) {
        Tab tab = null;
        int len = tabName.length;

        for(int i = 0; i < len; ++i) {
            tab = this.getControl(tabName[i]);
            if (tab != null) {
                tab.addTabSelectListener(form);
            }
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        String operationKey = evt.getOperationKey();

        // Clicks whose item key is the site tab page go to the add or manage site operations; any
        // other item refreshes the site entry unless its operation is close.
        if (TABPAGEAP_SITE.equals(key)) {
            this.programaMg(operationKey);
        } else {
            if ("close".equals(operationKey)) {
            } else {
                // The parameter is re-read on each click; the flag must be present and parse to
                // true, so a null map, an empty map or a value such as "yes" leaves the entry
                // untouched.
                Map<String, Object> paramMap = MasterSiteHelper.getSystemParam();
                if (paramMap != null && !paramMap.isEmpty() && paramMap.get("enablesuppliersite") != null && Boolean.parseBoolean(paramMap.get("enablesuppliersite").toString())) {
                    // Clearing first matters because fillEntry does nothing for an empty result,
                    // so without this a supplier that lost all its sites would keep showing the
                    // old rows.
                    this.getModel().deleteEntryData("entry_site");
                    List<Map<String, Object>> sites = this.querySiteData();
                    this.fillEntry(sites);
                }


            }
        }
    }

    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        if ("sitenumber".equals(fieldName)) {
            // The site id is read from the model at the clicked entry row, and the site form opens
            // read-only. Its close callback then refreshes the entry through closedCallBack.
            Object addressid = this.getModel().getValue("siteid", event.getRowIndex());
            BillShowParameter formShowParameter = null;
            formShowParameter = FormShowParameterUtil.createFormShowParameter("bd_suppliersite", addressid, ResManager.loadKDString("供应商地点", "SupplierSiteFormPlugin_2", "bd-master-formplugin", new Object[0]), ShowType.MainNewTabPage, OperationStatus.VIEW);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "suppliersite"));
            this.getView().showForm(formShowParameter);


        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // When the feature is off, the site tab page is hidden instead of being loaded.
        Map<String, Object> paramMap = MasterSiteHelper.getSystemParam();
        if (paramMap != null && !paramMap.isEmpty() && paramMap.get("enablesuppliersite") != null && Boolean.parseBoolean(paramMap.get("enablesuppliersite").toString())) {
            List<Map<String, Object>> sites = this.querySiteData();
            this.fillEntry(sites);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{TABPAGEAP_SITE});
        }


    }

    public void beforeF7Select(BeforeF7SelectEvent paramBeforeF7SelectEvent) {
        String fieldKey = paramBeforeF7SelectEvent.getProperty().getName();
        if (PRO_BILLADDRESS.equals(fieldKey)) {
            // A null or zero primary key means the supplier is not saved yet; supplierid then
            // stays 0, so the filter becomes supplierid = "0" rather than being dropped. For a
            // saved supplier with pk 123 the list shows enabled addresses whose supplierid is
            // "123".
            Object pk = this.getModel().getDataEntity().getPkValue();
            DynamicObject supplier = null;
            if (pk != null && Long.parseLong(String.valueOf(pk)) != 0L) {
                supplier = BusinessDataServiceHelper.loadSingle(pk, "bd_supplier");
            }

            Object supplierid = 0;
            if (supplier != null) {
                supplierid = supplier.getPkValue();
            }

            QFilter qf1 = new QFilter("supplierid", "=", String.valueOf(supplierid));
            QFilter qf2 = new QFilter("enable", "=", "1");
            List<QFilter> qfs = new ArrayList<>();
            qfs.add(qf1);
            qfs.add(qf2);
            // The two filters become the list's QFilters; the cast assumes the F7 opens a list
            // form.
            ListShowParameter showParameter = (ListShowParameter) paramBeforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setQFilters(qfs);

        }
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The action id matches the close callback key set in hyperLinkClick and, through
        // addSiteData, for the add-site form, so closing either one reloads the entry.
        if ("suppliersite".equals(closedCallBackEvent.getActionId())) {
            List<Map<String, Object>> sites = this.querySiteData();
            this.fillEntry(sites);
        }
    }

    public void tabSelected(TabSelectEvent paramTabSelectEvent) {
        String tabKey = paramTabSelectEvent.getTabKey();
        // Selecting the site tab reloads from the database each time; unlike the toolbar path, the
        // entry is not cleared before filling.
        if (TABPAGEAP_SITE.equals(tabKey)) {
            List<Map<String, Object>> vals = this.querySiteData();
            this.fillEntry(vals);
        }
    }

    private void programaMg(String operationKey) {
        // The use organization's id is passed on to the opened forms; 0 stands for no use
        // organization on the model.
        DynamicObject userorg = (DynamicObject) this.getModel().getValue("useorg");
        Long useOrgPk = 0L;
        if (userorg != null) {
            useOrgPk = Long.parseLong(userorg.getPkValue().toString());
        }

        switch(operationKey){
            case ADDRESS_ADD:
                Object pk = this.getModel().getDataEntity().getPkValue();
                // checkEnable blocks adding a site to an unsaved supplier and, when allowed, hands
                // back the supplier id to pass as the new site's id parameter.
                Map<String, Object> result = this.checkEnable(pk);
                if ((Boolean)result.get("result")) {
                    this.addSiteData(result.get("supplierid"), "bd_suppliersite", ShowType.MainNewTabPage, "suppliersite", useOrgPk);
                }
                break;
            case ADDRESS_MANGER:
                    this.mangerAddress("bd_suppliersite", ShowType.MainNewTabPage, useOrgPk);
                break;
            default:
                break;
        }
    }




    private void addSiteData(Object id, String entityKey, ShowType modal, String closeCallBackKey, Long useOrgPk) {
        // Builds the site form's show parameter from the entity key, attaches the close callback
        // so this form can refresh, and passes the supplier and use organization as the custom
        // parameters id and useOrg.
        BaseShowParameter fsp = FormShowParameterUtil.getShowParamter(entityKey, true, modal);
        fsp.setCloseCallBack(new CloseCallBack(this, closeCallBackKey));
        fsp.setCustomParam("id", id);
        fsp.setCustomParam("useOrg", useOrgPk);
        this.getView().showForm(fsp);
    }

    private void mangerAddress(String entityKey, ShowType modal, Long useOrgPk) {
        // Opens the site list restricted to sites whose create organization is the current use
        // organization and whose supmasterid equals this form's masterid compared as a string.
        ListShowParameter lsp = FormShowParameterUtil.getListShowParameter(entityKey, "bos_list", modal, "_toolbar_");
        List<QFilter> qfs = new ArrayList<>();
        Object masterid = this.getModel().getValue("masterid");
        QFilter qf1 = new QFilter("createorg", "=", useOrgPk);
        QFilter qf2 = new QFilter("supmasterid", "=", String.valueOf(masterid));
        qfs.add(qf1);
        qfs.add(qf2);
        lsp.getListFilterParameter().setQFilters(qfs);
        this.getView().showForm(lsp);
    }

    /**
     * Returns a map whose result key always holds a Boolean; supplierid is only put when result is
     * true, and a false result also shows a tip asking to save the supplier first.
     */
    private Map<String, Object> checkEnable(Object dataEntitypK) {
        Map<String, Object> result = new HashMap<>();
        if (dataEntitypK != null && Long.parseLong(dataEntitypK.toString()) != 0L) {
            result.put("result", Boolean.TRUE);
            result.put("supplierid", dataEntitypK);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("新增地点信息前请先保存供应商信息。", "SupplierSiteFormPlugin_0", "bd-master-formplugin", new Object[0]));
            result.put("result", false);
        }

        return result;
    }

    private List<Map<String, Object>> querySiteData() {
        List<Map<String, Object>> list = new ArrayList<>();
        // The organization comes from the parent page's cache, not from this form's model; with no
        // parent view or no cached value an empty list is returned and no query runs.
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        String useOrg = null;
        if (parentView != null) {
            IPageCache pageCache = parentView.getService(IPageCache.class);
            useOrg = pageCache.get("createOrg");
        }

        if (useOrg != null && !StringUtils.isEmpty(useOrg)) {
            // The overload fills these sets with every org id and each non-zero address id it
            // meets, so each id is loaded once from cache for all rows.
            Set<Long> orgId = new HashSet<>();
            Set<Long> addressValue = new HashSet<>();
            list.addAll(this.querySiteData(orgId, addressValue, String.valueOf(this.getModel().getValue("masterid")), useOrg));
            Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache(orgId.toArray(), "bos_org");
            Map<Object, DynamicObject> address = BusinessDataServiceHelper.loadFromCache(addressValue.toArray(), "bd_address");
            if (list.size() > 0) {
                Iterator siteIterator = list.iterator();

                while (siteIterator.hasNext()) {
                    Map<String, Object> map = (Map) siteIterator.next();
                    // Ids are replaced in place by display names, looked up by the Long id stored
                    // in the row. An address id of 0 was never added to the set, so its lookup
                    // misses and the address name becomes null.
                    map.put("createorg", orgs.get(map.get("createorg")).getString("name"));
                    map.put("useorg", orgs.get(map.get("useorg")).getString("name"));
                    map.put("address", address.get(map.get("address")) != null ? address.get(map.get("address")).getString("name") : null);
                }
            }

            return list;
        } else {
            return list;
        }
    }

    /**
     * Runs the site query for one supplier master id and organization and turns each row into a
     * map with keys number, name, address, bizfunction, enable, id, createorg and useorg, while
     * collecting org and address ids into the caller's sets.
     */
    private List<Map<String, Object>> querySiteData(Set<Long> orgId, Set<Long> addressValue, String fsupmasterid, String useOrg) {
        List<Map<String, Object>> list = new ArrayList<>();
        DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.basedata, MasterQuerySiteSql.getSupplierSiteQuerySql(fsupmasterid, useOrg), null);
        // The try, catch and finally mirror try-with-resources: the data set is closed on every
        // path, and a failure while closing after an earlier error is attached as suppressed so
        // the first error propagates.
        Throwable primaryException = null;

        try {
            if (!ds.isEmpty()) {
                String[] fieldNames = ds.getRowMeta().getFieldNames();
                Iterator rowIterator = ds.iterator();

                while (rowIterator.hasNext()) {
                    Row row = (Row) rowIterator.next();
                    Map<String, Object> map = new HashMap<>(fieldNames.length);
                    map.put("number", row.getString("fnumber"));
                    map.put("name", row.getString("fname"));
                    map.put("address", row.getLong("faddress"));
                    if (row.getLong("faddress") != 0L) {
                        addressValue.add(row.getLong("faddress"));
                    }

                    map.put("bizfunction", row.getString("fbizfunction"));
                    String enable = row.getString("fenable");
                    // Status text is localized here: only "0" reads as disabled, and any other
                    // value, including null, reads as available.
                    if ("0".equals(enable)) {
                        enable = ResManager.loadKDString("禁用", "SiteFormPlugin_0", "bd-master-formplugin", new Object[0]);
                    } else {
                        enable = ResManager.loadKDString("可用", "SiteFormPlugin_1", "bd-master-formplugin", new Object[0]);
                    }

                    map.put("enable", enable);
                    map.put("id", row.getLong("fid"));
                    map.put("createorg", row.getLong("fcreateorgid"));
                    map.put("useorg", row.getLong("fuseorgid"));
                    orgId.add(row.getLong("fuseorgid"));
                    orgId.add(row.getLong("fcreateorgid"));
                    list.add(map);
                }
            }
        } catch (Throwable ex) {
            primaryException = ex;
            throw ex;
        } finally {
            if (ds != null) {
                if (primaryException != null) {
                    try {
                        ds.close();
                    } catch (Throwable closeException) {
                        primaryException.addSuppressed(closeException);
                    }
                } else {
                    ds.close();
                }
            }

        }

        return list;
    }


    /**
     * Writes the given rows into entry_site after clearing it; a null or empty list leaves the
     * entry as it is.
     */
    private void fillEntry(List<Map<String, Object>> sites) {
        if (sites != null && sites.size() > 0) {
            this.getModel().deleteEntryData("entry_site");
            IDataModel model = this.getModel();
            // Rows are created between beginInit and endInit, and setDataChanged(false) afterwards
            // keeps these display-only rows from marking the supplier as modified.
            this.getModel().beginInit();
            TableValueSetter vs = new TableValueSetter(FIELDS);

            for (Map<String, Object> map : sites) {
                Object[] value = new Object[FIELDS.length];
                value[0] = map.get("number");
                value[1] = map.get("name");
                value[2] = map.get("address");
                value[3] = map.get("bizfunction");
                value[4] = map.get("enable");
                value[5] = map.get("id");
                value[6] = map.get("createorg");
                value[7] = map.get("useorg");
                vs.addRow(value);
            }

            // batchCreateNewEntryRow is reached through the AbstractFormDataModel cast, so the
            // model must be of that type; updateView then pushes the new rows to the client.
            AbstractFormDataModel dataModel = (AbstractFormDataModel) model;
            dataModel.batchCreateNewEntryRow("entry_site", vs);
            this.getModel().endInit();
            this.getView().updateView("entry_site");
            this.getModel().setDataChanged(false);
        }


    }

}
