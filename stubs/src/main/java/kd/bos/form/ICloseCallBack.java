package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

/** Stand-in for the host platform: receiver of a child form close */
public interface ICloseCallBack {
    void closedCallBack(ClosedCallBackEvent e);
}
