package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.stub.FormView;

/** Stand-in for the host platform: a control of a form */
public class Control {
    protected String key;
    protected FormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    /** binds the control to its view (done by the view when it creates the control) */
    public void setView(FormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    /** a click on the control: its click listeners get the event */
    public void click() {
        EventObject e = new EventObject(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(e);
        }
    }

    public void setVisible(boolean visible) {
        view.setVisible(visible, key);
    }
}
