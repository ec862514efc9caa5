/*
 * Holds the string values of the supplier source combo; getValue returns each constant's stored
 * code.
 */
package kd.bd.master.enums;

/**
 * 供应商来源：供应商 source 下拉项
 */
public enum SupplierSourceEnum {
	/** 主数据自建 */
	MASTER_SLFE_ADD("1"),
	/** 供应商注册 */
	SUPPLIER_REGISTER("2"),
	/** 外部系统集成 */
	INTEGRATION("3");

	private final String value;

	SupplierSourceEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
