package kd.bos.form;

/** Stand-in for the host platform: client-side property changes of a form */
public interface IClientViewProxy {
    void setFieldProperty(String key, String property, Object value);
}
