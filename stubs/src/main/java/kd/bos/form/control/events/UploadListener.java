package kd.bos.form.control.events;

/** Stand-in for the host platform: upload listener */
public interface UploadListener {
    default void upload(UploadEvent evt) {
    }
}
