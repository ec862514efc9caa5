/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.AbstractBasedataController;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertRunner;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.FormShowParameter;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BasedataControllerSourceEnum;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * The list of a form's entity, with the list plug-ins of its form file: the plug-ins set up the filter
 * panel, set the filters and may replace the data provider; a lookup list also takes the filters of
 * the entity's controllers. Operations act on the rows selected in the grid "billlistap".
 */
public class ListView extends AbstractListView {
    private static final int PAGE_SIZE = 1000;
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private final List<QFilter> searchFilters = new ArrayList<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private int count;
    private DynamicObject[] exportValues;
    private List<IListColumn> listColumns = new ArrayList<>();

    public ListView(FormShowParameter parameter, FormMetadata meta) {
        super(parameter, meta);
    }

    @Override
    protected void start() {
        createControls();
        createPlugins(true);
        model.createNewData();
        fire(p -> p.initialize());
        fire(p -> p.registerListener(new EventObject(this)));
        for (Object plugin : plugins) {
            if (plugin instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) plugin).initTreeToolbar(new EventObject(this));
            }
        }
        for (String key : meta.getControls().keySet()) {
            if (getControl(key) instanceof Toolbar) {
                fire(p -> ((Toolbar) getControl(key)).addItemClickListener((ItemClickListener) p));
            }
        }
        BeforeCreateListColumnsArgs columns = new BeforeCreateListColumnsArgs(listColumns);
        fireList(p -> p.beforeCreateListColumns(columns));
        listColumns = columns.getListColumns();
        FilterContainerInitArgs init = new FilterContainerInitArgs(filterColumns);
        fireList(p -> p.filterContainerInit(init));
        initializeTree();
        refresh();
    }

    /** A tree list builds its tree here, before the first query. */
    protected void initializeTree() {
    }

    /** A tree list tells its plug-ins before the filters are set; they may add filters. */
    protected List<QFilter> beforeSetFilter() {
        return new ArrayList<>();
    }

    private void fireList(java.util.function.Consumer<IListPlugin> event) {
        fire(p -> {
            if (p instanceof IListPlugin) {
                event.accept((IListPlugin) p);
            }
        });
    }

    /** The list's columns, as the plug-ins set them up (stand-in only). */
    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    /** An F7 of the filter panel opens: the list's plug-ins may limit it too. */
    public void filterF7Opened(BeforeFilterF7SelectEvent event) {
        fireList(p -> p.filterContainerBeforeF7Select(event));
    }

    /** The user double-clicks a row: unless a plug-in cancels, the record opens (stand-in trigger). */
    public void doubleClickRow(int rowIndex) {
        ListRowClickEvent event = new ListRowClickEvent(this, rowIndex);
        fireList(p -> p.listRowDoubleClick(event));
        if (!event.isCancel()) {
            showForm(editParameter(rows.get(rowIndex).getPkValue()));
        }
    }

    /** The columns of the filter panel, as the plug-ins set them up (stand-in only). */
    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    /**
     * The user searches with values in the filter panel ("customfilter": FieldName and Value of each
     * column): the plug-ins are told, then the list queries with a filter per column of an entity
     * field; other columns, such as an organisation column that is no entity field, only inform the
     * plug-ins (stand-in trigger).
     */
    public void search(Map<String, List<Map<String, List<Object>>>> filterValues) {
        FilterContainerSearchClickArgs search = new FilterContainerSearchClickArgs(filterValues);
        fireList(p -> p.filterContainerSearchClick(search));
        searchFilters.clear();
        for (Map<String, List<Object>> column : filterValues.getOrDefault("customfilter", new ArrayList<>())) {
            String field = column.get("FieldName").get(0).toString();
            boolean entityField = model.getDataEntityType().getProperties().containsKey(field.split("\\.")[0]);
            for (FilterColumn filterColumn : filterColumns) {
                if (field.equals(filterColumn.getFieldName()) && filterColumn instanceof CommonFilterColumn) {
                    entityField &= ((CommonFilterColumn) filterColumn).isEntityField();
                }
            }
            if (entityField && column.get("Value") != null && !column.get("Value").isEmpty()) {
                searchFilters.add(new QFilter(field, "in", column.get("Value")));
            }
        }
        fireList(p -> p.filterContainerAfterSearchClick(search));
        refresh();
    }

    /** Queries the list's rows again, through the plug-ins' filters and data provider (stand-in trigger). */
    public void refresh() {
        ListShowParameter list = (ListShowParameter) parameter;
        List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
        filters.addAll(searchFilters);
        BillList grid = getControl("billlistap");
        if (grid != null) {
            filters.addAll(grid.getFilterParameter().getQFilters());
        }
        if (list.isLookUp()) {
            BaseDataCustomControllerEvent event = new BaseDataCustomControllerEvent(this, BasedataControllerSourceEnum.LIST, list);
            filters.addAll(AbstractBasedataController.runControllers(getEntityId(), event));
        }
        SetFilterEvent filterEvent = new SetFilterEvent(filters);
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs();
        filters.addAll(beforeSetFilter());
        fireList(p -> p.setFilter(filterEvent));
        fireList(p -> p.beforeCreateListDataProvider(providerArgs));
        IListDataProvider provider = providerArgs.getListDataProvider() != null ? providerArgs.getListDataProvider() : new ListDataProvider();
        provider.setEntityId(getEntityId());
        provider.setQFilters(filterEvent.getQFilters());
        rows = provider.getData(0, PAGE_SIZE);
        count = provider.getDataCount();
    }

    /**
     * The user picks rows in a lookup list and confirms: the F7 field that opened it takes the
     * record, else the rows are returned to the parent; the list closes (stand-in trigger).
     */
    public void pick(Object... primaryKeys) {
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        for (Object primaryKey : primaryKeys) {
            picked.add(new ListSelectedRow(primaryKey));
        }
        ListShowParameter list = (ListShowParameter) parameter;
        if (list.getLookupEdit() != null) {
            list.getLookupEdit().picked(DataStore.load(getEntityId(), primaryKeys[0]));
        } else {
            returnDataToParent(picked);
        }
        close();
    }

    /** The rows the last export wrote, after the plug-ins completed them (stand-in only). */
    public DynamicObject[] getExportValues() {
        return exportValues;
    }

    /** The form file's conversion rules ("convertRules": operation, target, plugins) of an operation. */
    private List<JSONObject> convertRules(String operateKey) {
        List<JSONObject> rules = new ArrayList<>();
        JSONArray all = meta.getJson().getJSONArray("convertRules");
        for (int i = 0; all != null && i < all.size(); i++) {
            if (operateKey.equals(all.getJSONObject(i).getString("operation"))) {
                rules.add(all.getJSONObject(i));
            }
        }
        return rules;
    }

    /** The rows the list shows (stand-in only). */
    public DynamicObjectCollection getListData() {
        return rows;
    }

    public int getListCount() {
        return count;
    }

    /** The user clicks a row's link: unless a plug-in cancels, the record opens (stand-in trigger). */
    public void openRow(int rowIndex) {
        HyperLinkClickArgs args = new HyperLinkClickArgs("number", rowIndex);
        fireList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            showForm(editParameter(rows.get(rowIndex).getPkValue()));
        }
    }

    private FormShowParameter editParameter(Object pk) {
        FormShowParameter edit = new BaseShowParameter();
        edit.setFormId(((ListShowParameter) parameter).getBillFormId());
        edit.setPkId(pk);
        edit.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        return edit;
    }

    /**
     * A list operation works on the selected rows: new opens the form, copy opens it with a copy of
     * the first, delete/enable/disable change the store.
     */
    @Override
    protected void doOperation(String operateKey, OperateOption option, OperationResult result) {
        BillList billList = getControl("billlistap");
        Object[] selected = billList == null ? new Object[0] : billList.getSelectedRows().getPrimaryKeyValues();
        List<JSONObject> convertRules = convertRules(operateKey);
        if ("refresh".equals(operateKey)) {
            result.getSuccessPkIds().addAll(Arrays.asList(selected));
        } else if ("new".equals(operateKey)) {
            showForm(editParameter(null));
        } else if ("copy".equals(operateKey) && selected.length > 0) {
            FormShowParameter copy = editParameter(null);
            copy.setCopySourcePk(selected[0]);
            showForm(copy);
        } else if (!convertRules.isEmpty()) {
            for (JSONObject rule : convertRules) {
                try {
                    List<String> plugins = rule.getJSONArray("plugins").toJavaList(String.class);
                    String source = ((ListShowParameter) parameter).getBillFormId();
                    for (DynamicObject target : ConvertRunner.push(source, rule.getString("target"), plugins, option, selected)) {
                        result.getSuccessPkIds().add(target.getPkValue());
                    }
                } catch (KDBizException e) {
                    result.setSuccess(false);
                    result.addErrorInfo(e.getMessage());
                    showErrorNotification(e.getMessage());
                }
            }
        } else if ("exportlist".equals(operateKey)) {
            AfterQueryOfExportEvent export = new AfterQueryOfExportEvent(this, rows.toArray(new DynamicObject[0]));
            fireList(p -> p.afterQueryOfExport(export));
            exportValues = export.getQueryValues();
        } else if ("delete".equals(operateKey)) {
            for (Object pk : selected) {
                DataStore.delete(getEntityId(), pk);
                result.getSuccessPkIds().add(pk);
            }
        } else if ("enable".equals(operateKey) || "disable".equals(operateKey)) {
            for (Object pk : selected) {
                DynamicObject record = DataStore.load(getEntityId(), pk);
                record.set("enable", "enable".equals(operateKey) ? "1" : "0");
                DataStore.save(record);
                result.getSuccessPkIds().add(pk);
            }
        }
        refresh();
    }
}
