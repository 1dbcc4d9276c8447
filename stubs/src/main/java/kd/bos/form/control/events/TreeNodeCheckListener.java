package kd.bos.form.control.events;

/** Stand-in for the host platform: tree node check listener */
public interface TreeNodeCheckListener {
    default void treeNodeCheck(TreeNodeCheckEvent e) {
    }
}
