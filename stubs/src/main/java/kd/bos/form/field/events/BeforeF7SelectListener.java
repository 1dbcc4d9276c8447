package kd.bos.form.field.events;

/** Stand-in for the host platform: F7 listener */
public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
