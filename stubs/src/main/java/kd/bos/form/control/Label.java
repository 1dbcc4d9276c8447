package kd.bos.form.control;

/** Stand-in for the host platform: a label */
public class Label extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        view.print("text: " + key + "=" + text);
    }
}
