/*
 * Maps a permission item id to the localized name of the operation it allows. Each of the six
 * known ids loads its name from the bd-master-formplugin resource under its own key, and any other
 * id comes back unchanged, so the caller always gets something it can show.
 */
package kd.bd.master.util;

import kd.bos.dataentity.resource.ResManager;

/**
 * 权限项对应的操作名称
 */
public class OperteUtils {

	/**
	 * The name of the operation a permission item allows, or the item itself for another item.
	 */
	public static String getOperteName(String permItemId) {
		// A switch on a String compares with equals on the argument, so a null id throws
		// NullPointerException instead of reaching the default branch.
		switch (permItemId) {
			case "47156aff000000ac":
				return ResManager.loadKDString("新增", "OperteUtils_0", "bd-master-formplugin", new Object[0]);
			case "4715a0df000000ac":
				return ResManager.loadKDString("修改", "OperteUtils_1", "bd-master-formplugin", new Object[0]);
			case "804f6478000000ac":
				return ResManager.loadKDString("提交", "OperteUtils_2", "bd-master-formplugin", new Object[0]);
			case "47162f66000000ac":
				return ResManager.loadKDString("审核", "OperteUtils_3", "bd-master-formplugin", new Object[0]);
			case "80513207000000ac":
				return ResManager.loadKDString("撤销", "OperteUtils_4", "bd-master-formplugin", new Object[0]);
			case "47165e8e000000ac":
				return ResManager.loadKDString("反审核", "OperteUtils_5", "bd-master-formplugin", new Object[0]);
			default:
				return permItemId;
		}
	}
}
