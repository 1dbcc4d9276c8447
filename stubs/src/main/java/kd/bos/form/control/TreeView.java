package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

/** Stand-in for the host platform: a tree of nodes with click and check listeners */
public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final Set<String> checked = new LinkedHashSet<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private String focus;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        if (!checkListeners.contains(listener)) {
            checkListeners.add(listener);
        }
    }

    public List<TreeNodeClickListener> getTreeNodeClickListeners() {
        return clickListeners;
    }

    /** the top nodes shown */
    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void addNodes(List<TreeNode> list) {
        nodes.addAll(list);
    }

    public void deleteAllNodes() {
        nodes.clear();
        checked.clear();
    }

    public void focusNode(TreeNode node) {
        focus = node == null ? null : node.getId();
    }

    public String getFocusNodeId() {
        return focus;
    }

    /**
     * Only prints a line to the view here; the platform instead expands the node in the tree on
     * the client.
     */
    public void expand(String nodeId) {
        view.print("expand: " + key + " " + nodeId);
    }

    public Set<String> getCheckedNodeIds() {
        return checked;
    }

    public void checkNodeWithoutChild(TreeNode node) {
        checked.add(node.getId());
    }

    public void checkNodesWithoutChild(List<TreeNode> list) {
        for (TreeNode n : list) {
            checked.add(n.getId());
        }
    }

    public void unCheckNodesWithoutChild(List<String> ids) {
        checked.removeAll(ids);
    }

    public void uncheckNodes(List<String> ids) {
        checked.removeAll(ids);
    }

    /** a node clicked: the click listeners get treeNodeClick */
    public void clickNode(String nodeId) {
        focus = nodeId;
        TreeNode n = find(nodeId);
        TreeNodeEvent e = new TreeNodeEvent(this, n == null ? null : n.getParentid(), nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            l.treeNodeClick(e);
        }
    }

    /** a node ticked or unticked: the check listeners get treeNodeCheck */
    public void checkNode(String nodeId, boolean check) {
        if (check) {
            checked.add(nodeId);
        } else {
            checked.remove(nodeId);
        }
        TreeNodeCheckEvent e = new TreeNodeCheckEvent(this, nodeId, check);
        for (TreeNodeCheckListener l : new ArrayList<>(checkListeners)) {
            l.treeNodeCheck(e);
        }
    }

    /** the shown nodes as text, e.g. {@code 1(A)[2(B), 3(C)]}, and the ticked ids */
    public String describe() {
        List<String> tops = new ArrayList<>();
        for (TreeNode n : nodes) {
            tops.add(describe(n));
        }
        return String.join(", ", tops) + " checked=" + checked;
    }

    private static String describe(TreeNode n) {
        StringBuilder sb = new StringBuilder(n.getId()).append('(').append(n.getText()).append(')');
        if (n.getChildren() != null && !n.getChildren().isEmpty()) {
            List<String> c = new ArrayList<>();
            for (TreeNode ch : n.getChildren()) {
                c.add(describe(ch));
            }
            sb.append('[').append(String.join(", ", c)).append(']');
        }
        return sb.toString();
    }

    /** a shown node by id (searching the children), or null */
    public TreeNode find(String nodeId) {
        for (TreeNode n : nodes) {
            if (nodeId.equals(n.getId())) {
                return n;
            }
            TreeNode c = n.getTreeNode(nodeId, 100);
            if (c != null) {
                return c;
            }
        }
        return null;
    }
}
