/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/** A panel holding other controls, as its form file lists them. */
public class Container extends Control {
    private final List<String> itemKeys = new ArrayList<>();

    /** The keys of the controls it holds (stand-in only). */
    public List<String> getItemKeys() {
        return itemKeys;
    }

    public List<Control> getItems() {
        List<Control> items = new ArrayList<>();
        for (String key : itemKeys) {
            Control item = getView().getControl(key);
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }
}
