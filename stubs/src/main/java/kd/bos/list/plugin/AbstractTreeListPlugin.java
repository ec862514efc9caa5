/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.list.plugin;

import java.util.EventObject;

/** The plug-in base of a tree list: a tree on the left, the list on the right. */
public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
    public void initTreeToolbar(EventObject e) {
    }
}
