package kd.bos.form.control;

/** Stand-in for the host platform: a tree entry grid */
public class TreeEntryGrid extends EntryGrid {
    private boolean collapse;

    public boolean isCollapse() {
        return collapse;
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
        view.print("collapse: " + key + "=" + collapse);
    }
}
