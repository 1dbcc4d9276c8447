package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

/** Stand-in for the host platform: an attachment panel holding uploaded files */
public class AttachmentPanel extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private final List<Map<String, Object>> attachments = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public List<Map<String, Object>> getAttachmentData() {
        return attachments;
    }

    /** a file uploaded (url of the temporary file, file name); listeners may refuse it */
    public void upload(String url, String name, long size) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("url", url);
        a.put("name", name);
        a.put("size", size);
        UploadEvent e = new UploadEvent(this, new Object[] {a});
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.upload(e);
        }
        if (e.isCancel()) {
            view.print("cancel: " + (e.getCancelMsg() == null ? "upload" : e.getCancelMsg()));
            return;
        }
        attachments.add(a);
        view.print("uploaded: " + key + " " + name);
    }
}
