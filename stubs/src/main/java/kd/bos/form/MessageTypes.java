package kd.bos.form;

/** Stand-in for the host platform: kinds of message box */
public enum MessageTypes {
    Default
}
