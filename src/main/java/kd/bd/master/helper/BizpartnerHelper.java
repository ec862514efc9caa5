package kd.bd.master.helper;

import java.util.Map;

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
		return param != null && Boolean.parseBoolean(String.valueOf(param.get("enablepartner")));
	}
}
