package kd.bos.form.control.events;

/** Stand-in for the host platform: tab select listener */
public interface TabSelectListener {
    void tabSelected(TabSelectEvent e);
}
