package kd.bos.form.field;

/** Stand-in for the host platform: a change to one combo item */
public class ComboItemUpdateDto {
    private final String value;
    private boolean disable;

    public ComboItemUpdateDto(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public boolean isDisable() {
        return disable;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }
}
