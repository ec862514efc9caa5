/*
 * Material group standard list plugin that gates operations and row hyperlinks by
 * organization-level permissions, except when the list is opened for lookup. The business
 * organization is read from the page cache under createOrg, and when it is blank, operations and
 * hyperlink clicks are cancelled with an error. Otherwise each operation key is mapped to a
 * permission item and checked for the current user against that organization on
 * bd_materialgroupstandard. A failed check cancels the action with a tip naming the operation.
 */
package kd.bd.master.list;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.FilterContainer;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class MaterialGroupStandardListPlugin extends GroupStandardTempListPlugin {

    public static final String PGCACHE_CREATEORG = "createOrg";
    public static final String PROP_CREATE_ORG = "createorg";
    public static final String OP_SAVE = "save";
    public static final String OP_DELETE = "delete";
    public static final String OP_NEW = "new";
    public static final String OP_DISABLE = "disable";
    public static final String OP_ENABLE = "enable";
    public static final String OP_EXPORTLIST = "exportlist";
    public static final String OP_EXPORTLIST_EXPT = "exportlist_expt";
    public static final String OP_EXPORTLISTBYSELECTFIELDS = "exportlistbyselectfields";
    public static final String OP_IMPORTDATA = "importdata";
    public static final String OP_IMPORTDETAILS = "importdetails";
    public static final String OP_IMPORTTEMPLATELIST = "importtemplatelist";
    public static final String OP_COPY = "copy";
    public static final String TBL_DESIGNATEPURPOSE = "tbldesignatepurpose";

    public MaterialGroupStandardListPlugin() {
    }

    /**
     * Registers this plugin as the filter container's before-F7-select listener, so its selection
     * hook runs for the list filters.
     */
    public void initialize() {
        FilterContainer fc = (FilterContainer) this.getControl("filtercontainerap");
        //子类特殊控件类型处理
        fc.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The superclass handler runs first, even in lookup mode.
        super.beforeDoOperation(args);
        ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
        // Lookup lists skip all organization and permission checks below.
        if (param.isLookUp()) {
            return;
        }
        FormOperate operate = (FormOperate) args.getSource();
        String createOrg = this.getPageCache().get(PGCACHE_CREATEORG);
        String appNumber = this.getView().getFormShowParameter().getAppId();
        // Delete, disable and enable carry the business organization as option variable createOrg;
        // this runs before the blank check, so the value is set even when the operation is then
        // cancelled.
        if (OP_DELETE.equalsIgnoreCase(operate.getOperateKey()) || OP_DISABLE.equalsIgnoreCase(operate.getOperateKey())
                || OP_ENABLE.equalsIgnoreCase(operate.getOperateKey())) {
            operate.getOption().setVariableValue(PGCACHE_CREATEORG, createOrg);
        }
        // Any non-lookup operation is cancelled while no business organization is cached.
        if (StringUtils.isBlank(createOrg)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前业务组织为空，不允许操作。", "MaterialGroupStandardListPlugin_0", "bd-master-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // 按操作确定需校验的权限项
        String permItem = "";
        String operateName = null;
        // Mapping: new and copy share one item; delete, disable and enable each have their own;
        // the three export keys use the export item and label; the three import keys use the
        // import item and label; any other key, e.g. save, leaves permItem blank.
        if (!OP_NEW.equalsIgnoreCase(operate.getOperateKey()) && !OP_COPY.equalsIgnoreCase(operate.getOperateKey())) {
            if (OP_DELETE.equalsIgnoreCase(operate.getOperateKey())) {
                permItem = "4715e1f1000000ac";
            } else if (OP_DISABLE.equalsIgnoreCase(operate.getOperateKey())) {
                permItem = "47160c2b000000ac";
            } else if (OP_ENABLE.equalsIgnoreCase(operate.getOperateKey())) {
                permItem = "4730fc5d000000ac";
            } else if (!OP_EXPORTLIST.equalsIgnoreCase(operate.getOperateKey())
                    && !OP_EXPORTLIST_EXPT.equalsIgnoreCase(operate.getOperateKey())
                    && !OP_EXPORTLISTBYSELECTFIELDS.equalsIgnoreCase(operate.getOperateKey())) {
                if (OP_IMPORTDATA.equalsIgnoreCase(operate.getOperateKey())
                        || OP_IMPORTDETAILS.equalsIgnoreCase(operate.getOperateKey())
                        || OP_IMPORTTEMPLATELIST.equalsIgnoreCase(operate.getOperateKey())) {
                    permItem = "4730fc9f000003ae";
                    operateName = ResManager.loadKDString("导入", "MaterialGroupStandardListPlugin_9", "bd-master-formplugin", new Object[0]);
                }
            } else {
                permItem = "4730fc9f000004ae";
                operateName = ResManager.loadKDString("导出", "MaterialGroupStandardListPlugin_8", "bd-master-formplugin", new Object[0]);
            }
        } else {
            permItem = "47156aff000000ac";
        }
        // A blank item means no permission check applies, so the operation proceeds.
        if (StringUtils.isBlank(permItem)) {
            return;
        }
        // Without an import or export label, the operation's own display name fills the message.
        if (StringUtils.isBlank(operateName)) {
            operateName = operate.getOperateName().toString();
        }
        // A result of 0 from checkPermission means denied; the user id from the request context is
        // parsed as a long.
        if (PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()), "DIM_ORG",
                Long.parseLong(createOrg), appNumber, "bd_materialgroupstandard", permItem) == 0) {
            // E.g. a denied export shows the message with the export label in place of %1$s.
            this.getView().showTipNotification(String.format(ResManager.loadKDString("该用户在当前业务组织下没有%1$s权限。", "MaterialGroupStandardListPlugin_5", "bd-master-formplugin", new Object[0]), operateName));
            args.setCancel(true);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs evt) {
        ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
        // Lookup mode goes straight to the default hyperlink handling.
        if (param.isLookUp()) {
            super.billListHyperLinkClick(evt);
            return;
        }
        String appNumber = this.getView().getFormShowParameter().getAppId();
        String createOrg = this.getPageCache().get(PGCACHE_CREATEORG);
        if (StringUtils.isBlank(createOrg)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前业务组织为空，不允许操作。", "MaterialGroupStandardListPlugin_0", "bd-master-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        // The hyperlink needs one fixed permission item, whatever the operation; a denial cancels
        // the click, and the superclass handler is not reached.
        if (PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()), "DIM_ORG",
                Long.parseLong(createOrg), appNumber, "bd_materialgroupstandard", "4715a0df000000ac") == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("该用户在当前业务组织下没有修改权限。", "MaterialGroupStandardListPlugin_7", "bd-master-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        super.billListHyperLinkClick(evt);
    }

    @Override
    protected String getMasterEntityNumber() {
        return "bd_material";
    }
}
