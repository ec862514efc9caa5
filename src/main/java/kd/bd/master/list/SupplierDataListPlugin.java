/*
 * Supplier list plugin that handles three toolbar actions: batch grouping, group import and batch
 * field update. It also runs a follow-up flow to change a supplier's business partner, and
 * enriches export rows with group standard data. The business partner change runs in steps. After
 * the changebizpartner operation succeeds, the selection is checked and a business partner picker
 * opens; its result returns in closedCallBack, which filters the selected suppliers through a
 * reference check and then updates them. Grouping and partner change both read the current
 * business organisation from the page cache key "createOrg".
 */
package kd.bd.master.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.master.helper.BatchUpdFieldHelper;
import kd.bd.master.helper.BizpartnerHelper;
import kd.bd.master.helper.GroupstandardQueryHelper;
import kd.bd.master.util.FormShowParameterUtil;
import kd.bd.master.util.GroupStandardUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.sdk.bd.basedata.service.SuppChangeBizpartnerService;

/**
 * 供应商列表插件<br>
 */
public class SupplierDataListPlugin extends MasterDataListBaseFormPlugin implements SuppChangeBizpartnerService {
    private static final Log log = LogFactory.getLog(SupplierDataListPlugin.class);

    /**
     * Toolbar item key that opens the supplier group import form.
     */
    private static final String IMPORTDATAGROUP = "importdatagroup";

    /**
     * Used only by afterQueryOfExport to load group standard data and write it onto exported rows.
     */
    private GroupstandardQueryHelper groupstandardQueryHelper = new GroupstandardQueryHelper();
    /**
     * Performs the actual supplier-to-business-partner update in closedCallBack.
     */
    private BizpartnerHelper bizpartnerHelper = new BizpartnerHelper();
    /**
     * Extension point name used to look up a replacement implementation of the partner-change
     * reference check.
     */
    private static final String SYS_BASEDATA_UPDATEBIZPARTNRT_CHECK = "SYS_BASEDATA_UPDATEBIZPARTNRT_CHECK";

    @Override
    protected String getType() {
        return "bd_supplier";
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The key is lowercased with Locale.ENGLISH, so matching is case-insensitive. Selected
        // rows are read up front for every item, even those that do not use them.
        String itemkey = evt.getItemKey();
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        String entity = "bd_supplier";
        switch (itemkey.toLowerCase(Locale.ENGLISH)) {
            //批量分组
            case "btn_batchgroup":
                addGroup(rows, entity);
                break;
            //输入新的分组
            case IMPORTDATAGROUP:
                showGroup();
                break;
            //批量修改
            case "bar_batchupdate":
                // The trace span is closed by try-with-resources even if opening the batch update
                // form throws.
                try (TraceSpan span = Tracer.create("SupplierDataListPlugin",
                        "itemClick:BatchUpdFieldHelper.showBatchUpdForm")) {
                    log.info("open BatchUpdForm, entity number: " + entity + ", selected record num: " + rows.size());
                    BatchUpdFieldHelper.showBatchUpdForm(getView(), getPageCache(), entity, rows);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate oper = (FormOperate) afterDoOperationEventArgs.getSource();
        // The partner picker opens only after a successful changebizpartner operation; a failed
        // operation leaves the view unchanged.
        if ("changebizpartner".equals(oper.getOperateKey())
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            BillList billList = this.getView().getControl("billlistap");
            ListSelectedRowCollection rows = billList.getSelectedRows();

            log.info("open changeBizPartner, selected record num: " + rows.size());
            changeBizPartner(rows);
        }
    }

    /**
     * Opens the generic import start form as a modal, telling it through the BillFormId parameter
     * to import supplier groups.
     */
    private void showGroup() {
        FormShowParameter paramGroups = new FormShowParameter();
        paramGroups.getOpenStyle().setShowType(ShowType.Modal);
        paramGroups.setFormId("bos_importstart");
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("BillFormId","bd_suppliergroup");
        paramGroups.setCustomParams(customParam);
        this.getView().showForm(paramGroups);
    }

    /**
     * Checks the selection before opening the group tree for the selected suppliers. Each check
     * shows a tip and stops: nothing selected, mixed creation organisations, no modify permission
     * on the cached business organisation, or a creation organisation different from that
     * organisation.
     */
    private void addGroup(ListSelectedRowCollection rows, String entity) {
        if (rows.size() <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SupplierDataListPlugin_0",
                    "bd-master-formplugin", new Object[0]));
            return;
        }
        Set<Long> ids = new HashSet<>(rows.size());
        for (ListSelectedRow row : rows) {
            ids.add((Long) row.getPrimaryKeyValue());
        }
        // Only createorg is loaded, which is enough to compare the creation organisations of the
        // selected suppliers.
        Map<Object, DynamicObject> dataFromCache = BusinessDataServiceHelper.loadFromCache("bd_supplier",
                "createorg", new QFilter[]{new QFilter("id", "in", ids)});
        Set<Long> createorgs = new HashSet<>(dataFromCache.size());
        Long createorgId = null;
        for (DynamicObject data : dataFromCache.values()) {
            createorgId = GroupStandardUtils.getDataByType(data.get("createorg"));
            createorgs.add(createorgId);
        }
        // Duplicate organisations collapse in the set. Three suppliers from organisations 10, 10
        // and 20 give {10, 20}, size 2, and are rejected.
        if (createorgs.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("所选数据的创建组织必须保持一致。", "SupplierDataListPlugin_3",
                    "bd-master-formplugin", new Object[0]));
            return;
        }
        String appNumber = this.getView().getFormShowParameter().getAppId();
        // The cached "createOrg" must be a numeric string, because it is parsed with
        // Long.parseLong. A result of 0 is treated as lacking modify permission for that
        // organisation.
        if (PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                "DIM_ORG", Long.parseLong(this.getPageCache().get("createOrg")),
                appNumber, "bd_supplier", "4715a0df000000ac") == 0) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("您没有当前业务组织的“修改”权限。", "BASEDATA-E-243838",
                                    "bd-master-business", new Object[0]));
            return;
        }
        String useOrg = this.getPageCache().get("createOrg");
        // With a single-element set, this requires that element to equal the cached business
        // organisation.
        if (!createorgs.contains(Long.valueOf(useOrg))){
            this.getView().showTipNotification(ResManager.loadKDString("所选数据的创建组织和业务组织必须保持一致。",
                    "SupplierDataListPlugin_4", "bd-master-formplugin", new Object[0]));
            return;
        }
        // These parameters tell the group tree form which entity and records to regroup, under
        // which organisation and which group standard currently chosen in cmbstandardlst.
        Map<String, Object> params = new HashMap<>();
        params.put("entity", entity);
        params.put("dataIds", ids);
        //组织参数
        params.put("createOrg",this.getPageCache().get("createOrg"));
        //标准参数
        params.put("standard",this.getModel().getValue("cmbstandardlst"));

        this.getView().showForm(FormShowParameterUtil.getDynamicForm("bd_grouptree", params, null,
                ShowType.Modal, ResManager.loadKDString("供应商分类", "SupplierDataListPlugin_1",
                        "bd-master-formplugin", new Object[0])));
    }

    /**
     * Runs the same organisation checks as addGroup, without the permission check. On an empty
     * selection it returns without a message, then opens the business partner picker. The picker's
     * result is handled in closedCallBack under the action id "bd_bizpartner".
     */
    private void changeBizPartner(ListSelectedRowCollection rows) {
        if (rows.size() <= 0) {
            return;
        }
        List<Long> ids = new ArrayList<>(rows.size());
        for (ListSelectedRow row : rows) {
            ids.add((Long) row.getPrimaryKeyValue());
        }
        Map<Object, DynamicObject> dataFromCache = BusinessDataServiceHelper.loadFromCache("bd_supplier",
                "createorg", new QFilter[]{new QFilter("id", "in", ids)});
        Set<Long> createorgs = new HashSet<>(dataFromCache.size());
        Long createorgId = null;
        for (DynamicObject data : dataFromCache.values()) {
            createorgId = GroupStandardUtils.getDataByType(data.get("createorg"));
            createorgs.add(createorgId);
        }
        if (createorgs.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("所选数据的创建组织必须保持一致。", "SupplierDataListPlugin_3",
                    "bd-master-formplugin", new Object[0]));
            return;
        }
        String useOrg = this.getPageCache().get("createOrg");
        if (!createorgs.contains(Long.valueOf(useOrg))){
            this.getView().showTipNotification(ResManager.loadKDString("所选数据的创建组织和业务组织必须保持一致。",
                    "SupplierDataListPlugin_4", "bd-master-formplugin", new Object[0]));
            return;
        }

        this.getView().showForm(FormShowParameterUtil.getListShowParameterCcb("bd_bizpartner", "bos_listf7",
                ShowType.Modal, "_toolbar_", new CloseCallBack(this, "bd_bizpartner")));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("bd_bizpartner".equals(closedCallBackEvent.getActionId())) {
            // Only the first returned row is used as the new business partner. A null result or a
            // primary key of 0 means nothing usable was picked.
            ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if(listSelectedRowCollection==null){
                return;
            }
            ListSelectedRow id = listSelectedRowCollection.get(0);
            if(id==null||id.getPrimaryKeyValue().equals(0L)){
                return;
            }
            BillList billList = this.getView().getControl("billlistap");
            ListSelectedRowCollection rows = billList.getSelectedRows();
            if(rows.size()>0){
                List<Long> ids = new ArrayList<>(rows.size());
                for (ListSelectedRow row : rows) {
                    // Supplier ids here are parsed from each row's string form, not taken from
                    // getPrimaryKeyValue as in the other methods.
                    ids.add(Long.valueOf(row.toString()));
                }
                DynamicObject[] suppliers = BusinessDataServiceHelper.load("bd_supplier",
                        "id,bizpartner", new QFilter[]{new QFilter("id", "in", ids)});
                if(suppliers!=null && suppliers.length > 0){
                    // The map pairs each supplier id with its current business partner id, using 0
                    // when the supplier has none, so the reference check sees every loaded
                    // supplier.
                    Map<Long, Long> map = new HashMap<>(suppliers.length);
                    for (DynamicObject sup : suppliers) {
                        DynamicObject bizpartner = sup.getDynamicObject("bizpartner");
                        if(bizpartner!=null){
                            map.put(sup.getLong("id"),bizpartner.getLong("id"));
                        }else{
                            map.put(sup.getLong("id"),0L);
                        }

                    }
                    PluginProxy<SuppChangeBizpartnerService> pluginProxy = PluginProxy.create(null, SuppChangeBizpartnerService.class, SYS_BASEDATA_UPDATEBIZPARTNRT_CHECK);
                    List<SuppChangeBizpartnerService> list = pluginProxy.getPlugins();
                    Set<Long> changeSuppliers = null;
                    // If a plugin is registered under the extension point, its check replaces the
                    // built-in one. Only the first plugin returned is consulted; otherwise this
                    // plugin's own checkSrmDataReference is used.
                    if(list != null && list.size()!=0){
                        SuppChangeBizpartnerService suppChangeBizpartnerService =  list.get(0);
                        changeSuppliers = suppChangeBizpartnerService.checkSrmDataReference(map);

                    } else {
                        changeSuppliers = checkSrmDataReference(map);
                    }
                    // The returned set holds the suppliers allowed to change. If it is null or
                    // empty, none are updated and an error is shown.
                    if(changeSuppliers==null || changeSuppliers.size()==0){
                        this.getView().showErrorNotification(ResManager.loadKDString(
                                "全部商务伙伴修改失败，原商务伙伴被供应商协同云引用不允许修改；请联系IT运维人员使用工具修复数据后再修改；"
                                        + "工具路径:【开发服务云】→【开发平台】→【供应商协同云】→【基础资料】→【修复工具】→【商务伙伴检查及修复】。",
                                "SupplierDataListPlugin_7","bd-master-formplugin", new Object[0]));
                        return;
                    }
                    try {
                        // Only the permitted suppliers are updated, using the picked row's string
                        // form as the new partner id.
                        bizpartnerHelper.updateSupplierBizPartner(changeSuppliers.stream().collect(Collectors.toList()), Long.valueOf(id.toString()));
                        // Counts decide the message. With 5 rows selected and 3 permitted, the
                        // sizes differ and the partial-failure message is shown; if all 5 are
                        // permitted, the full success message is shown.
                        if (rows.size() != changeSuppliers.size()) {
                            this.getView().showSuccessNotification(
                                    ResManager.loadKDString("部分商务伙伴修改失败，原商务伙伴被供应商协同云引用不允许修改；请联系IT运维人员使用工具修复数据后再修改；工具路径:【开发服务云】→【开发平台】→【供应商协同云】→【基础资料】→【修复工具】→【商务伙伴检查及修复】。", "SupplierDataListPlugin_8",
                                            "bd-master-formplugin", new Object[0]));
                        } else {
                            this.getView().showSuccessNotification(
                                    ResManager.loadKDString("供应商修改商务伙伴成功。", "SupplierDataListPlugin_6",
                                            "bd-master-formplugin", new Object[0]));
                        }
                    } catch (Exception e) {
                        // Any exception from the update is shown as an error notification and not
                        // rethrown.
                        this.getView().showErrorNotification(e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Adds group standard data to exported supplier rows, but only when the row type has an
     * entry_groupstandard collection. Otherwise the query values are left as they are.
     */
    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        super.afterQueryOfExport(e);

        DynamicObject[] queryValues = e.getQueryValues();
        List<DynamicObject> datas = new ArrayList<DynamicObject>(queryValues.length);
        Set<Long> ids = new HashSet<Long>(queryValues.length);

        DynamicObjectType dynamicObjectType=null;
        DynamicObjectType groupstandardType=null;
        // Collects every row id for one batched group standard query. The row type and the entry
        // collection type are taken from the first row and reused for all rows.
        for (DynamicObject row : queryValues) {
            ids.add(row.getLong("id"));

            if (dynamicObjectType == null) {
                dynamicObjectType = row.getDynamicObjectType();
            }
            if (groupstandardType == null && dynamicObjectType.getProperty("entry_groupstandard") != null) {
                groupstandardType = row.getDynamicObjectCollection("entry_groupstandard").getDynamicObjectType();
            }
        }
        // With no rows the type stays null and the export data is not replaced.
        if (dynamicObjectType != null
                && dynamicObjectType.getProperties().containsKey("entry_groupstandard")) {
            // Group standard data for all ids is loaded in one call before rows are handled one by
            // one; each setExportGroupStand call then writes the export values for its supplier.
            this.groupstandardQueryHelper.getGroupStand("bd_supplier", queryValues, dynamicObjectType, groupstandardType,
                    ids);

            for ( DynamicObject supplier:queryValues) {
                this.groupstandardQueryHelper.setExportGroupStand(dynamicObjectType,supplier);
                datas.add(supplier);
            }
            // The list holds the same row objects in the same order, so the replaced array keeps
            // every row.
            e.setQueryValues(datas.toArray(new DynamicObject[0]));
        }

    }
}
