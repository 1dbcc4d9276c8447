package kd.bos.form.control.events;

/** Stand-in for the host platform: listener after a list search click */
public interface AfterSearchClickListener {
    void click(SearchClickEvent evt);
}
