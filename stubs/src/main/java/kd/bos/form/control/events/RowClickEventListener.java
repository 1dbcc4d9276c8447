package kd.bos.form.control.events;

/** Stand-in for the host platform: entry row click listener (the project implements no member) */
public interface RowClickEventListener {
}
