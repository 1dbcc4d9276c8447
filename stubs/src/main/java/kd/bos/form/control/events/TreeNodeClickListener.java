package kd.bos.form.control.events;

/** Stand-in for the host platform: tree node click listener */
public interface TreeNodeClickListener {
    default void treeNodeClick(TreeNodeEvent e) {
    }
}
