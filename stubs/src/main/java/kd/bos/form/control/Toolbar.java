/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.mvc.form.FormView;

/** A toolbar (or a tab or entry whose items run operations). */
public class Toolbar extends Control {
    private final List<ItemClickListener> listeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * The user clicks an item: the listeners are told, then its operation, if any, runs; the form
     * closes after both if asked to (stand-in trigger).
     */
    public void clickItem(String itemKey, String operationKey) {
        ((FormView) getView()).request(() -> {
            for (ItemClickListener listener : new ArrayList<>(listeners)) {
                listener.itemClick(new ItemClickEvent(this, itemKey, operationKey));
            }
            if (operationKey != null && !operationKey.isEmpty()) {
                getView().invokeOperation(operationKey);
            }
        });
    }
}
