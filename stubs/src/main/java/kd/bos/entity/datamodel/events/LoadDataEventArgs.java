package kd.bos.entity.datamodel.events;

import java.util.EventObject;

/** Stand-in for the host platform: a stored record is about to be loaded into the model */
public class LoadDataEventArgs extends EventObject {
    private boolean cancel;

    public LoadDataEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
