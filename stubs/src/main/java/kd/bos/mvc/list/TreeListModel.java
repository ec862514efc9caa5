/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/** The tree of a tree list: its root, the property it groups by and its filters. */
public class TreeListModel implements ITreeModel {
    public static final String ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    private final TreeListView view;
    private TreeNode root;
    private String currentNodeId;
    private boolean gobackToRoot = true;

    public TreeListModel(TreeListView view) {
        this.view = view;
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
    }

    /** A new root "全部", which becomes the model's root. */
    @Override
    public TreeNode createRootNode() {
        root = new TreeNode("", ROOT_ID, "全部", true);
        return root;
    }

    /** Reloads a node's children through the plug-ins; null when the node is not in the tree. */
    @Override
    public TreeNode refreshNode(String nodeId) {
        TreeNode node = view.getTreeView().find(nodeId);
        if (node == null && root != null) {
            node = root.getTreeNode(nodeId, Integer.MAX_VALUE);
        }
        if (node != null) {
            view.loadChildren(nodeId);
        }
        return node;
    }

    @Override
    public GroupProp getGroupProp() {
        for (IDataEntityProperty property : view.getModel().getDataEntityType().getProperties()) {
            if (property instanceof GroupProp) {
                return (GroupProp) property;
            }
        }
        return null;
    }

    @Override
    public String getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public void setCurrentNodeId(String currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    public String getTextFormat() {
        return "";
    }

    /** The filters of the tree's own rows: the list parameter's tree filter. */
    public List<QFilter> getTreeFilter() {
        return ((ListShowParameter) view.getFormShowParameter()).getTreeFilterParameter().getQFilters();
    }

    public void setGobackToRoot(boolean gobackToRoot) {
        this.gobackToRoot = gobackToRoot;
    }

    public boolean isGobackToRoot() {
        return gobackToRoot;
    }
}
