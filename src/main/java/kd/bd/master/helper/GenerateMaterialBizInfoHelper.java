package kd.bd.master.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生成物料业务信息
 */
public class GenerateMaterialBizInfoHelper {

	/**
	 * The business organisation may create the target business information.
	 */
	public static void beforeGenerateChecking(String bizOrg, String tgtMainType) {
		DynamicObject org = BusinessDataServiceHelper.loadSingle(Long.valueOf(bizOrg), "bos_org");
		// If no organisation loads, the message shows the id in place of the name.
		afterConvertChecking(bizOrg, org == null ? bizOrg : org.getString("name"), tgtMainType);
	}

	/**
	 * The organisation may create the target business information under its control strategy.
	 */
	public static void afterConvertChecking(String createorgId, String createorgName, String tgtMainType) {
		if (!MasterDataHelper.hasOrgPermission(Long.valueOf(createorgId), tgtMainType)) {
			// %1$s is the organisation name and %2$s the target entity's display name.
			throw new KDBizException(String.format(ResManager.loadKDString("组织%1$s无%2$s创建权限。", "GenerateMaterialBizInfoHelper_0", "bd-master-formplugin", new Object[0]),
					createorgName, EntityMetadataCache.getDataEntityType(tgtMainType).getDisplayName()));
		}
	}

	/**
	 * New business information is saved under the business organisation, shown as its creator.
	 */
	public static void setTargetBillFields(ExtendedDataEntity[] entitys, String bizOrg, String tgtMainType) {
		// "0" means no organisation, and the target keeps its own createorg.
		DynamicObject org = "0".equals(bizOrg) ? null : BusinessDataServiceHelper.loadSingle(Long.valueOf(bizOrg), "bos_org");
		for (ExtendedDataEntity entity : entitys) {
			DynamicObject target = entity.getDataEntity();
			if (org != null) {
				target.set("createorg", org);
			}
			// This is set after createorg, so showcreateorg always mirrors the final creator.
			target.set("showcreateorg", target.get("createorg"));
			target.set("status", "A");
		}
	}
}
