package kd.bos.form.control;

/** Stand-in for the host platform: a button */
public class Button extends Control {
}
