package kd.bos.form.events;

import java.util.EventObject;
import kd.bos.form.control.Control;

/** Stand-in for the host platform: a control is looked up; a plug-in may give another */
public class OnGetControlArgs extends EventObject {
    private final String key;
    private Control control;

    public OnGetControlArgs(Object source, String key, Control control) {
        super(source);
        this.key = key;
        this.control = control;
    }

    public String getKey() {
        return key;
    }

    public Control getControl() {
        return control;
    }

    public void setControl(Control control) {
        this.control = control;
    }
}
