/*
 * Customer list plugin that adds batch grouping, batch field update, business partner reassignment
 * and group standard columns in export. Toolbar clicks route to addGroup or the batch update form.
 * A successful changebizpartner operation opens a modal business partner picker, and
 * closedCallBack takes the picked partner and updates every selected customer. Grouping and
 * reassignment share one rule: all selected customers must have the same creation organisation,
 * and it must equal the organisation stored under createOrg in the page cache. Export rows get
 * their group standard entries filled in by GroupstandardQueryHelper before they are written.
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
import kd.bos.form.CloseCallBack;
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

public class CustomerDataListPlugin extends MasterDataListBaseFormPlugin {
   private static final Log log = LogFactory.getLog(CustomerDataListPlugin.class);
   /**
    * Per-instance helpers: one fills group standard data during export, the other updates the
    * customers' business partner after the picker closes.
    */
   private GroupstandardQueryHelper groupstandardQueryHelper = new GroupstandardQueryHelper();
   private BizpartnerHelper bizpartnerHelper = new BizpartnerHelper();

   protected String getType() {
      return "bd_customer";
   }

   public void itemClick(ItemClickEvent evt) {
      super.itemClick(evt);
      String itemkey = evt.getItemKey();
      // Rows are read from the billlistap control at click time, so both branches act on the
      // current selection.
      BillList billList = (BillList)this.getView().getControl("billlistap");
      ListSelectedRowCollection rows = billList.getSelectedRows();
      String entity = "bd_customer";
      // Lower-casing with Locale.ENGLISH keeps key matching independent of the default locale;
      // under a Turkish locale, for example, "I" would not become "i".
      switch(itemkey.toLowerCase(Locale.ENGLISH)) {
         case "btn_batchgroup":
            this.addGroup(rows, entity);
            break;
         case "bar_batchupdate": {
            // The span covers opening the batch update form and closes in finally; a close failure
            // is suppressed under any error thrown by the form call.
            TraceSpan span = Tracer.create("CustomerDataListPlugin", "itemClick:BatchUpdFieldHelper.showBatchUpdForm");
            Throwable primaryError = null;

            try {
               log.info("open BatchUpdForm, entity number: " + entity + ", selected record num: " + rows.size());
               BatchUpdFieldHelper.showBatchUpdForm(this.getView(), this.getPageCache(), entity, rows);
            } catch (Throwable error) {
               primaryError = error;
               throw error;
            } finally {
               if (span != null) {
                  if (primaryError != null) {
                     try {
                        span.close();
                     } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                     }
                  } else {
                     span.close();
                  }
               }

            }
            break;
         }
         default:
            break;
      }

   }

   public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
      super.afterDoOperation(afterDoOperationEventArgs);
      FormOperate oper = (FormOperate)afterDoOperationEventArgs.getSource();
      // The picker opens only after the changebizpartner operation itself succeeded; a failed
      // operation leaves the list as it is.
      if ("changebizpartner".equals(oper.getOperateKey()) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
         BillList billList = (BillList)this.getView().getControl("billlistap");
         ListSelectedRowCollection rows = billList.getSelectedRows();
         log.info("open changeBizPartner, selected record num: " + rows.size());
         this.changeBizPartner(rows);
      }

   }

   /**
    * Checks run in order: something is selected, there is one shared creation organisation, the
    * user has permission on the cached organisation, and that organisation matches the shared one.
    * The first failure shows a tip and stops; otherwise the bd_grouptree form opens modally with
    * the ids, the organisation and the standard chosen in cmbstandardlst.
    */
   private void addGroup(ListSelectedRowCollection rows, String entity) {
      if (rows.size() <= 0) {
         this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CustomerDataListPlugin_0", "bd-master-formplugin", new Object[0]));
      } else {
         Set<Long> ids = new HashSet<>(rows.size());

         for (ListSelectedRow row : rows) {
            ids.add((Long)row.getPrimaryKeyValue());
         }

         // Only createorg is loaded for the selected ids, and GroupStandardUtils.getDataByType
         // yields a Long for each, so the organisations can be compared in a set.
         Map<Object, DynamicObject> dataFromCache = BusinessDataServiceHelper.loadFromCache("bd_customer", "createorg", new QFilter[]{new QFilter("id", "in", ids)});
         Set<Long> createorgs = new HashSet<>(dataFromCache.size());

         for (DynamicObject data : dataFromCache.values()) {
            Long createorgId = GroupStandardUtils.getDataByType(data.get("createorg"));
            createorgs.add(createorgId);
         }

         // Example: customers from organisations 100 and 200 give a set of size 2 and stop here;
         // if no record loads, the set is empty, passes this test and then fails the contains
         // check below.
         if (createorgs.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("所选数据的创建组织必须保持一致。", "CustomerDataListPlugin_3", "bd-master-formplugin", new Object[0]));
         } else {
            String appNumber = this.getView().getFormShowParameter().getAppId();
            // The cached createOrg is parsed with Long.parseLong, so a missing or non-numeric
            // entry throws rather than showing a tip; a checkPermission result of 0 is treated as
            // denied.
            if (PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "DIM_ORG", Long.parseLong(this.getPageCache().get("createOrg")), appNumber, "bd_customer", "4715a0df000000ac") == 0) {
               this.getView().showTipNotification(ResManager.loadKDString("您没有当前业务组织的“修改”权限。", "BASEDATA-E-701611", "bd-master-business", new Object[0]));
            } else {
               String useOrg = this.getPageCache().get("createOrg");
               if (!createorgs.contains(Long.valueOf(useOrg))) {
                  this.getView().showTipNotification(ResManager.loadKDString("所选数据的创建组织和业务组织必须保持一致。", "CustomerDataListPlugin_4", "bd-master-formplugin", new Object[0]));
               } else {
                  Map<String, Object> params = new HashMap<>();
                  params.put("entity", entity);
                  params.put("dataIds", ids);
                  params.put("createOrg", this.getPageCache().get("createOrg"));
                  params.put("standard", this.getModel().getValue("cmbstandardlst"));
                  this.getView().showForm(FormShowParameterUtil.getDynamicForm("bd_grouptree", params, null, ShowType.Modal, ResManager.loadKDString("客户分类", "CustomerDataListPlugin_1", "bd-master-formplugin", new Object[0])));
               }
            }
         }
      }
   }

   /**
    * Applies the same organisation rules as addGroup but without the permission check, and ends by
    * opening a modal bos_listf7 list of bd_bizpartner records; an empty selection returns
    * silently.
    */
   private void changeBizPartner(ListSelectedRowCollection rows) {
      if (rows.size() <= 0) {
         return;
      }

      List<Long> ids = new ArrayList<>(rows.size());

      for (ListSelectedRow row : rows) {
         ids.add((Long)row.getPrimaryKeyValue());
      }

      Map<Object, DynamicObject> dataFromCache = BusinessDataServiceHelper.loadFromCache("bd_customer", "createorg", new QFilter[]{new QFilter("id", "in", ids)});
      Set<Long> createorgs = new HashSet<>(dataFromCache.size());

      for (DynamicObject data : dataFromCache.values()) {
         Long createorgId = GroupStandardUtils.getDataByType(data.get("createorg"));
         createorgs.add(createorgId);
      }

      if (createorgs.size() > 1) {
         this.getView().showTipNotification(ResManager.loadKDString("所选数据的创建组织必须保持一致。", "CustomerDataListPlugin_3", "bd-master-formplugin", new Object[0]));
      } else {
         String useOrg = this.getPageCache().get("createOrg");
         if (!createorgs.contains(Long.valueOf(useOrg))) {
            this.getView().showTipNotification(ResManager.loadKDString("所选数据的创建组织和业务组织必须保持一致。", "CustomerDataListPlugin_4", "bd-master-formplugin", new Object[0]));
         } else {
            // The CloseCallBack action id "bd_bizpartner" is what closedCallBack matches to pick
            // up the chosen partner.
            this.getView().showForm(FormShowParameterUtil.getListShowParameterCcb("bd_bizpartner", "bos_listf7", ShowType.Modal, "_toolbar_", new CloseCallBack(this, "bd_bizpartner")));
         }
      }

   }

   /**
    * Only the first returned row is used, and a primary key of 0L counts as no choice; the update
    * runs only if the list still has a selection when the picker closes.
    */
   public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
      super.closedCallBack(closedCallBackEvent);
      if ("bd_bizpartner".equals(closedCallBackEvent.getActionId())) {
         ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
         if (listSelectedRowCollection != null) {
            ListSelectedRow id = listSelectedRowCollection.get(0);
            if (id != null && !id.getPrimaryKeyValue().equals(0L)) {
               BillList billList = (BillList)this.getView().getControl("billlistap");
               ListSelectedRowCollection rows = billList.getSelectedRows();
               if (rows.size() > 0) {
                  List<Long> ids = new ArrayList<>(rows.size());

                  for (ListSelectedRow row : rows) {
                     ids.add(Long.valueOf(row.toString()));
                  }

                  // Any exception from the update is shown as an error notification with its
                  // message, so the success tip appears only when the update returned normally.
                  try {
                     this.bizpartnerHelper.updateCustomerBizPartner(ids, Long.valueOf(id.toString()));
                     this.getView().showSuccessNotification(ResManager.loadKDString("客户修改商务伙伴成功。", "CustomerDataListPlugin_6", "bd-master-formplugin", new Object[0]));
                  } catch (Exception ex) {
                     this.getView().showErrorNotification(ex.getMessage());
                  }

               }
            }
         }
      }
   }

   /**
    * Collects the exported ids and the row types. Only when rows carry an entry_groupstandard
    * entry does it query group standards for all ids at once and set each row's export values
    * before replacing the query result.
    */
   public void afterQueryOfExport(AfterQueryOfExportEvent e) {
      super.afterQueryOfExport(e);
      DynamicObject[] queryValues = e.getQueryValues();
      List<DynamicObject> datas = new ArrayList<>(queryValues.length);
      Set<Long> ids = new HashSet<>(queryValues.length);
      DynamicObjectType dynamicObjectType = null;
      DynamicObjectType groupstandardType = null;

      for (DynamicObject row : queryValues) {
         ids.add(row.getLong("id"));
         // Types are taken from the first row; an empty export leaves dynamicObjectType null, so
         // the block below is skipped and the query values stay unchanged.
         if (dynamicObjectType == null) {
            dynamicObjectType = row.getDynamicObjectType();
         }

         if (groupstandardType == null && dynamicObjectType.getProperty("entry_groupstandard") != null) {
            groupstandardType = row.getDynamicObjectCollection("entry_groupstandard").getDynamicObjectType();
         }
      }

      if (dynamicObjectType != null && dynamicObjectType.getProperties().containsKey("entry_groupstandard")) {
         this.groupstandardQueryHelper.getGroupStand("bd_customer", queryValues, dynamicObjectType, groupstandardType, ids);

         for (DynamicObject customer : queryValues) {
            this.groupstandardQueryHelper.setExportGroupStand(dynamicObjectType, customer);
            datas.add(customer);
         }

         // The rows put back are the same objects, in the same order, after setExportGroupStand
         // has filled them.
         e.setQueryValues(datas.toArray(new DynamicObject[0]));
      }
   }
}
