/*
 * Adds a supplier status filter to supplier F7 and list queries, using the status whitelist kept
 * in the bd_billquerycontrol record for the form that opened the list. A lookup takes that form
 * from the originFormId custom parameter, or from the edit's own view when the search is fuzzy;
 * otherwise bd_supplier itself is used. The whole filter is skipped when the caller asks to show
 * all suppliers.
 */
package kd.bd.master;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.base.AbstractBasedataController;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BasedataControllerSourceEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 按单据查询控制中维护的供应商状态白名单过滤供应商；未维护时只允许默认供应商状态。
 */

public class SupplierStatusFilterController extends AbstractBasedataController {

    private static final long serialVersionUID = 1L;

    public SupplierStatusFilterController() {
    }

    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
        Object showAllListSupplier = event.getListShowParameter().getCustomParam("showAllListSupplier");
        Object setShowAll = event.getListShowParameter().getCustomParam("setSupStatusShowAll");
        String entityType = "bd_supplier";
        // Skipped when setSupStatusShowAll is exactly "true" or showAllListSupplier parses as
        // true; parseBoolean ignores case, so "TRUE" skips through the latter but not through the
        // former.
        if ((setShowAll == null || !"true".equals(setShowAll.toString())) && (showAllListSupplier == null || false == Boolean.parseBoolean(showAllListSupplier.toString()))) {
            if (event.getListShowParameter().isLookUp()) {
                entityType = (String) event.getListShowParameter().getCustomParam("originFormId");

                if (BasedataControllerSourceEnum.FUZZY.equals(event.getSourceEnum())) {
                    BasedataEdit dt = (BasedataEdit) event.getSource();
                    entityType = dt.getView().getEntityId();
                }

            }

            // The control record is matched on both the originating form and the supplier base
            // data type.
            QFilter[] qFilterArray = new QFilter[]{new QFilter("object", "=", entityType), new QFilter("basedatatype", "=", "bd_supplier")};
            DynamicObject billquerycontrol = BusinessDataServiceHelper.loadSingleFromCache("bd_billquerycontrol", qFilterArray);
            if (billquerycontrol != null) {
                DynamicObjectCollection supWhitelist = billquerycontrol.getDynamicObjectCollection("supwhitelist");
                // A control record with an empty whitelist adds no status filter at all, so every
                // status is allowed.
                if (supWhitelist != null && supWhitelist.size() > 0) {
                    List<Long> ids = new ArrayList<>(supWhitelist.size());
                    Iterator statusIterator = supWhitelist.iterator();

                    while (statusIterator.hasNext()) {
                        DynamicObject supplierStatus = (DynamicObject) statusIterator.next();
                        // fbasedataid_id holds the status id that each whitelist entry refers to.
                        ids.add(supplierStatus.getLong("fbasedataid_id"));
                    }

                    event.getQfilters().add(new QFilter("supplier_status", "in", ids));
                }
            } else {
                // 未配置查询控制时，仅允许默认供应商状态
                event.getQfilters().add(new QFilter("supplier_status", "in", 880835462149703680L));
            }
        }
    }
}
