package kd.bd.master.enums;

/**
 * 伙伴类型：客户、供应商的 type 下拉项
 */
public enum PartnerType {
	/** 法人企业 */
	COMPANY("1"),
	/** 非法人企业 */
	UNINCORPORATED("2"),
	/** 非企业单位 */
	NON_ENTERPRISE("3"),
	/** 个人 */
	PERSON("4");

	/**
	 * The stored combo value, "1" to "4" in declaration order. Compare with getValue, not
	 * ordinal().
	 */
	private final String value;

	PartnerType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
