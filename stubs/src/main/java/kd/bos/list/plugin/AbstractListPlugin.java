/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.list.plugin;

import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin implements IListPlugin {
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    @Override
    public void setFilter(SetFilterEvent e) {
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }
}
