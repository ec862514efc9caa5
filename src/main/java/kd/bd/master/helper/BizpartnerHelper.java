/*
 * Reads the business-partner switch and links customers or suppliers to one business partner. Both
 * public update methods pass their entity key to updateBizPartner, and the instance holds no
 * state.
 */
package kd.bd.master.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 商务伙伴
 */
public class BizpartnerHelper {

	/**
	 * Whether business partners are switched on: the "enablepartner" system parameter of the base-data app.
	 */
	public static boolean isEnablepartner() {
		Map<String, Object> param = SystemParamServiceHelper.loadAppParameterFromCache("bd");
		// A missing map or parameter turns into the string "null", which parses as false, so in
		// that case partners count as switched off.
		return param != null && Boolean.parseBoolean(String.valueOf(param.get("enablepartner")));
	}

	public void updateCustomerBizPartner(List<Long> customerIds, Long bizpartnerId) {
		updateBizPartner("bd_customer", customerIds, bizpartnerId);
	}

	public void updateSupplierBizPartner(List<Long> supplierIds, Long bizpartnerId) {
		updateBizPartner("bd_supplier", supplierIds, bizpartnerId);
	}

	/**
	 * Sets the business partner of the records and saves them.
	 */
	private void updateBizPartner(String entity, List<Long> ids, Long bizpartnerId) {
		// The partner is loaded once, the same object is set on every record, and the whole batch
		// is then saved in one call.
		DynamicObject bizpartner = BusinessDataServiceHelper.loadSingle(bizpartnerId, "bd_bizpartner");
		DynamicObject[] datas = BusinessDataServiceHelper.load(entity, "id,bizpartner", new QFilter[] { new QFilter("id", "in", ids) });
		for (DynamicObject data : datas) {
			data.set("bizpartner", bizpartner);
		}
		SaveServiceHelper.save(datas);
	}
}
