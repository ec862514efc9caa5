/*
 * Guards the supplier group standard list. Before each operation and each record hyperlink, it
 * reads a business organization id from the page cache under "createOrg" and checks the current
 * user's organization-dimension permission for that organization in the current app. If the id is
 * blank or the permission is missing, it cancels the event and shows a notification. Lookup lists
 * skip both checks. Organization F7s in the filter container are limited to the organizations that
 * GroupStandardUtils returns for the supplier entity in this app.
 */
package kd.bd.master.list;

import java.util.ArrayList;
import java.util.List;

import kd.bd.master.util.GroupStandardUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.FilterContainer;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Supplier Group Standard List Plugin
 * 
 *         供应商集团标准列表插件
 *
 */
public class SupplierGroupStandardListPlugin extends GroupStandardTempListPlugin {

    /**
     * Page cache key for the business organization id; the same text is also the option variable
     * name handed to delete, disable and enable.
     */
    public static final String PGCACHE_CREATEORG = "createOrg";
    public static final String PROP_CREATE_ORG = "createorg";

    public static final String OP_SAVE = "save";
    public static final String OP_DELETE = "delete";
    public static final String OP_NEW = "new";
    public static final String OP_DISABLE = "disable";
    public static final String OP_ENABLE = "enable";

    /**
     * The three export keys share one permission item and a fixed "export" label in the permission
     * tip; the three import keys below do the same with an "import" label.
     */
    public static final String OP_EXPORTLIST = "exportlist";
    public static final String OP_EXPORTLIST_EXPT = "exportlist_expt";
    public static final String OP_EXPORTLISTBYSELECTFIELDS = "exportlistbyselectfields";

    public static final String OP_IMPORTDATA = "importdata";
    public static final String OP_IMPORTDETAILS = "importdetails";
    public static final String OP_IMPORTTEMPLATELIST = "importtemplatelist";

    public static final String OP_COPY = "copy";
    /** 可指定采购目的 */
    public static final String TBL_DESIGNATEPURPOSE = "tbldesignatepurpose";

    @Override
    public void initialize() {
        // Registering this plugin on the filter container is what makes beforeF7Select run for the
        // container's reference fields.
        FilterContainer fc = this.getControl("filtercontainerap");
        fc.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 控制参数，是否是查找
        super.beforeDoOperation(args);
        // In lookup mode the list is open for picking records, so only the base class handling,
        // already run above, applies.
        ListShowParameter param = (ListShowParameter)this.getView().getFormShowParameter();
        if (param.isLookUp()) {
            return;
        }
        FormOperate operate = (FormOperate)args.getSource();
        String appNumber = this.getView().getFormShowParameter().getAppId();
        // 参见参数
        String createOrg = this.getPageCache().get(PGCACHE_CREATEORG);
        // 删除、禁用、启用，提交参数
        if (OP_DELETE.equalsIgnoreCase(operate.getOperateKey()) || OP_DISABLE.equalsIgnoreCase(operate.getOperateKey())
            || OP_ENABLE.equalsIgnoreCase(operate.getOperateKey())) {
            // The variable is set before the blank check, but a blank value leads to cancellation
            // just below anyway.
            operate.getOption().setVariableValue(PGCACHE_CREATEORG, createOrg);
        }
        // 业务组织为空
        if (StringUtils.isBlank(createOrg)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前业务组织为空，不允许操作。", "SupplierGroupStandardListPlugin_0",
                "bd-master-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        // Keys are compared case-insensitively; a key not listed, such as "save", leaves permItem
        // empty and returns below without any permission check.
        String permItem = "";
        String operateName = null;
        if (OP_NEW.equalsIgnoreCase(operate.getOperateKey()) || OP_COPY.equalsIgnoreCase(operate.getOperateKey())) {
            permItem = "47156aff000000ac";
        } else if (OP_DELETE.equalsIgnoreCase(operate.getOperateKey())) {
            permItem = "4715e1f1000000ac";
        } else if (OP_DISABLE.equalsIgnoreCase(operate.getOperateKey())) {
            permItem = "47160c2b000000ac";
        } else if (OP_ENABLE.equalsIgnoreCase(operate.getOperateKey())) {
            permItem = "4730fc5d000000ac";
        } else if (OP_EXPORTLIST.equalsIgnoreCase(operate.getOperateKey())
            || OP_EXPORTLIST_EXPT.equalsIgnoreCase(operate.getOperateKey())
            || OP_EXPORTLISTBYSELECTFIELDS.equalsIgnoreCase(operate.getOperateKey())) {
            permItem = "4730fc9f000004ae";
            operateName = ResManager.loadKDString("导出", "SupplierGroupStandardListPlugin_8", "bd-master-formplugin", new Object[0]);
        } else if (OP_IMPORTDATA.equalsIgnoreCase(operate.getOperateKey())
            || OP_IMPORTDETAILS.equalsIgnoreCase(operate.getOperateKey())
            || OP_IMPORTTEMPLATELIST.equalsIgnoreCase(operate.getOperateKey())) {
            permItem = "4730fc9f000003ae";
            operateName = ResManager.loadKDString("导入", "SupplierGroupStandardListPlugin_9", "bd-master-formplugin", new Object[0]);
        }

        if (StringUtils.isBlank(permItem)) {
            return;
        }
        if (StringUtils.isBlank(operateName)) {
            // For operations other than export and import, the operation's own name fills the %1$s
            // placeholder of the tip.
            operateName = operate.getOperateName().toString();
        }
        // 权限校验
        if (PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()), "DIM_ORG",
            Long.parseLong(createOrg), appNumber, "bd_suppliergroupstandard", permItem) == 0) {
            this.getView().showTipNotification(String
                .format(ResManager.loadKDString("该用户在当前业务组织下没有%1$s权限。", "SupplierGroupStandardListPlugin_5", "bd-master-formplugin", new Object[0]), operateName));
            args.setCancel(true);
            return;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs evt) {
        // 控制参数，是否是查找
        ListShowParameter param = (ListShowParameter)this.getView().getFormShowParameter();
        // Lookup lists open the record through the base behaviour with no organization or
        // permission check.
        if (param.isLookUp()) {
            super.billListHyperLinkClick(evt);
            return;
        }
        String appNumber = this.getView().getFormShowParameter().getAppId();
        // 参见参数
        String createOrg = this.getPageCache().get(PGCACHE_CREATEORG);
        // 业务组织为空
        if (StringUtils.isBlank(createOrg)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前业务组织为空，不允许操作。", "SupplierGroupStandardListPlugin_0",
                "bd-master-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        // 权限校验
        if (PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()), "DIM_ORG",
            Long.parseLong(createOrg), appNumber, "bd_suppliergroupstandard", "4715a0df000000ac") == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("该用户在当前业务组织下没有修改权限。", "SupplierGroupStandardListPlugin_7", "bd-master-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        super.billListHyperLinkClick(evt);
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        // Only references to bos_org are narrowed; other F7 fields keep their default filters.
        if (!"bos_org".equals(event.getRefEntityId())) {
            return;
        }
        // 应用编号
        String appNumber = this.getView().getFormShowParameter().getAppId();
        // Rows whose id is null are skipped; the others are turned into Long through toString, so
        // the id must be numeric text.
        DynamicObjectCollection orgCols = GroupStandardUtils.getOrgSet("bd_supplier", appNumber);
        List<Long> orgIds = new ArrayList<Long>();
        for (DynamicObject viewOrg : orgCols) {
            if (viewOrg.get("id") == null) {
                continue;
            }
            orgIds.add(Long.valueOf(viewOrg.get("id").toString()));
        }
        List<QFilter> filterList = new ArrayList<QFilter>();
        QFilter idsFilter = new QFilter("id", "in", orgIds);
        filterList.add(idsFilter);
        // When the supplier control view exists, its tree type and number go to the F7 as
        // orgFuncId and orgViewSchemeNumber; without it only the id filter applies.
        DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview("bd_supplier");
        if (ctrlview != null) {
            event.addCustomParam("orgFuncId", ctrlview.getString("treetype"));
            event.addCustomParam("orgViewSchemeNumber", ctrlview.getString("number"));
        }
        event.getQfilters().addAll(filterList);
    }

    @Override
    protected String getMasterEntityNumber() {
        return "bd_supplier";
    }

}
