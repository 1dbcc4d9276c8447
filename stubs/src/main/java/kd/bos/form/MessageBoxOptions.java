package kd.bos.form;

/** Stand-in for the host platform: buttons of a confirm box */
public enum MessageBoxOptions {
    OK, OKCancel, YesNo
}
