/*
 * Builds, searches and flattens trees of platform TreeNode objects. buildNodeTree links copies of
 * the map's nodes under a root by parent id, getTreeNodeListByIds searches from a root down to a
 * depth limit, and getAllChild lists a subtree's ids in preorder.
 */
package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

/**
 * 树节点工具
 */
public class TreeNodeUtil {

    private TreeNodeUtil() {
    }

    /**
     * 按上级 ID 把节点连成树，返回根节点。节点先复制，传入的节点不变；
     * 根不在节点表中时建一个空的根节点。
     */
    public static TreeNode buildNodeTree(Map<String, TreeNode> nodeMap, String rootId) {
        // Copies keep only parent id, id and text, keyed by node id rather than map key; children
        // and other data of the input nodes do not carry over.
        Map<String, TreeNode> copies = new HashMap<>();
        for (TreeNode node : nodeMap.values()) {
            copies.put(node.getId(), new TreeNode(node.getParentid(), node.getId(), node.getText()));
        }
        // A blank root lets nodes whose parent is rootId attach even when the root itself is not
        // in the map; rootId must not be null.
        TreeNode root = copies.get(rootId);
        if (root == null) {
            root = new TreeNode(null, rootId, "");
            copies.put(rootId, root);
        }
        for (TreeNode node : nodeMap.values()) {
            // Skipping the root keeps it from being added under its own parent. With A (parent R),
            // B (parent A) and C (parent X) and root R, R gets A and A gets B, while C, with no
            // parent copy, stays out of the tree.
            if (rootId.equals(node.getId())) {
                continue;
            }
            TreeNode parent = copies.get(node.getParentid());
            if (parent != null) {
                parent.addChild(copies.get(node.getId()));
            }
        }
        return root;
    }

    /**
     * 在树中按 ID 查找节点（含根节点，最多向下 depth 层），找不到的 ID 跳过
     */
    public static List<TreeNode> getTreeNodeListByIds(TreeNode root, List<String> ids, int depth) {
        List<TreeNode> list = new ArrayList<>();
        if (root == null || ids == null) {
            return list;
        }
        // Results keep the order of ids, repeated ids give repeated nodes, and a null id throws in
        // findNode.
        for (String id : ids) {
            TreeNode node = findNode(root, id, depth);
            if (node != null) {
                list.add(node);
            }
        }
        return list;
    }

    /**
     * 节点自身及全部下级节点的 ID
     */
    public static List<String> getAllChild(TreeNode node) {
        List<String> ids = new ArrayList<>();
        collect(node, ids);
        return ids;
    }

    private static TreeNode findNode(TreeNode node, String id, int depth) {
        // The root is depth 0: depth 0 checks the root only, depth 1 adds its direct children; the
        // first match in depth-first order wins.
        if (id.equals(node.getId())) {
            return node;
        }
        if (depth <= 0 || node.getChildren() == null) {
            return null;
        }
        for (TreeNode child : node.getChildren()) {
            TreeNode found = findNode(child, id, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void collect(TreeNode node, List<String> ids) {
        // A null node gives an empty list from getAllChild.
        if (node == null) {
            return;
        }
        ids.add(node.getId());
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                collect(child, ids);
            }
        }
    }
}
