package kd.bd.master.util;

/**
 * 地点查询语句
 */
public class MasterQuerySiteSql {

	/**
	 * The sites of a supplier (by its master id) that an organisation uses; none for a missing id
	 * ("null"). The caller runs it without parameters, so both ids are written as numbers.
	 */
	public static String getSupplierSiteQuerySql(String fsupmasterid, String useOrg) {
		// A missing master id gives "1 = 0", so the query returns no rows and useOrg is never
		// parsed. Otherwise Long.parseLong throws NumberFormatException on non-numeric text, so
		// only digits reach the SQL.
		String where = "null".equals(fsupmasterid) ? "1 = 0"
				: "fsupmasterid = " + Long.parseLong(fsupmasterid) + " and fuseorgid = " + Long.parseLong(useOrg);
		// Rows come back sorted by site number.
		return "select fnumber, fname, faddress, fbizfunction, fenable, fid, fcreateorgid, fuseorgid from t_bd_suppliersite"
				+ " where " + where + " order by fnumber";
	}
}
