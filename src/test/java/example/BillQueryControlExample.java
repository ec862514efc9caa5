package example;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The host's part, and no more: opens the query-control form from its form file on the stand-in,
 * chooses the base-data type as a user does, saves, and prints what BillquerycontrolFormPlugin did.
 */
public class BillQueryControlExample {
    public static void main(String[] args) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bd_billquerycontrol");
        FormView form = FormView.open(parameter);
        // Neither whitelist is shown until a base-data type is chosen.
        System.out.println("opened: customer whitelist shown " + form.isVisible("cuswhitelist")
                + ", supplier whitelist shown " + form.isVisible("supwhitelist"));

        form.getModel().setValue("object", "bd_suppliersite");
        // Setting the type is what makes the plugin fill the lifecycle fields and switch the
        // whitelists. For bd_supplier these are "供应商状态" and "supplier_status", and only the
        // supplier whitelist shows.
        form.getModel().setValue("basedatatype", "bd_supplier");
        System.out.println("type bd_supplier: lifecycle " + form.getModel().getValue("lifecycle")
                + ", property " + form.getModel().getValue("lifecycleproperty")
                + ", customer whitelist shown " + form.isVisible("cuswhitelist")
                + ", supplier whitelist shown " + form.isVisible("supwhitelist"));

        // The form closes itself after saving, so the record is read back from storage by its key
        // rather than through the view.
        form.invokeOperation("save");
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(form.getModel().getDataEntity().getPkValue(), "bd_billquerycontrol");
        System.out.println("saved: " + saved.getString("object") + " / " + saved.getString("basedatatype")
                + " / " + saved.getString("lifecycleproperty") + "; form closed " + form.isClosed());
    }
}
