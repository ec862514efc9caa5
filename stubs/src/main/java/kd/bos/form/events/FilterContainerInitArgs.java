/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {
    private final FilterContainerInitEvent event;

    public FilterContainerInitArgs(List<FilterColumn> commonFilterColumns) {
        this.event = new FilterContainerInitEvent(commonFilterColumns);
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return event;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return event.getCommonFilterColumns();
    }
}
