/*
 * Stand-in for the own plug-ins of the material's business-information forms (inventory, purchase,
 * sales, production, inspection, costing and plan), which are not in this tree: written from what
 * the material form passes them.
 */
package kd.bos.bd.plugin;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Opened from the material ("openFromMaterial"), a new record takes the material as its master and
 * the organisations and units the material passes, as far as the form has those fields; a form
 * given its record only as the custom param "id" (the plan) opens that record.
 */
public class MaterialBizInfoFormPlugin extends AbstractFormPlugin {
    private static final String[][] FIELD_PARAMS = {{"masterid", "materialid"}, {"createorg", "createorg"}, {"showcreateorg", "createorg"},
        {"useorg", "useorg"}, {"baseunit", "baseunit"}, {"minbatchunit", "minbatchunit"}};

    @Override
    public void initialize() {
        FormShowParameter parameter = getView().getFormShowParameter();
        if (parameter.getPkId() == null && parameter.getCustomParam("id") != null) {
            parameter.setPkId(parameter.getCustomParam("id"));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = getView().getFormShowParameter();
        if (Boolean.TRUE.equals(parameter.getCustomParam("openFromMaterial"))) {
            for (String[] fieldParam : FIELD_PARAMS) {
                if (getModel().getDataEntityType().getProperties().containsKey(fieldParam[0])) {
                    getModel().setValue(fieldParam[0], parameter.getCustomParam(fieldParam[1]));
                }
            }
        }
    }
}
