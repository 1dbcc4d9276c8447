package kd.bos.form.field.events;

/** Stand-in for the host platform: after-F7 listener */
public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
