package kd.bos.form.control.events;

import java.util.EventObject;

/** Stand-in for the host platform: click listener of buttons and fields */
public interface ClickListener {
    default void click(EventObject evt) {
    }
}
