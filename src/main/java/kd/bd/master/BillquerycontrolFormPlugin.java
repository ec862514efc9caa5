/*
 * Sets up a query control form whose base data type is held as a plain string. Picking customer or
 * supplier fills the lifecycle label and lifecycle property name and shows only that type's
 * whitelist. Binding hides both whitelists when no type is set, otherwise the other type's, and a
 * successful save closes the form.
 */
package kd.bd.master;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.util.StringUtils;

public class BillquerycontrolFormPlugin extends  AbstractBasePlugIn {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        IDataEntityProperty property = e.getProperty();
        String propertyName = property.getName();
        if("basedatatype".equals(propertyName)){
            Object newValue = changeSet[0].getNewValue();
            // The new value is compared as a string; customer rows store lifecycle property
            // customerstatus and swap the whitelists so only the customer one is visible and
            // editable.
            if("bd_customer".equals(newValue)){
                getModel().setValue("lifecycle", ResManager.loadKDString("客户状态", "BillquerycontrolFormPlugin_0", "bd-master-formplugin"));
                getModel().setValue("lifecycleproperty","customerstatus");
                getView().setEnable(false, "supwhitelist");
                getView().setVisible(false, "supwhitelist");
                getView().setEnable(true, "cuswhitelist");
                getView().setVisible(true, "cuswhitelist");
            }else if("bd_supplier".equals(newValue)){
                getModel().setValue("lifecycle", ResManager.loadKDString("供应商状态", "BillquerycontrolFormPlugin_1", "bd-master-formplugin"));
                // Supplier selection stores lifecycle property supplier_status and shows only the
                // supplier whitelist.
                getModel().setValue("lifecycleproperty","supplier_status");
                getView().setEnable(false, "cuswhitelist");
                getView().setVisible(false, "cuswhitelist");
                getView().setEnable(true, "supwhitelist");
                getView().setVisible(true, "supwhitelist");
            }
        }

    }

    /**
     * 界面加载完成并开始绑定数据时触发
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String basedatatype = getModel().getDataEntity().getString("basedatatype");
        if(!StringUtils.isEmpty(basedatatype)){
            // A type other than customer or supplier leaves both whitelists as the layout defines
            // them.
            if("bd_customer".equals(basedatatype)){
                getView().setEnable(false, "supwhitelist");
                getView().setVisible(false, "supwhitelist");
            }else if("bd_supplier".equals(basedatatype)){
                getView().setEnable(false, "cuswhitelist");
                getView().setVisible(false, "cuswhitelist");
            }
        }else{
            getView().setVisible(false, "supwhitelist");
            getView().setVisible(false, "cuswhitelist");
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operation = afterDoOperationEventArgs.getOperateKey();
        // The form closes only when the save succeeded, so a failed save keeps it open with its
        // entered values.
        if("save".equals(operation)){
            if(afterDoOperationEventArgs.getOperationResult().isSuccess()){
                getView().invokeOperation("close");
            }
        }
    }
}
