package kd.bos.form.field;

import java.util.EventObject;
import java.util.ArrayList;
import java.util.List;
import kd.bos.form.control.events.ClickListener;

/** Stand-in for the host platform: a text field (its button click listeners) */
public class TextEdit extends FieldEdit {
    private final List<ClickListener> buttonClickListeners = new ArrayList<>();

    public void addButtonClickListener(ClickListener listener) {
        buttonClickListeners.add(listener);
    }

    @Override
    public void click() {
        super.click();
        EventObject e = new EventObject(this);
        for (ClickListener l : new ArrayList<>(buttonClickListeners)) {
            l.click(e);
        }
    }
}
