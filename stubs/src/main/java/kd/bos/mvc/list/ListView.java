/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasedataController;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BasedataControllerSourceEnum;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

/**
 * The list of a form's entity, with the list plug-ins of its form file: the plug-ins set the filters
 * and may replace the data provider; a lookup list also takes the filters of the entity's controllers.
 */
public class ListView extends FormView {
    private static final int PAGE_SIZE = 1000;
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private int count;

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
        refresh();
    }

    /** Queries the list's rows again, through the plug-ins' filters and data provider (stand-in trigger). */
    public void refresh() {
        ListShowParameter list = (ListShowParameter) parameter;
        List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
        if (list.isLookUp()) {
            BaseDataCustomControllerEvent event = new BaseDataCustomControllerEvent(this, BasedataControllerSourceEnum.LIST, list);
            filters.addAll(AbstractBasedataController.runControllers(getEntityId(), event));
        }
        SetFilterEvent filterEvent = new SetFilterEvent(filters);
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs();
        for (Object plugin : plugins) {
            if (plugin instanceof IListPlugin) {
                ((IListPlugin) plugin).setFilter(filterEvent);
            }
        }
        for (Object plugin : plugins) {
            if (plugin instanceof IListPlugin) {
                ((IListPlugin) plugin).beforeCreateListDataProvider(providerArgs);
            }
        }
        IListDataProvider provider = providerArgs.getListDataProvider() != null ? providerArgs.getListDataProvider() : new ListDataProvider();
        provider.setEntityId(getEntityId());
        provider.setQFilters(filterEvent.getQFilters());
        rows = provider.getData(0, PAGE_SIZE);
        count = provider.getDataCount();
    }

    /** The rows the list shows (stand-in only). */
    public DynamicObjectCollection getListData() {
        return rows;
    }

    public int getListCount() {
        return count;
    }
}
