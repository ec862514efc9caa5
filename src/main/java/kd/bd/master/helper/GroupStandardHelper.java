package kd.bd.master.helper;

/**
 * 分类标准
 */
public class GroupStandardHelper {

	/**
	 * The group entity of a master entity, e.g. bd_customer gives bd_customergroup.
	 */
	public static String getGroupNumber(String entity) {
		return entity + "group";
	}
}
