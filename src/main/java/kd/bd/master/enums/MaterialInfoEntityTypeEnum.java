package kd.bd.master.enums;

import kd.bos.entity.EntityMetadataCache;

/**
 * 物料业务信息页签对应的实体
 */
public enum MaterialInfoEntityTypeEnum {
	/**
	 * These codes match MaterialInfoEnum's tab keys one to one, so a new tab needs a constant in
	 * both enums.
	 */
	INVENTORY("inventoryinfo", "bd_materialinventoryinfo"),
	PURCHASE("purchaseinfo", "bd_materialpurchaseinfo"),
	SAL("salinfo", "bd_materialsalinfo"),
	MFT("mftinfo", "bd_materialmftinfo"),
	INSPECT("inspectinfo", "bd_inspect_cfg"),
	CAL("calinfo", "bd_materialcalinfo"),
	PLAN("planinfo", "mpdm_materialplan");

	private final String code;
	private final String entityType;

	MaterialInfoEntityTypeEnum(String code, String entityType) {
		this.code = code;
		this.entityType = entityType;
	}

	/**
	 * The business information entity of a tab key, or null for another key.
	 */
	public static String getEntityTypeByCode(String code) {
		for (MaterialInfoEntityTypeEnum info : values()) {
			if (info.code.equals(code)) {
				return info.entityType;
			}
		}
		return null;
	}

	/**
	 * The table of the business information entity of a tab key.
	 */
	public static String getTableByCode(String code) {
		// An unknown code gives a null entity type, which is passed to getDataEntityType as it is.
		return EntityMetadataCache.getDataEntityType(getEntityTypeByCode(code)).getAlias();
	}
}
