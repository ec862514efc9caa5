/*
 * Narrows customer base-data lists by customer status. Either "true" custom param skips filtering
 * entirely. Otherwise the controlled entity is "bd_customer" by default, the "originFormId" param
 * for lookups, or the editing view's entity for fuzzy search. The matching "bd_billquerycontrol"
 * record's whitelist becomes an "in" filter on "customerstatus". With no such record, a single
 * fixed status id is used instead, and an empty whitelist adds no filter.
 */
package kd.bd.master;

import java.util.ArrayList;
import java.util.List;

import kd.bos.base.AbstractBasedataController;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BasedataControllerSourceEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

//参数：showAllListCustomer/setCusStatusShowAll：全显示，true显示所有客户状态数据
public class CustomerStatusFilterController extends AbstractBasedataController {
	private static final long serialVersionUID = 1L;

	public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
		Object showAllListSupplier = event.getListShowParameter().getCustomParam("showAllListCustomer");
		Object setShowAll = event.getListShowParameter().getCustomParam("setCusStatusShowAll");
		String entityType = "bd_customer";
		// "setCusStatusShowAll" must be exactly "true", while "showAllListCustomer" goes through
		// parseBoolean and so ignores case.
		if (setShowAll != null && "true".equals(setShowAll.toString())) {
			return;
		}
		if ((showAllListSupplier != null) && (Boolean.parseBoolean(showAllListSupplier.toString()))) {
			return;
		}
		if (event.getListShowParameter().isLookUp()) {
			entityType = (String) event.getListShowParameter().getCustomParam("originFormId");
			if (BasedataControllerSourceEnum.FUZZY.equals(event.getSourceEnum())) {
				BasedataEdit dt = (BasedataEdit) event.getSource();
				entityType = dt.getView().getEntityId();
			}
		}
		DynamicObject billquerycontrol = BusinessDataServiceHelper.loadSingleFromCache("bd_billquerycontrol",
				new QFilter[] { new QFilter("object", "=", entityType),
						new QFilter("basedatatype", "=", "bd_customer") });
		if (billquerycontrol != null) {
			DynamicObjectCollection cuswhitelist = billquerycontrol.getDynamicObjectCollection("cuswhitelist");
			if ((cuswhitelist != null) && (cuswhitelist.size() > 0)) {
				List<Long> ids = new ArrayList<>(cuswhitelist.size());
				for (DynamicObject customerStatus : cuswhitelist) {
					// Each whitelist row holds a status reference, read through its
					// "fbasedataid_id" column.
					ids.add(customerStatus.getLong("fbasedataid_id"));
				}
				event.getQfilters().add(new QFilter("customerstatus", "in", ids));
			}
		} else {
			event.getQfilters().add(new QFilter("customerstatus", "in", Long.valueOf("1122390034075371520")));
		}
	}
}
