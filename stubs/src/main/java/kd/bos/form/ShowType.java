package kd.bos.form;

/** Stand-in for the host platform: how a form is shown */
public enum ShowType {
    Modal, MainNewTabPage, InContainer, NonModal
}
