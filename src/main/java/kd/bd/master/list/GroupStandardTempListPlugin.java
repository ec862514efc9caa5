/*
 * Limits a tree list of supplier, customer or material data to the group standard of one chosen
 * business organization. filterContainerInit adds a required enum filter column on "useorg.id" and
 * chooses its default from the page cache or the login organization. It then stores that
 * organization under "createOrg" in the page cache. filterContainerSearchClick updates that cache
 * entry when the user picks another organization. setFilter reads the entry, drops any existing
 * use-organization conditions and adds the group-standard filter built for it. beforeF7Select
 * limits organization F7 lookups to the same organization set.
 */
package kd.bd.master.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bd.master.util.GroupStandardUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class GroupStandardTempListPlugin extends AbstractTreeListPlugin implements BeforeFilterF7SelectListener {

	/**
	 * Holds the filter values keyed by "fastfilter" and "customfilter"; it stays null until
	 * filterContainerInit builds it, and filterContainerSearchClick then replaces it with the
	 * values the search event supplies.
	 */
	private Map<String, List<Map<String, List<Object>>>> filterValues = null;
	private List<Map<String, List<Object>>> customfilter = null;	//普通过滤条件

	// 过滤条件中使用组织的字段名称
	private static final String USEORG_FILEDNAME = "useorg.id";

	static final public String PROP_SUPPLIER = "supplier";
	static final public String PROP_CUSTOMER = "customer";
	static final public String PROP_MATERIAL = "material";
	// 列表创建组织缓存存储KEY
	public static final String PGCACHE_CREATEORG = "createOrg";

    /**
     * 设置自定义过滤字段的默认值
     */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
		// In lookup mode the method returns before the organization column is added or any
		// page-cache entry is written.
		if (listShowParameter.isLookUp())
			return;
		List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
		LocaleString orgPropertyName = new LocaleString(
				ResManager.loadKDString("业务组织", "GroupStandardTempListPlugin_0", "bd-master-formplugin", new Object[0]));

		
		String entity = getMasterEntityNumber();
		CommonFilterColumn orgColumn = new CommonFilterColumn();
		orgColumn.setCaption(orgPropertyName);
		orgColumn.setFieldName(USEORG_FILEDNAME);
		orgColumn.setMustInput(true);
		orgColumn.setEntityField(false);
		// When an equal column is already present, the method returns here, so no default is set
		// and the cache entries below keep their earlier values.
		if (filterColumnList.contains(orgColumn)) // 已包含“业务组织”字段时，不执行添加
			return;
		// 设置normal过滤区中的值
		List<ComboItem> combos = new ArrayList<>();
		String appNumber = this.getView().getFormShowParameter().getAppId();
		DynamicObjectCollection col = GroupStandardUtils.getOrgSet(entity, appNumber);
		// The default is computed before the loop so that it comes from the same organization set
		// that fills the combo items.
		String defaultOrg = getDefaultUseOrg(col);

		for (DynamicObject org : col) {
			if (org == null) {
				continue;
			}
			ComboItem item = new kd.bos.form.field.ComboItem();
			item.setCaption(new LocaleString(org.getString("name")));
			item.setValue(String.valueOf(org.get("id")));
			combos.add(item);
		}
		orgColumn.setComboItems(combos);
		orgColumn.setType("enum");
		// 优先使用缓存中的创建组织作为默认值
		String createOrg = this.getPageCache().get(PGCACHE_CREATEORG);
		// A cached creation organization, for example one kept from an earlier search, takes
		// priority over the login-based default.
		if (StringUtils.isBlank(createOrg))
			orgColumn.setDefaultValue(defaultOrg);
		else
			orgColumn.setDefaultValue(createOrg);
		// The column is inserted at index 0 so it comes first in the common filter area.
		filterColumnList.add(0, orgColumn);
		
		// The filter values and the "customfilter" cache are built only once for each plugin
		// instance, while filterValues is still null.
		if (filterValues == null) {
			filterValues = new HashMap<String, List<Map<String, List<Object>>>>();
			
			filterValues.put("fastfilter", new ArrayList<Map<String, List<Object>>>());
			filterValues.put("customfilter", new ArrayList<Map<String, List<Object>>>());

			for (FilterColumn filterColumn : filterColumnList) {

				Map<String, List<Object>> customFiter = new HashMap<String, List<Object>>();
				List<Object> fieldName = new ArrayList<Object>();
				fieldName.add(filterColumn.getFieldName());
				customFiter.put("FieldName", fieldName);
				// The organization column gets the resolved organization as its value, and other
				// columns keep their own default values. Columns left without a value are not
				// cached.
				if (USEORG_FILEDNAME.equals(filterColumn.getFieldName())) {
					List<Object> value = new ArrayList<Object>();
					if (StringUtils.isBlank(createOrg)) {
						value.add(defaultOrg);
						this.getPageCache().put(PGCACHE_CREATEORG, defaultOrg);
						this.getPageCache().put("verifyOrg", defaultOrg);
					} else {
						value.add(createOrg);
						this.getPageCache().put(PGCACHE_CREATEORG, createOrg);
						this.getPageCache().put("verifyOrg", createOrg);
					}
					customFiter.put("Value", value);
				} else if (filterColumn.getDefaultValues() != null && filterColumn.getDefaultValues().size() > 0) {
					customFiter.put("Value", filterColumn.getDefaultValues());
				}
				
				//只将有值的条件添加到list缓存中
				if (customFiter.get("Value") != null)
					filterValues.get("customfilter").add(customFiter);
			}
			// 将自定义条件缓存
			customfilter = filterValues.get("customfilter");
			String customfilterSer = SerializationUtils.toJsonString(customfilter);
			this.getPageCache().put("customfilter", customfilterSer);
		}
	}
 
	/**
	 * Returns the first organization's id, or the login organization's id when that id appears in
	 * the set. For ids [100, 200], login 200 gives "200" and login 300 gives "100". An empty set
	 * gives null.
	 */
	private String getDefaultUseOrg(DynamicObjectCollection col) {
		String defaultUseOrg = null;
		if (!col.isEmpty()) {
			defaultUseOrg = String.valueOf(col.get(0).get("id"));
		}
		long longinOrg = RequestContext.get().getOrgId();
		for (DynamicObject obj : col) {
			if (longinOrg == obj.getLong("id")) {
				defaultUseOrg = String.valueOf(longinOrg);
			}
		}
		return defaultUseOrg;
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// Runs after the base filters are in place, so any use-organization condition they added
		// can be removed below.
		super.setFilter(e);
		List<QFilter> filters = e.getQFilters();
		Iterator<QFilter> it = filters.iterator();
		QFilter standardFilter = null;
		while (it.hasNext()) {
			QFilter filter = it.next();
			String property = filter.getProperty();
			if (StringUtils.isBlank(property))
				continue;

			// 移除原有的使用组织过滤条件
			if(filter.toString().contains(USEORG_FILEDNAME))
				it.remove();
		}
		// Clearing the main-organization filter leaves the group-standard filter added below as
		// the only organization restriction.
		e.setMainOrgQFilter(null);

		// 添加创建组织的过滤条件
		String useOrg = this.getPageCache().get(PGCACHE_CREATEORG);
		if (!StringUtils.isBlank(useOrg)) {
			String entity = this.getMasterEntityNumber();
			// Long.valueOf needs the cached value to be a numeric id. When no organization is
			// cached, no standard filter is added.
			standardFilter = GroupStandardUtils.getGroupStandardFilter(entity, Long.valueOf(useOrg), false, null);
		}
		if (standardFilter != null)
			filters.add(standardFilter);

	}
    /**
     * Maps the bill form id to a master entity by substring, checking supplier, then customer,
     * then material. "xx_customer_supplier" therefore gives "bd_supplier", and an id matching none
     * gives an empty string.
     */
    protected String getMasterEntityNumber(){
        ListShowParameter listShowParameter =(ListShowParameter) getView().getFormShowParameter();
        String entityType = listShowParameter.getBillFormId();
        String entity = "";
        if (entityType.contains(PROP_SUPPLIER)) {
            entity = "bd_supplier";
        } else if (entityType.contains(PROP_CUSTOMER)) {
            entity = "bd_customer";
        } else if (entityType.contains(PROP_MATERIAL)) {
            entity = "bd_material";
        }
        return entity;
    }
	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		// The search event's map replaces any map built at init.
		filterValues = args.getSearchClickEvent().getFilterValues();
		
		List<Map<String, List<Object>>> customFiterList = filterValues.get("customfilter");
		if(customFiterList == null)
			return;
		// 把非空的自定义过滤条件序列化保存到列表上面
		String customfilterSer = SerializationUtils.toJsonString(customFiterList);
		this.getPageCache().remove("customfilter");
		this.getPageCache().put("customfilter", customfilterSer);
		
		// 更新缓存
		String orgId = null;
		// Takes the first value of the "useorg.id" condition. If it equals the cached
		// organization, the method returns without writing; otherwise the cache is updated for the
		// next setFilter.
		for (Map<String, List<Object>> customFiter : customFiterList) {
			List<Object> fieldNames = customFiter.get("FieldName");
			if(fieldNames != null && fieldNames.size() != 0){
				if (USEORG_FILEDNAME.equals(fieldNames.get(0))) {
					List<Object> orgIds = customFiter.get("Value");
					if (orgIds == null || orgIds.size() == 0)
						continue;
					orgId = String.valueOf(orgIds.get(0));
					String createOrg = this.getPageCache().get(PGCACHE_CREATEORG);
					if(orgId.equals(createOrg))
						return;
					this.getPageCache().put(PGCACHE_CREATEORG, orgId);				
				}
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeFilterF7SelectEvent event) {
		// Only F7 lookups on the organization entity ("bos_org") are restricted; any other
		// reference is left unchanged.
		if (!"bos_org".equals(event.getRefEntityId())) {
			return;
		}
		String appNumber = this.getView().getFormShowParameter().getAppId();
		DynamicObjectCollection orgCols = GroupStandardUtils.getOrgSet(getMasterEntityNumber(), appNumber);
		List<Long> orgIds = new ArrayList<>();
		for (DynamicObject viewOrg : orgCols) {
			// Organizations with a null id are skipped, so the id list may be empty, and "id in"
			// then matches nothing.
			if (viewOrg.get("id") == null) {
				continue;
			}
			orgIds.add(Long.valueOf(viewOrg.get("id").toString()));
		}
		List<QFilter> filterList = new ArrayList<>();
		QFilter idsFilter = new QFilter("id", "in", orgIds);
		filterList.add(idsFilter);

		DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(getMasterEntityNumber());
		// The control view's tree type and number go to the F7 as custom parameters so it can use
		// that organization view. When there is no control view, only the id filter applies.
		if (ctrlview != null) {
			event.addCustomParam("orgFuncId", ctrlview.getString("treetype"));
			event.addCustomParam("orgViewSchemeNumber", ctrlview.getString("number"));
		}
		event.getQfilters().addAll(filterList);

		
	}
}
