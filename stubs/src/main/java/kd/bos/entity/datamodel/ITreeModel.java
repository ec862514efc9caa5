/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.entity.datamodel;

import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {
    TreeNode getRoot();

    void setRoot(TreeNode root);

    TreeNode createRootNode();

    TreeNode refreshNode(String nodeId);

    GroupProp getGroupProp();

    String getCurrentNodeId();

    void setCurrentNodeId(String nodeId);
}
