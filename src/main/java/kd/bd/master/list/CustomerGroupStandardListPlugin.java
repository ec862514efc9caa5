/*
 * Customer group standard list plugin that gates edits and operations on the business organisation
 * stored under createOrg in the page cache. Outside lookup mode, a hyperlink click and most
 * operations need that organisation to be present and the user to hold a permission item for
 * bd_customergroupstandard on it in the DIM_ORG dimension; otherwise a notice is shown and the
 * event is cancelled. beforeDoOperation picks the permission item from the operation key and also
 * copies the organisation into the option of delete, disable and enable.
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

public class CustomerGroupStandardListPlugin extends GroupStandardTempListPlugin {
   /**
    * Page cache key under which the current business organisation id is held; the methods below
    * parse it as a decimal long.
    */
   public static final String PGCACHE_CREATEORG = "createOrg";
   public static final String PROP_CREATE_ORG = "createorg";
   public static final String TBL_DESIGNATEPURPOSE = "tbldesignatepurpose";
   public static final String TBL_CUSTOMERGROUP = "tblcustomergroup";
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

   /**
    * Registers this plugin as the filter container's before-F7-select listener, so F7 lookups in
    * the list filter reach it.
    */
   public void initialize() {
      FilterContainer fc = (FilterContainer)this.getControl("filtercontainerap");
      fc.addBeforeF7SelectListener(this);
   }

   public void billListHyperLinkClick(HyperLinkClickArgs evt) {
      ListShowParameter param = (ListShowParameter)this.getView().getFormShowParameter();
      // In lookup mode the click goes straight to the parent handler with no organisation or
      // permission check.
      if (param.isLookUp()) {
         super.billListHyperLinkClick(evt);
      } else {
         String appNumber = this.getView().getFormShowParameter().getAppId();
         String createOrg = this.getPageCache().get("createOrg");
         if (StringUtils.isBlank(createOrg)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前业务组织为空，不允许操作。", "CustomerGroupStandardListPlugin_0", "bd-master-formplugin", new Object[0]));
            evt.setCancel(true);
         } else {
            // The user id is read as a string via getUserId() and parsed to long; a
            // checkPermission result of 0 cancels the click.
            if (PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()), "DIM_ORG", Long.parseLong(createOrg), appNumber, "bd_customergroupstandard", "4715a0df000000ac") == 0) {
               this.getView().showTipNotification(ResManager.loadKDString("该用户在当前业务组织下没有修改权限。", "CustomerGroupStandardListPlugin_7", "bd-master-formplugin", new Object[0]));
               evt.setCancel(true);
            } else {
               super.billListHyperLinkClick(evt);
            }

         }
      }
   }

   public void beforeDoOperation(BeforeDoOperationEventArgs args) {
      super.beforeDoOperation(args);
      ListShowParameter param = (ListShowParameter)this.getView().getFormShowParameter();
      if (!param.isLookUp()) {
         FormOperate operate = (FormOperate)args.getSource();
         String appNumber = this.getView().getFormShowParameter().getAppId();
         String createOrg = this.getPageCache().get("createOrg");
         // These three operations carry the cached organisation in their option as createOrg. This
         // runs before the blank check, so the value is set even when the operation is then
         // cancelled.
         if ("delete".equalsIgnoreCase(operate.getOperateKey()) || "disable".equalsIgnoreCase(operate.getOperateKey()) || "enable".equalsIgnoreCase(operate.getOperateKey())) {
            String useOrgId = this.getPageCache().get("createOrg");
            operate.getOption().setVariableValue("createOrg", useOrgId);
         }

         if (StringUtils.isBlank(createOrg)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前业务组织为空，不允许操作。", "CustomerGroupStandardListPlugin_0", "bd-master-formplugin", new Object[0]));
            args.setCancel(true);
         } else {
            // permItem stays empty for keys not listed, so those return below without a check.
            // Example: "exportlistbyselectfields" gets the export item and the export name,
            // "importdetails" gets the import item and the import name, and "save" gets neither.
            String permItem = "";
            String operateName = null;
            if (!"new".equalsIgnoreCase(operate.getOperateKey()) && !"copy".equalsIgnoreCase(operate.getOperateKey())) {
               if ("delete".equalsIgnoreCase(operate.getOperateKey())) {
                  permItem = "4715e1f1000000ac";
               } else if ("disable".equalsIgnoreCase(operate.getOperateKey())) {
                  permItem = "47160c2b000000ac";
               } else if ("enable".equalsIgnoreCase(operate.getOperateKey())) {
                  permItem = "4730fc5d000000ac";
               } else if (!"exportlist".equalsIgnoreCase(operate.getOperateKey()) && !"exportlist_expt".equalsIgnoreCase(operate.getOperateKey()) && !"exportlistbyselectfields".equalsIgnoreCase(operate.getOperateKey())) {
                  if ("importdata".equalsIgnoreCase(operate.getOperateKey()) || "importdetails".equalsIgnoreCase(operate.getOperateKey()) || "importtemplatelist".equalsIgnoreCase(operate.getOperateKey())) {
                     permItem = "4730fc9f000003ae";
                     operateName = ResManager.loadKDString("导入", "CustomerGroupStandardListPlugin_9", "bd-master-formplugin", new Object[0]);
                  }
               } else {
                  permItem = "4730fc9f000004ae";
                  operateName = ResManager.loadKDString("导出", "CustomerGroupStandardListPlugin_8", "bd-master-formplugin", new Object[0]);
               }
            } else {
               permItem = "47156aff000000ac";
            }

            if (StringUtils.isBlank(permItem)) {
               return;
            }

            // Keys without a localized name here, such as delete or new, use the operation's own
            // name in the notice.
            if (StringUtils.isBlank(operateName)) {
               operateName = operate.getOperateName().toString();
            }

            // The %1$s placeholder in the notice receives operateName.
            if (PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()), "DIM_ORG", Long.parseLong(createOrg), appNumber, "bd_customergroupstandard", permItem) == 0) {
               this.getView().showTipNotification(String.format(ResManager.loadKDString("该用户在当前业务组织下没有%1$s权限。", "CustomerGroupStandardListPlugin_5", "bd-master-formplugin", new Object[0]), operateName));
               args.setCancel(true);
            }

         }
      }
   }

   /**
    * Supplies bd_customer as the master entity number to GroupStandardTempListPlugin.
    */
   protected String getMasterEntityNumber() {
      return "bd_customer";
   }
}
