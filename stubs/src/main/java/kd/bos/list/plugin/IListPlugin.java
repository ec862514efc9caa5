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
import kd.bos.form.plugin.IFormPlugin;

/** The events a list's host sends to its plug-ins beyond a form's. */
public interface IListPlugin extends IFormPlugin {
    void filterContainerInit(FilterContainerInitArgs args);

    void filterContainerSearchClick(FilterContainerSearchClickArgs args);

    void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args);

    void billListHyperLinkClick(HyperLinkClickArgs args);

    void afterQueryOfExport(AfterQueryOfExportEvent e);

    void beforeCreateListColumns(BeforeCreateListColumnsArgs args);

    void listRowDoubleClick(ListRowClickEvent evt);

    void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args);

    void setFilter(SetFilterEvent e);

    void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args);
}
