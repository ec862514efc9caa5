/*
 * Builds the bank account type combo items from four localised names, valued "1" to "4" in array
 * order.
 */
package kd.bd.master.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboItem;

/**
 * 银行信息初始数据
 */
public class BankInfoDataInitHelper {

	/**
	 * The bank account types.
	 */
	public static List<ComboItem> getBankAccountTypeComboList() {
		String[] types = { ResManager.loadKDString("基本存款账户", "BankInfoDataInitHelper_0", "bd-master-formplugin", new Object[0]),
				ResManager.loadKDString("一般存款账户", "BankInfoDataInitHelper_1", "bd-master-formplugin", new Object[0]),
				ResManager.loadKDString("专用存款账户", "BankInfoDataInitHelper_2", "bd-master-formplugin", new Object[0]),
				ResManager.loadKDString("临时存款账户", "BankInfoDataInitHelper_3", "bd-master-formplugin", new Object[0]) };
		List<ComboItem> items = new ArrayList<>(types.length);
		for (int i = 0; i < types.length; i++) {
			// Values are 1-based: index 0 gives "1" and index 3 gives "4", so reordering the array
			// changes which name each stored value shows.
			items.add(new ComboItem(new LocaleString(types[i]), String.valueOf(i + 1)));
		}
		return items;
	}
}
