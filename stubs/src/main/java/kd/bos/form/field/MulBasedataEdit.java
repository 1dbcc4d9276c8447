package kd.bos.form.field;

/** Stand-in for the host platform: a multi-basedata field */
public class MulBasedataEdit extends BasedataEdit {
}
