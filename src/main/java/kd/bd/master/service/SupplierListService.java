package kd.bd.master.service;

import java.util.HashMap;
import java.util.Map;

/**
 * 供应商地点列表：地点表及列表字段对应的列
 */
public class SupplierListService {

	/**
	 * These column names are written straight into getListDataSql's SQL, so only these list fields
	 * can be filtered there.
	 */
	private static final Map<String, String> COLUMNS = new HashMap<>();
	static {
		COLUMNS.put("id", "fid");
		COLUMNS.put("number", "fnumber");
		COLUMNS.put("name", "fname");
		COLUMNS.put("createorg", "fcreateorgid");
		COLUMNS.put("useorg", "fuseorgid");
		COLUMNS.put("enable", "fenable");
		COLUMNS.put("supmasterid", "fsupmasterid");
	}

	public String getTableName() {
		return "t_bd_suppliersite";
	}

	/**
	 * The column of a list field, or null for a field the table does not hold.
	 */
	public String getColumn(String property) {
		return COLUMNS.get(property);
	}
}
