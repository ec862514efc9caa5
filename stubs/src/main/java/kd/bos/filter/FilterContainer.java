/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

/** The list's filter panel. */
public class FilterContainer extends Control {
    private final List<BeforeFilterF7SelectListener> listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        listeners.add(listener);
    }

    /** The user opens the F7 of a filter column: the listeners and the list's plug-ins set its filters and params (stand-in trigger). */
    public BeforeFilterF7SelectEvent openF7(String fieldName, String refEntityId) {
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(fieldName, refEntityId);
        for (BeforeFilterF7SelectListener listener : listeners) {
            listener.beforeF7Select(event);
        }
        if (getView() instanceof kd.bos.mvc.list.ListView) {
            ((kd.bos.mvc.list.ListView) getView()).filterF7Opened(event);
        }
        return event;
    }
}
