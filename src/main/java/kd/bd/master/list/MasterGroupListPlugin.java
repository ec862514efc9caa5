/*
 * Guards deletion in a tree list of business categories. When a delete is requested and the
 * selected primary keys include 1L, the operation is cancelled and a confirmation dialog is shown
 * instead, with a warning chosen by the list's entity type. Confirming re-invokes delete with the
 * groupflag option variable set to "true", which beforeDoOperation recognises, so the second pass
 * runs without prompting. The tree toolbar's iscontainnow control is shown or hidden from a custom
 * show parameter.
 */
package kd.bd.master.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractTreeListPlugin;

/**
 * 业务分类列表插件
 */
public class MasterGroupListPlugin extends AbstractTreeListPlugin {

    /**
     * Callback id that ties the confirmation dialog raised in beforeDoOperation to the branch in
     * confirmCallBack.
     */
    private static final String GROUPCOMFIRM = "groupcomfirm";
    /**
     * Operation option variable that marks a delete as already confirmed; only the string "true"
     * counts.
     */
    private static final String GROUP_FLAG = "groupflag";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        FormOperate formOperate = (FormOperate) args.getSource();
        String operation = formOperate.getOperateKey();

        // Only delete operations are inspected, matched case-insensitively; every other operation
        // passes through untouched.
        if ("delete".equalsIgnoreCase(operation)) {
            BillList billList = this.getView().getControl("billlistap");
            ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows();
            if (listSelectedRowCollection != null && listSelectedRowCollection.size() > 0) {
                // Copies the selected primary keys into a list, indexing getPrimaryKeyValues by
                // row position up to the collection size.
                List<Object> ids = new ArrayList<>(listSelectedRowCollection.size());
                for (int i = 0; i < listSelectedRowCollection.size(); i++) {
                    Object pkId = listSelectedRowCollection.getPrimaryKeyValues()[i];
                    ids.add(pkId);
                }
                // A prompt is needed only when key 1L is among the selection; e.g. selecting keys
                // 5 and 7 deletes directly, while 1 and 5 goes on to the flag check.
                if (ids.contains(1L)) {
                    // Skips the prompt when the operation carries groupflag="true", which is how
                    // the re-invoked delete from confirmCallBack gets through instead of raising
                    // another dialog.
                    if(!(formOperate.getOption().containsVariable(GROUP_FLAG) && "true".equals(formOperate.getOption().getVariableValue(GROUP_FLAG)))) {
                        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(GROUPCOMFIRM, this);
                        String entityName = billList.getEntityType().getName();
                        String confirmTip = "";
                        // The warning text depends on the entity: customer, supplier and material
                        // category lists each get their own localized message.
                        if ("bd_customergroup".equals(entityName)) {
                            confirmTip = ResManager.loadKDString("删除预置分类，可能会导致客户集成接口、客户保存操作、客户保存API等功能报错，请慎重考虑；确定要删除预置分类吗？",
                                    "MasterGroupListPlugin_1", "bd-master-formplugin");
                        } else if ("bd_suppliergroup".equals(entityName)) {
                            confirmTip = ResManager.loadKDString("删除预置分类，会导致供应商协同云、建筑项目云的供应商管理相关功能不可用，同时可能会导致供应商集成接口、供应商保存操作、供应商保存API等功能报错，请慎重考虑；确定要删除预置分类吗？",
                                    "MasterGroupListPlugin_2", "bd-master-formplugin");
                        }else if ("bd_materialgroup".equals(entityName)) {
                            confirmTip = ResManager.loadKDString("删除预置分类，可能会导致物料集成接口、物料保存操作、物料保存API等功能报错，请慎重考虑； 确定要删除预置分类吗？",
                                    "MasterGroupListPlugin_3", "bd-master-formplugin");
                        }

                        this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Delete, confirmCallBackListener);
                        // Cancelling here stops the original delete; deletion only happens later,
                        // through confirmCallBack, if the user confirms.
                        args.setCancel(true);
                    }
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Reacts only to this plugin's dialog and only to a Yes result; any other answer leaves
        // the selection undeleted.
        if (GROUPCOMFIRM.equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // A fresh option holding just the flag, so the re-run delete passes the check in
            // beforeDoOperation.
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(GROUP_FLAG, "true");
            this.getView().invokeOperation("delete", operateOption);
        }
    }

    /**
     * 初始化树工具栏
     */
    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        // If the custom parameter is absent, the control keeps whatever visibility it already had.
        if (this.getView().getFormShowParameter().getCustomParams().containsKey("iscontainnow")) {
            Boolean iscontainnow = (Boolean) this.getView().getFormShowParameter().getCustomParam("iscontainnow");
            // Only an explicit false hides the control; true or a null value shows it.
            if (iscontainnow != null && iscontainnow == false) {
                this.getView().setVisible(false, new String[]{"iscontainnow"});
            } else {
                this.getView().setVisible(true, new String[]{"iscontainnow"});
            }
        }
    }
}
