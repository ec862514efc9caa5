package kd.bd.master.helper;

import java.util.Map;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 主数据
 */
public class MasterDataHelper {

	/**
	 * Whether only last-level groups may be assigned: the "groupnew" system parameter of the
	 * base-data app.
	 */
	public boolean getGroupNew() {
		Map<String, Object> param = SystemParamServiceHelper.loadAppParameterFromCache("bd");
		return param != null && Boolean.parseBoolean(String.valueOf(param.get("groupnew")));
	}
}
