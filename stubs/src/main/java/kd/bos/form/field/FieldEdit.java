package kd.bos.form.field;

import kd.bos.form.control.Control;

/** Stand-in for the host platform: a field editor */
public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) {
        view.print("mustinput: " + key + "=" + mustInput);
    }
}
