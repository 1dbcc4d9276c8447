package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;

/** Stand-in for the host platform: the tree of a tree list. */
public interface ITreeModel {
    TreeNode getRoot();

    String getCurrentNodeId();
}
