/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.ClickListener;

public class Button extends Control {
    private final List<ClickListener> listeners = new ArrayList<>();

    public void addClickListener(ClickListener listener) {
        listeners.add(listener);
    }

    /** The user clicks the button: each registered listener is told (stand-in trigger). */
    public void click() {
        for (ClickListener listener : new ArrayList<>(listeners)) {
            listener.click(new EventObject(this));
        }
    }
}
