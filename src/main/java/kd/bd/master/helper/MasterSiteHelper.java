package kd.bd.master.helper;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bd.master.service.SupplierListService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 主数据地点
 */
public class MasterSiteHelper {

	private final SupplierListService service;

	public MasterSiteHelper(SupplierListService service) {
		this.service = service;
	}

	/**
	 * The system parameters of the base-data app, such as enablesuppliersite.
	 */
	public static Map<String, Object> getSystemParam() {
		return SystemParamServiceHelper.loadAppParameterFromCache("bd");
	}

	/**
	 * The sites that an organisation uses, under the list's "=", "like" and "in" filters on site
	 * columns. The caller runs it without parameters, so ids are written as numbers and texts as
	 * quoted literals.
	 */
	public String getListDataSql(List<QFilter> qfs, String useOrgPk) {
		StringBuilder sql = new StringBuilder("select fid, fnumber, fname, fcreateorgid, fuseorgid, fenable from ")
				.append(service.getTableName()).append(" where 1 = 1");
		// The text "null" also counts as no organisation. Long.parseLong throws on non-numeric
		// text, so only digits reach the SQL.
		if (useOrgPk != null && !"null".equals(useOrgPk)) {
			sql.append(" and fuseorgid = ").append(Long.parseLong(useOrgPk));
		}
		for (QFilter qf : qfs) {
			// Null filters, fields that SupplierListService has no column for, and null values are
			// skipped. Operators other than "=", "like" and "in" are ignored.
			String column = qf == null ? null : service.getColumn(qf.getProperty());
			if (column == null || qf.getValue() == null) {
				continue;
			}
			if ("=".equals(qf.getCP()) || "like".equals(qf.getCP())) {
				sql.append(" and ").append(column).append(' ').append(qf.getCP()).append(' ').append(literal(qf.getValue()));
			} else if ("in".equals(qf.getCP()) && qf.getValue() instanceof Collection) {
				StringJoiner values = new StringJoiner(", ", " in (", ")");
				for (Object value : (Collection<?>) qf.getValue()) {
					values.add(literal(value));
				}
				// An empty "in" list becomes "1 = 0", so it matches no rows instead of producing
				// "in ()".
				sql.append(" and ").append(((Collection<?>) qf.getValue()).isEmpty() ? "1 = 0" : column + values);
			}
		}
		return sql.append(" order by fnumber").toString();
	}

	private static String literal(Object value) {
		if (value instanceof Number) {
			// Numbers are cut to long: 3.7 is written as 3.
			return String.valueOf(((Number) value).longValue());
		}
		// Single quotes are doubled inside the literal: it's becomes 'it''s'.
		return "'" + value.toString().replace("'", "''") + "'";
	}
}
