package kd.bos.form.field;

import kd.bos.form.control.Control;

/** Stand-in for the host platform: a field editor */
public class FieldEdit extends Control {
    private boolean mustInput;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
        view.print("mustinput: " + key + "=" + mustInput);
    }
}
