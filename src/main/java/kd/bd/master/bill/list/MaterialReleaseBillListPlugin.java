/*
 * Restricts a material-release list to one organization chosen in an extra mandatory filter
 * column. Outside lookup mode, building the filter container inserts a useorg.id combo column that
 * lists the control-unit orgs the current user may query, picks a default, and stores the initial
 * filter values as JSON under the page cache key customfilter. On search, the chosen org is
 * written to the cache keys createOrg and verifyOrg and the cached JSON is refreshed. setFilter
 * later reads that JSON and swaps any useorg.id filter for one on createorg. The page cache is the
 * shared state that links these callbacks across requests.
 */
package kd.bd.master.bill.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 物料发布列表插件
 *
 */
public class MaterialReleaseBillListPlugin extends AbstractListPlugin {
    /**
     * 使用组织属性标识
     */
    private static final String USEORG_FILEDNAME = "useorg.id";

    /**
     * 查询操作的权限id
     */
    private static final String QUERY_PERM = "47150e89000000ac";
    /**
     * 过滤字段值Map
     */
    private Map<String, List<Map<String, List<Object>>>> filterValues = null;
    /**
     * Custom filter entries, each a map with a "FieldName" list and usually a "Value" list; filled
     * in filterContainerInit and reloaded from the page cache in setFilter.
     */
    private List<Map<String, List<Object>>> customfilter = null;
    /**
     * The org column added by filterContainerInit; it stays null when that method returns before
     * building the initial filter values, and filterContainerAfterSearchClick then does nothing.
     */
    private FilterColumn filterColumn;

    /**
     * Without cached filter JSON, the event's filters are left as they are. Otherwise only the
     * first entry whose first field name is useorg.id is used. A missing or blank first value
     * becomes a filter on id -1L, and a Long or numeric String becomes createorg equal to that id.
     * For example, [{"FieldName":["useorg.id"],"Value":["100"]}] gives createorg = 100.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        QFilter qfilter = null;
        String customfilterSer = this.getPageCache().get("customfilter");
        if (customfilterSer == null)
            return;
        customfilter = (List) SerializationUtils.fromJsonString(customfilterSer, ArrayList.class);
        for (Map<String, List<Object>> customFiter : customfilter) {
            List<Object> fieldNames = customFiter.get("FieldName");
            if (fieldNames == null || fieldNames.size() == 0 || !USEORG_FILEDNAME.equals(fieldNames.get(0)))
                continue;
            List<Object> orgIds = customFiter.get("Value");
            if (orgIds == null || orgIds.size() == 0 || orgIds.get(0) == null || StringUtils.isBlank(orgIds.get(0))) {
                qfilter = new QFilter("id", "=", -1L);
            } else if (orgIds.get(0) != null && orgIds.get(0) instanceof Long) {
                qfilter = new QFilter("createorg", "=", (Long) orgIds.get(0));
            } else if (orgIds.get(0) != null && orgIds.get(0) instanceof String) {
                qfilter = new QFilter("createorg", "=", Long.valueOf((String) orgIds.get(0)));
            }
            break;
        }
        // useorg.id is declared a non-entity column, so every filter the framework built on it is
        // removed and the createorg filter, if any, takes its place. When no matching entry exists
        // or its value is neither Long nor String, the removal still happens and nothing is added.
        List<QFilter> filters = e.getQFilters();
        Iterator it = filters.iterator();
        while (it.hasNext()) {
            QFilter filter = (QFilter) it.next();
            if (filter.getProperty().equals(USEORG_FILEDNAME)) {
                it.remove();
            }
        }
        if (qfilter != null) {
            e.getQFilters().add(qfilter);
        }
    }

    /**
     * Adds the org column at position 0 of the common filters, except in lookup mode or when an
     * equal column is already present. Its combo items come from getAllUseOrg, with each org's id
     * as a String value and its name as caption. The default is the cached createOrg or, when that
     * is blank, the choice of getDefaultUseOrg.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        if (listShowParameter.isLookUp()) {
            return;
        }
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        // 组织属性的显示名称
        LocaleString orgPropertyName = getBizOrgName();
        // 获取当前列表实体
        String entityType = ((AbstractListView) this.getView()).getEntityTypeId();
        CommonFilterColumn orgColumn = new CommonFilterColumn();
        orgColumn.setCaption(orgPropertyName);
        orgColumn.setFieldName(USEORG_FILEDNAME);
        orgColumn.setMustInput(true);
        orgColumn.setEntityField(false);
        if (filterColumnList.contains(orgColumn)) {
            return;
        }
        List<ComboItem> combos = new ArrayList<>();
        DynamicObjectCollection col = getAllUseOrg(entityType);
        String defaultOrg = getDefaultUseOrg(col);
        for (DynamicObject org : col) {
            if (org != null) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(org.getString("name")));
                item.setValue(String.valueOf(org.get("id")));
                combos.add(item);
            }
        }
        orgColumn.setComboItems(combos);
        orgColumn.setType("enum");
        String createOrg = this.getPageCache().get("createOrg");
        if (StringUtils.isBlank(createOrg)) {
            orgColumn.setDefaultValue(defaultOrg);
        } else {
            orgColumn.setDefaultValue(createOrg);
        }
        filterColumnList.add(0, orgColumn);
        // Runs once per plugin instance and builds the initial filter values for all columns, so
        // setFilter has cached JSON before the first search. The org entry takes the same default
        // and also seeds createOrg and verifyOrg. Other columns contribute only when they have
        // non-empty defaults, and entries with no Value are dropped.
        if (this.filterValues == null) {
            this.filterValues = new HashMap<>();
            this.filterValues.put("fastfilter", new ArrayList<>());
            this.filterValues.put("customfilter", new ArrayList<>());
            for (FilterColumn filterColumn : filterColumnList) {
                Map<String, List<Object>> customFiter = new HashMap<>();
                List<Object> fieldName = new ArrayList<Object>();
                fieldName.add(filterColumn.getFieldName());
                customFiter.put("FieldName", fieldName);
                if (USEORG_FILEDNAME.equals(filterColumn.getFieldName())) {
                    List<Object> value = new ArrayList<Object>();
                    if (StringUtils.isBlank(createOrg)) {
                        value.add(defaultOrg);
                        this.getPageCache().put("createOrg", defaultOrg);
                        this.getPageCache().put("verifyOrg", defaultOrg);
                    } else {
                        value.add(createOrg);
                        this.getPageCache().put("createOrg", createOrg);
                        this.getPageCache().put("verifyOrg", createOrg);
                    }
                    customFiter.put("Value", value);
                } else {
                    if (filterColumn.getDefaultValues() != null && filterColumn.getDefaultValues().size() > 0) {
                        customFiter.put("Value", filterColumn.getDefaultValues());
                    }
                }
                if (customFiter.get("Value") != null) {
                    this.filterValues.get("customfilter").add(customFiter);
                }
            }
            customfilter = this.filterValues.get("customfilter");
            // Kept so filterContainerAfterSearchClick can reset this column's default after each
            // search.
            this.filterColumn = orgColumn;
            String customfilterSer = SerializationUtils.toJsonString(customfilter);
            this.getPageCache().put("customfilter", customfilterSer);
        }
    }

    /**
     * 获取业务组织名称
     */
    private LocaleString getBizOrgName() {
        LocaleString orgPropertyName = null;
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        if (listShowParameter.isLookUp()) {
            return new LocaleString(ResManager.loadKDString("业务组织", "MaterialReleaseBillListPlugin_0", "bd-master-formplugin", new Object[0]));
        } else {
            // Outside lookup mode, the list's form config gives the data entity, and the caption
            // is the display name of its useorg property; the cast expects useorg to be a
            // base-data property. A blank entity id or a missing property falls back to the same
            // localized resource label used in lookup mode.
            String entityType = ((AbstractListView) this.getView()).getEntityTypeId();
            entityType = FormMetadataCache.getFormConfig(entityType).getEntityTypeId();
            if (!StringUtils.isEmpty(entityType)) {
                BasedataProp orgProp = null;
                DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityType);
                orgProp = (BasedataProp) dt.getProperties().get("useorg");
                if (orgProp != null) {
                    orgPropertyName = orgProp.getDisplayName();
                }
            }

            if (orgPropertyName == null) {
                orgPropertyName = new LocaleString(ResManager.loadKDString("业务组织", "MaterialReleaseBillListPlugin_0", "bd-master-formplugin", new Object[0]));
            }

            return orgPropertyName;
        }
    }

    /**
     * Lists the org ids and names offered in the org column. The method first takes the orgs on
     * which the user holds QUERY_PERM for bd_applicationmaterials. It then takes the control-unit
     * orgs of the entity's control view, narrowed to those permitted orgs unless the user has
     * all-org permission. Finally it returns the bos_org rows among those ids, further filtered by
     * the bd_material use-org function flag and any extension filter. A null permission result or
     * a null structure load gives an empty collection.
     */
    private DynamicObjectCollection getAllUseOrg(String entityType) {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        String appid = getAppId();
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appid, "bd_applicationmaterials", QUERY_PERM);
        if (result == null) {
            return new DynamicObjectCollection();
        }
        // When bd_material has a use-org function with a mapped org business property, only orgs
        // whose boolean property is true remain.
        String useOrgFunc = BaseDataServiceHelper.getUseOrgFunc("bd_material");
        QFilter[] filters = null;
        QFilter idsFilter = new QFilter("org", "in", result.getHasPermOrgs());
        List<QFilter> filterList = new ArrayList<>();
        if (!StringUtils.isEmpty(useOrgFunc)) {
            String orgFuncPro = OrgServiceHelper.getOrgBizPro(useOrgFunc);//组织业务对象中的一个BOOL字段
            if (StringUtils.isNotEmpty(orgFuncPro)) {
                QFilter orgFuncFilter = new QFilter(orgFuncPro, "=", Boolean.TRUE);
                filterList.add(orgFuncFilter);
            }
        }
        DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityType);
        // 权限组织范围内的控制组织

        List<Long> viewOrgIds = new ArrayList<>();
        // With no control view for the entity, the view id falls back to 16L.
        Long view = 0L;
        if (null == ctrlview)
            view = 16L;
        else
            view = ctrlview.getLong("id");
        QFilter f2 = new QFilter("view.id", "=", view);
        QFilter f3 = new QFilter("isctrlunit", "=", true);
        QFilter[] qfilters = null;
        if (result.hasAllOrgPerm()) {
            qfilters = (new QFilter[]{f2, f3});
        } else {
            qfilters = (new QFilter[]{f2, f3, idsFilter});
        }
        DynamicObject[] viewOrgs = BusinessDataServiceHelper.load("bos_org_structure", "org", qfilters);
        if (null == viewOrgs) {
            return new DynamicObjectCollection();
        }
        for (DynamicObject viewOrg : viewOrgs) {
            if (viewOrg.getDynamicObject("org") != null) {
                viewOrgIds.add((Long) viewOrg.getDynamicObject("org").getPkValue());
            }
        }
        // idsFilter is rebuilt here on the collected org ids; the earlier permission filter only
        // narrowed the structure query.
        idsFilter = new QFilter("id", "in", viewOrgIds);
        filterList.add(idsFilter);
        IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entityType);
        if (baseDataCtrlPlugin != null) {
            QFilter extendOrgQFilter = baseDataCtrlPlugin.getExtendOrgQFilter();
            if (extendOrgQFilter != null) {
                filterList.add(extendOrgQFilter);
            }
        }
        filters = filterList.toArray(new QFilter[0]);
        // "id" is passed as the order-by, so the first row used by getDefaultUseOrg is the one
        // with the lowest id.
        return QueryServiceHelper.query("bos_org", "id,name", filters, "id");
    }

    /**
     * Resolves the application id passed to the permission check. A blank app number on the show
     * parameter yields null. An app number whose lookup throws falls back to the app id recorded
     * on the bd_applicationmaterials metadata.
     */
    private String getAppId() {
        MainEntityType met = EntityMetadataCache.getDataEntityType("bd_applicationmaterials");
        String appNumber = this.getView().getFormShowParameter().getAppId();
        String appid = null;
        if (!StringUtils.isBlank(appNumber)) {
            try {
                appid = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                appid = met.getAppId();
            }
        }
        return appid;
    }

    /**
     * Starts from the first org in col and switches to the login org when col contains it. For
     * example, ids 10, 20, 30 with login org 20 give "20", login org 99 gives "10", and an empty
     * col gives null.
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

    /**
     * Takes the submitted filter values and caches the full custom filter list as JSON for
     * setFilter. It then removes the first useorg.id entry that has a value from that list before
     * the base handler runs, recording that value as createOrg and verifyOrg.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        this.filterValues = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customFiterList = this.filterValues.get("customfilter");
        if (customFiterList == null)
            return;
        String customfilterSer = SerializationUtils.toJsonString(customFiterList);
        this.getPageCache().remove("customfilter");
        this.getPageCache().put("customfilter", customfilterSer);
        String orgId = null;
        Iterator<Map<String, List<Object>>> iterator = customFiterList.iterator();
        while (iterator.hasNext()) {
            Map<String, List<Object>> customFiter = iterator.next();
            List<Object> fieldNames = customFiter.get("FieldName");
            if (fieldNames == null || fieldNames.size() == 0 || !USEORG_FILEDNAME.equals(fieldNames.get(0))) {
                continue;
            }
            List<Object> orgIds = customFiter.get("Value");
            if (orgIds == null || orgIds.size() == 0)
                continue;
            orgId = String.valueOf(orgIds.get(0));
            // Removal comes after serialization, so the cached JSON still carries the org entry
            // that setFilter needs.
            iterator.remove();
            this.getPageCache().put("createOrg", String.valueOf(orgId));
            this.getPageCache().put("verifyOrg", String.valueOf(orgId));
            break;
        }
        super.filterContainerSearchClick(args);
    }

    /**
     * After the search, the org column's default is reset to the cached createOrg so the chosen
     * org stays selected. Nothing happens when filterContainerInit did not keep a column.
     */
    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerAfterSearchClick(args);
        String useOrg = this.getPageCache().get("createOrg");
        if (filterColumn == null)
            return;
        filterColumn.setDefaultValue(useOrg);
    }
}
