package kd.bos.form.control.events;

import java.util.EventObject;

/** Stand-in for the host platform: search click of a list filter */
public class SearchClickEvent extends EventObject {
    private final String text;

    public SearchClickEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
