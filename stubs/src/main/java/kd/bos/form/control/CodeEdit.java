package kd.bos.form.control;

/** Stand-in for the host platform: a code editor */
public class CodeEdit extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        view.print("text: " + key + "=" + text);
    }
}
