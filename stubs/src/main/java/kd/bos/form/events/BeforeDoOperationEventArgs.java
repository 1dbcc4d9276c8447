package kd.bos.form.events;

import java.util.EventObject;

/** Stand-in for the host platform: before a form operation runs; the source is the FormOperate */
public class BeforeDoOperationEventArgs extends EventObject {
    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
