package kd.bd.master.helper;

import java.util.Map;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 物料等主数据服务
 */
public class MaterialServiceHelper {

	/**
	 * The bill parameters of a form, such as enablesource of bd_supplier.
	 */
	public static Map<String, Object> getBillParameterWithForm(String formId) {
		return SystemParamServiceHelper.loadBillParameterFromCache(formId);
	}
}
