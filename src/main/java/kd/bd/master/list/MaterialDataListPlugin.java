/*
 * Material record list plugin that adds toolbar actions and adjusts export output. Toolbar clicks
 * open a batch category assignment form, a list of application materials, or a batch field update
 * form for the current selection. Batch category assignment first checks three things: all
 * selected records share one creating organization, it matches the business organization held in
 * the page cache under createOrg, and the user holds the checked permission there. The same cached
 * organization is passed into the buildbizinfo operation. Before export, group standard and
 * measurement unit entries are filled in through query helpers, and the rows are handed back in
 * the same order.
 */
package kd.bd.master.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bd.master.helper.BatchUpdFieldHelper;
import kd.bd.master.helper.GroupstandardQueryHelper;
import kd.bd.master.helper.MaterialUnitQueryHelper;
import kd.bd.master.util.FormShowParameterUtil;
import kd.bd.master.util.GroupStandardUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * 物料档案列表插件
 */
public class MaterialDataListPlugin extends MasterDataListBaseFormPlugin {

    private static final Log log = LogFactory.getLog(MaterialDataListPlugin.class);

    private MaterialUnitQueryHelper materialUnitQueryHelper = new MaterialUnitQueryHelper();

    private GroupstandardQueryHelper groupstandardQueryHelper = new GroupstandardQueryHelper();

    public static final String BTN_BATCHMATERIAL = "btn_batchmaterial";

    @Override
    protected String getType() {
        return "bd_material";
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operationKey = formOperate.getOperateKey();
        // Passes the business organization from the page cache to the operation as option variable
        // createOrg.
        if("buildbizinfo".equals(operationKey)){//增加参数生成业务信息
            String bizOrg = getPageCache().get("createOrg");
            formOperate.getOption().setVariableValue("createOrg",bizOrg);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemkey = evt.getItemKey();
        BillList billList = (BillList) this.getControl("billlistap");

        // The selection is read before the switch, so every branch sees the same set of selected
        // rows.
        ListSelectedRowCollection rows = billList.getSelectedRows();

        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String entity = listShowParameter.getBillFormId();
        // Keys are lowercased with a fixed locale before matching, so case differences in the
        // clicked item key still reach the lowercase case labels.
        switch (itemkey.toLowerCase(Locale.ENGLISH)) {
            case "btn_batchgroup":
                this.addGroup(rows, entity);
                break;
            case BTN_BATCHMATERIAL:
                batchMaterial();
                break;
            case "bar_batchupdate": {
                // The trace span is closed by try-with-resources even if opening the form throws.
                try (TraceSpan span = Tracer.create("MaterialDataListPlugin", "itemClick:BatchUpdFieldHelper.showBatchUpdForm")) {
                    log.info("open BatchUpdForm, entity number: " + entity + ", " + "selected record num: " + rows.size());
                    BatchUpdFieldHelper.showBatchUpdForm(this.getView(), this.getPageCache(), entity, rows);
                }
                break;
            }
            default:
                break;
        }
    }

    private void batchMaterial() {
        // Opens the application materials list in a new main tab; nothing from the current
        // selection is passed along.
        ListShowParameter lsp = FormShowParameterUtil.getListShowParameter("bd_applicationmaterials", "bos_list", ShowType.MainNewTabPage, "_toolbar_");
        this.getView().showForm(lsp);
    }

    private void addGroup(ListSelectedRowCollection rows, String entity) {

        // An empty selection only shows a tip; nothing is loaded or opened.
        if (rows.size() <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MaterialDataListPlugin_0", "bd-master-formplugin", new Object[0]));
            return;
        }
        Map<String, Object> params = new HashMap<>(4);

        // A set, so a key that appears twice is counted once.
        Set<Long> ids = new HashSet<>();

        for (ListSelectedRow row : rows) {
            ids.add((Long) row.getPrimaryKeyValue());
        }

        // Only the createorg field is loaded for the selected records, keyed by id.
        Map<Object, DynamicObject> dataFromCache = BusinessDataServiceHelper.loadFromCache("bd_material", "createorg", new QFilter[]{new QFilter("id", "in", ids)});
        Set<Long> createorgs = new HashSet<>(dataFromCache.size());

        for (DynamicObject data : dataFromCache.values()) {
            Long createorgId = GroupStandardUtils.getDataByType(data.get("createorg"));
            createorgs.add(createorgId);
        }

        // All selected records must share one creating organization; e.g. records created by orgs
        // 100 and 200 give two set entries and stop here.
        if(createorgs.size()>1){
            this.getView().showTipNotification(ResManager.loadKDString("所选数据的创建组织必须保持一致。", "MaterialDataListPlugin_3", "bd-master-formplugin", new Object[0]));
            return;
        }

        // The business organization comes from the page cache under createOrg, and the permission
        // check parses it as a long id.
        String useOrg = this.getPageCache().get("createOrg");
        String appNumber = this.getView().getFormShowParameter().getAppId();

        //判断用户是否有组织业务维度的修改权限
        int editPermOrgId = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "DIM_ORG", Long.parseLong(useOrg), appNumber, "bd_material", "4715a0df000000ac");
        // A result of 0 means the user lacks the checked permission item for that organization in
        // this app on bd_material.
        if (editPermOrgId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有当前业务组织的“修改”权限。", "BASEDATA-E-034051", "bd-master-business", new Object[0]));
            return;
        }

        // The single creating organization must equal the business organization: a selection
        // created by org 100 passes with business org 100 and is rejected with business org 200.
        if(!(createorgs.contains(Long.valueOf(useOrg)))){
            this.getView().showTipNotification(ResManager.loadKDString("所选数据的创建组织和业务组织必须保持一致。", "MaterialDataListPlugin_4", "bd-master-formplugin", new Object[0]));
            return;
        }

        // Custom parameters for the category tree form: the target entity, the selected ids, the
        // business organization and the group standard currently chosen in the list's
        // cmbstandardlst field.
        params.put("entity", entity);
        params.put("dataIds", ids);
        params.put("createOrg",useOrg);
        params.put("standard",getModel().getValue("cmbstandardlst"));
        // Opened modally with no close callback, so this list is not notified when the form
        // closes.
        showDynamicForm("bd_grouptree", params, null, ShowType.Modal);
    }

    /**
     * Opens a form with a fixed caption; null params or a null callback are simply not set.
     */
    private void showDynamicForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(showType);
        fsp.setFormId(formId);
        fsp.setCaption(ResManager.loadKDString("物料分类", "MaterialDataListPlugin_5", "bd-master-formplugin", new Object[0]));
        if (params != null) {
            fsp.setCustomParams(params);
        }
        if (closeCallBack != null) {
            fsp.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(fsp);
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // 权限变更回调后刷新列表界面
        super.closedCallBack(closedCallBackEvent);
        String callBackId = closedCallBackEvent.getActionId();
        // Only the permChangeCallBack action clears the selection and reloads rows; other close
        // actions go only to the superclass.
        if ("permChangeCallBack".equals(callBackId)) {
            BillList billList = this.getControl("billlistap");
            billList.clearSelection();
            billList.refresh();
        }
        return;
    }

    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        super.afterQueryOfExport(e);
        DynamicObject[] queryValues = e.getQueryValues();
        List<DynamicObject> materials = new ArrayList<>(queryValues.length);
        DynamicObjectType materialType = null;
        Set<Long> materialIds = new HashSet<>(queryValues.length);
        DynamicObjectType groupstandardType = null;
        DynamicObjectType measureunitType = null;
        // The first pass collects every exported id and takes the entity type from the first row;
        // the entry collection types are taken from the first row once that type declares those
        // entries.
        for (DynamicObject row : queryValues) {
            materialIds.add(row.getLong("id"));
            if (materialType == null) {
                materialType = row.getDynamicObjectType();
            }
            if (groupstandardType == null && materialType.getProperty("entry_groupstandard") != null) {
                DynamicObjectCollection dynamicObjectCollection = row.getDynamicObjectCollection("entry_groupstandard");
                groupstandardType = dynamicObjectCollection.getDynamicObjectType();
            }
            if (measureunitType == null && materialType.getProperty("entryentity") != null) {
                DynamicObjectCollection measureunitCollections = row.getDynamicObjectCollection("entryentity");;
                measureunitType = measureunitCollections.getDynamicObjectType();
            }
        }
        // Enrichment runs only when the exported type has entry_groupstandard. An empty export
        // leaves materialType null and the rows unchanged, and unit data is also skipped whenever
        // that property is missing.
        if (materialType != null && materialType.getProperties().containsKey("entry_groupstandard")) {
            // Each helper is called once with all ids before the per-row loop, which then calls
            // its setExport method on every row.
            groupstandardQueryHelper.getGroupStand("bd_material", queryValues, materialType, groupstandardType, materialIds);
            materialUnitQueryHelper.getMaterialUnit("bd_material", queryValues, materialType, measureunitType, materialIds);
            for (DynamicObject dynamicObject : queryValues) {
                groupstandardQueryHelper.setExportGroupStand(materialType, dynamicObject);
                materialUnitQueryHelper.setExportMaterialUnit(materialType, measureunitType, dynamicObject);
                // A configproperties value of "1" is replaced by a single space in the export.
                if (materialType != null && materialType.getProperty("configproperties") != null && "1".equals(dynamicObject.getString("configproperties"))) {
                    dynamicObject.set("configproperties", " ");
                }
                materials.add(dynamicObject);
            }
            // The rows are handed back in their original order as a new array.
            e.setQueryValues(materials.toArray(new DynamicObject[0]));
        }
    }
}
