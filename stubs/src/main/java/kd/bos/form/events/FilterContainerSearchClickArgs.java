/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs {
    private final SearchClickEvent event;

    public FilterContainerSearchClickArgs(Map<String, List<Map<String, List<Object>>>> filterValues) {
        this.event = new SearchClickEvent(filterValues);
    }

    public SearchClickEvent getSearchClickEvent() {
        return event;
    }
}
