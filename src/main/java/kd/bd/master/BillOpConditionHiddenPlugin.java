/*
 * Sets up a condition-filter form for a bill entity whose number comes from the "entitynumber"
 * parameter. The expression tab is always hidden. When "onlyheadfield" parses as true, filter
 * columns are built from the entity's main-entity fields only. Columns with three or more path
 * segments are then removed, along with two-segment columns that point at entry fields of a
 * referenced basedata. What remains is loaded into the filter grid.
 */
package kd.bd.master;

import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryType;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 仅显示主实体字段时，从过滤条件中移除多级字段
 * 以及主实体基础资料字段下的分录字段
 */
public class BillOpConditionHiddenPlugin extends AbstractFormPlugin {



	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The tab is hidden whether or not the main-entity-only mode is used.
		this.getView().setVisible(Boolean.FALSE, "tabpageap_expression");

		String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entitynumber");
		String onlyHeadField = (String) this.getView().getFormShowParameter().getCustomParam("onlyheadfield");
		// A blank value, or any text other than "true" in any case, leaves the filter grid
		// untouched.
		boolean isOnlyMainEntityField = !StringUtils.isBlank(onlyHeadField) && Boolean.parseBoolean(onlyHeadField);

		if (isOnlyMainEntityField) {
			FilterGrid filterGrid = this.getView().getControl("ffiltergrid");

			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);

			GetFilterFieldsParameter para = new GetFilterFieldsParameter(mainEntityType);

			para.setOnlyMainEntityField(true);
			para.setbCompatibleProductMode(false);
			para.setNeedAliasEmptyFieldProp(false);

			List<Map<String, Object>> createFilterColumns = EntityTypeUtil.createFilterColumns(para);
			// Pruning edits the list in place, so it must happen before the list is passed to the
			// grid.
			removeIllegalFiled(mainEntityType,createFilterColumns);
			filterGrid.setEntityNumber(mainEntityType.getName());
			filterGrid.setFilterColumns(createFilterColumns);
		}
	}
	/**
	 * 移除三级及以上的字段，以及基础资料分录下的字段
	 * @param mainEntityType  主实体
	 * @param createFilterColumns 过滤字段
	 */
	private void removeIllegalFiled(MainEntityType mainEntityType, List<Map<String, Object>> createFilterColumns) {
		Map<String, Set<String>> removeProps = getEntityBaseDataEntryFiled(mainEntityType);
		Iterator<Map<String, Object>> iterator = createFilterColumns.iterator();
		while (iterator.hasNext()){
			Map<String, Object> map = iterator.next();
			String entityId = (String) map.get("entityId");
			// Columns without an entityId are always kept.
			if (entityId == null) {
				continue;
			}
			String fieldName = (String) map.get("fieldName");
			String[] split = fieldName.split("\\.");
			// For example, "customer.group.name" splits into three parts and is removed whatever
			// its entity.
			if (split.length>=3){
				iterator.remove();
				continue;
			}
			// A two-part name such as "customer.x" is removed when x is listed under the column's
			// entityId in the map from getEntityBaseDataEntryFiled.
			if (split.length > 1) {
				Set<String> removePropSet = removeProps.get(entityId);
				if (removePropSet!=null && removePropSet.contains(split[1])) {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * 获取在主实体下的基础资料一些分录列表
	 * @param mainEntityType 主实体元素据类型
	 * @return  一些基础资料 的分录属性集合
	 */
	private Map<String, Set<String>> getEntityBaseDataEntryFiled(MainEntityType mainEntityType) {
		Map<String, Set<String>> removeProps = new HashMap<>();
		for(IDataEntityProperty fieldProp:mainEntityType.getAllFields().values()){
			// Only basedata fields whose parent is the main entity itself count, so basedata
			// fields declared on its entries are ignored.
			if(fieldProp instanceof BasedataProp && fieldProp.getParent()==mainEntityType){

				String baseEntityId = ((BasedataProp) fieldProp).getBaseEntityId();
				// Each basedata entity is scanned only once, and basedata properties without a
				// base entity id are skipped.
				if (removeProps.containsKey(baseEntityId) || baseEntityId == null){
					continue;
				}
				final Set<String> removeEntity = new HashSet<>(16);
				BasedataEntityType baseDataEntity = EntityMetadataCache.getDataEntityType(baseEntityId);

				for (final EntityType entityType : baseDataEntity.getAllEntities().values()) {
					// Only entry-type entities add names, so header fields of the basedata never
					// land in the removal set.
					if (entityType instanceof EntryType){
						final Collection<IDataEntityProperty> values = ((EntryType) entityType).getProperties();
						for (IDataEntityProperty entryProp:values ) {
							removeEntity.add(entryProp.getName());
						}
					}

				}
				removeProps.put(baseEntityId,removeEntity);
			}
		}
		return removeProps;
	}
}
