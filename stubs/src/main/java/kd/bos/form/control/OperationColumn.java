package kd.bos.form.control;

/** Stand-in for the host platform: an operation column of an entry */
public class OperationColumn extends Control {
}
