/*
 * Maps each material business-information tab key to its display name; getDescByCode scans the
 * seven constants in declaration order and returns the name of the first one whose key matches.
 */
package kd.bd.master.enums;

/**
 * 物料业务信息页签
 */
public enum MaterialInfoEnum {
	INVENTORY("inventoryinfo", "库存"),
	PURCHASE("purchaseinfo", "采购"),
	SAL("salinfo", "销售"),
	MFT("mftinfo", "生产"),
	INSPECT("inspectinfo", "质检"),
	CAL("calinfo", "核算"),
	PLAN("planinfo", "计划");

	private final String code;
	private final String desc;

	MaterialInfoEnum(String code, String desc) {
		this.code = code;
		this.desc = desc;
	}

	public String getCode() {
		return code;
	}

	/**
	 * The business information's name for a tab key, or "" for another key.
	 */
	public static String getDescByCode(String code) {
		for (MaterialInfoEnum info : values()) {
			if (info.code.equals(code)) {
				return info.desc;
			}
		}
		// A null key also ends here, since equals(null) is false for every constant.
		return "";
	}
}
