/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;

/** The plug-in base of a tree list: a tree on the left, the list on the right. */
public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
    protected ITreeListView treeListView;

    @Override
    public void setView(IFormView view) {
        super.setView(view);
        if (view instanceof ITreeListView) {
            treeListView = (ITreeListView) view;
        }
    }

    public ITreeListView getTreeListView() {
        return treeListView;
    }

    public ITreeModel getTreeModel() {
        return treeListView == null ? null : treeListView.getTreeModel();
    }

    public void initTreeToolbar(EventObject e) {
    }

    public void initializeTree(EventObject e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    public void treeNodeClick(TreeNodeEvent e) {
    }

    public void expendTreeNode(TreeNodeEvent e) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }
}
