/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

public class TreeState {
    private TreeNode focusNode;

    void setFocus(TreeNode focusNode) {
        this.focusNode = focusNode;
    }

    /** The focused node as id, parentid, text and isParent (it has a child list), or null. */
    public Map<String, Object> getFocusNode() {
        if (focusNode == null) {
            return null;
        }
        Map<String, Object> node = new HashMap<>();
        node.put("id", focusNode.getId());
        node.put("parentid", focusNode.getParentid());
        node.put("text", focusNode.getText());
        node.put("isParent", focusNode.getChildren() != null);
        return node;
    }

    public String getFocusNodeId() {
        return focusNode == null ? null : focusNode.getId();
    }
}
