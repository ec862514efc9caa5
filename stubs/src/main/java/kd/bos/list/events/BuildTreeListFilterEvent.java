/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.list.events;

import java.util.EventObject;

public class BuildTreeListFilterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;
    private final Object nodeId;
    private final java.util.List<kd.bos.orm.query.QFilter> qFilters = new java.util.ArrayList<>();

    public BuildTreeListFilterEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public void addQFilter(kd.bos.orm.query.QFilter filter) {
        qFilters.add(filter);
    }

    public java.util.List<kd.bos.orm.query.QFilter> getQFilters() {
        return qFilters;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
