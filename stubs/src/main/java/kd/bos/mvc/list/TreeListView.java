/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.mvc.list;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;

/**
 * A list with a tree on the left ("treeview"): the tree plug-ins build the root, give each node's
 * children, and filter the list by the focused node.
 */
public class TreeListView extends ListView implements ITreeListView {
    private final TreeListModel treeModel = new TreeListModel(this);

    public TreeListView(FormShowParameter parameter, FormMetadata meta) {
        super(parameter, meta);
    }

    private void fireTree(java.util.function.Consumer<AbstractTreeListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractTreeListPlugin) {
                event.accept((AbstractTreeListPlugin) p);
            }
        });
    }

    @Override
    protected void initializeTree() {
        fireTree(p -> p.initializeTree(new EventObject(this)));
        if (treeModel.getRoot() == null) {
            treeModel.createRootNode();
        }
        TreeNode root = treeModel.getRoot();
        getTreeView().addNode(root);
        loadChildren(root.getId());
        getTreeView().focusNode(root);
    }

    @Override
    protected List<QFilter> beforeSetFilter() {
        String focus = getTreeView().getTreeState().getFocusNodeId();
        BuildTreeListFilterEvent event = new BuildTreeListFilterEvent(this, focus == null ? "" : focus);
        fireTree(p -> p.buildTreeListFilter(event));
        return event.getQFilters();
    }

    /** Asks the plug-ins for a node's children and shows them under the node. */
    public void loadChildren(String nodeId) {
        RefreshNodeEvent event = new RefreshNodeEvent(getTreeView(), nodeId);
        fireTree(p -> p.refreshNode(event));
        TreeNode node = getTreeView().find(nodeId);
        if (node != null && event.getChildNodes() != null) {
            node.setChildren(event.getChildNodes());
        }
    }

    /** A node was clicked: the plug-ins are told, then the list shows the node's rows. */
    public void nodeClicked(String parentId, String nodeId) {
        treeModel.setCurrentNodeId(nodeId);
        fireTree(p -> p.treeNodeClick(new TreeNodeEvent(getTreeView(), parentId, nodeId)));
        refresh();
    }

    /** The user expanded a node: a plug-in may give the expanded node, else its children are loaded. */
    public void nodeExpanded(String nodeId) {
        TreeNode node = getTreeView().find(nodeId);
        TreeNodeEvent event = new TreeNodeEvent(getTreeView(), node == null ? "" : node.getParentid(), nodeId);
        fireTree(p -> p.expendTreeNode(event));
        if (event.getExpandedNode() != null) {
            getTreeView().updateNode(event.getExpandedNode());
        } else {
            loadChildren(nodeId);
        }
    }

    @Override
    public TreeView getTreeView() {
        return getControl("treeview");
    }

    @Override
    public TreeListModel getTreeModel() {
        return treeModel;
    }

    @Override
    public void refreshTreeView() {
        getTreeView().deleteAllNodes();
        initializeTree();
    }
}
