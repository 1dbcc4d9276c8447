package kd.bos.form.control.events;

/** Stand-in for the host platform: search box listener */
public interface SearchEnterListener {
    void search(SearchEnterEvent evt);
}
