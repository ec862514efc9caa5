/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

/** A tab: its pages' toolbar items reach item-click listeners with the page key as item key. */
public class Tab extends Toolbar {
    private final List<TabSelectListener> listeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    private String activeTab;

    public void activeTab(String tabKey) {
        activeTab = tabKey;
    }

    /** The page last activated by code (stand-in only). */
    public String getActiveTab() {
        return activeTab;
    }

    /** The user selects a tab page (stand-in trigger). */
    public void selectTab(String tabKey) {
        for (TabSelectListener listener : new ArrayList<>(listeners)) {
            listener.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }
}
