package kd.bd.master.util;

import java.util.List;

import kd.bd.master.enums.MaterialInfoEnum;
import kd.bos.entity.operate.result.IOperateInfo;

/**
 * 业务信息操作错误信息
 */
public class ErrorInfoConverUtil {

	/**
	 * The errors of a business information operation, after the information's name; "" when there
	 * are none.
	 */
	public static String getErrorInfo(String tabKey, List<IOperateInfo> operateInfos) {
		// A null or empty list gives "" before the name is looked up.
		if (operateInfos == null || operateInfos.isEmpty()) {
			return "";
		}
		StringBuilder error = new StringBuilder(MaterialInfoEnum.getDescByCode(tabKey)).append("：");
		for (IOperateInfo info : operateInfos) {
			// Messages are joined with no separator: "A" and "B" give "Name：AB".
			error.append(info.getMessage());
		}
		return error.toString();
	}
}
