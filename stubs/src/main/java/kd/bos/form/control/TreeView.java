/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.mvc.list.TreeListView;

/**
 * A tree control: the nodes it shows and its focus. On a tree list, a click tells the list's plug-ins
 * and refreshes the list, and querying a node's children asks the plug-ins for them.
 */
public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private final Set<String> expanded = new LinkedHashSet<>();

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** The node with the id anywhere in the tree, or null (stand-in only). */
    public TreeNode find(String id) {
        for (TreeNode node : nodes) {
            TreeNode found = node.getTreeNode(id, Integer.MAX_VALUE);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The top-level nodes (stand-in only). */
    public List<TreeNode> getNodes() {
        return nodes;
    }

    /** The nodes expanded or shown (stand-in only). */
    public Set<String> getExpanded() {
        return expanded;
    }

    public void addNode(TreeNode node) {
        TreeNode parent = node.getParentid() == null ? null : find(node.getParentid());
        List<TreeNode> siblings = parent == null ? nodes : parent.getChildren();
        if (siblings == null) {
            parent.setChildren(new ArrayList<>());
            siblings = parent.getChildren();
        }
        for (int i = 0; i < siblings.size(); i++) {
            if (siblings.get(i).getId().equals(node.getId())) {
                siblings.set(i, node);
                return;
            }
        }
        siblings.add(node);
    }

    public void addNodes(List<TreeNode> children) {
        for (TreeNode child : children) {
            addNode(child);
        }
    }

    public void updateNode(TreeNode node) {
        addNode(node);
    }

    public void deleteAllNodes() {
        nodes.clear();
        treeState.setFocus(null);
    }

    public void focusNode(TreeNode node) {
        TreeNode shown = find(node.getId());
        treeState.setFocus(shown == null ? node : shown);
    }

    public void showNode(String nodeId) {
        expanded.add(nodeId);
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    /** Focuses a node; on a tree list the plug-ins are told and the list shows that node's rows. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNode node = find(nodeId);
        focusNode(node == null ? new TreeNode(parentId, nodeId, nodeId, false) : node);
        if (getView() instanceof TreeListView) {
            ((TreeListView) getView()).nodeClicked(parentId, nodeId);
        }
    }

    /** Loads a node's children: the query listeners add them, and a tree list asks its plug-ins. */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        for (TreeNodeQueryListener listener : new ArrayList<>(queryListeners)) {
            listener.queryTreeNodeChildren(new TreeNodeEvent(this, parentId, nodeId));
        }
        if (getView() instanceof TreeListView) {
            ((TreeListView) getView()).loadChildren(nodeId);
        }
    }

    /** The user clicks a node (stand-in trigger). */
    public void click(String nodeId) {
        TreeNode node = find(nodeId);
        treeNodeClick(node == null ? "" : node.getParentid(), nodeId);
    }

    /** The user expands a node (stand-in trigger). */
    public void expandByUser(String nodeId) {
        expanded.add(nodeId);
        if (getView() instanceof TreeListView) {
            ((TreeListView) getView()).nodeExpanded(nodeId);
        } else {
            TreeNode node = find(nodeId);
            queryTreeNodeChildren(node == null ? "" : node.getParentid(), nodeId);
        }
    }
}
