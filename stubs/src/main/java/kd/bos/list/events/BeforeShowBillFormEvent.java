package kd.bos.list.events;

import java.util.EventObject;
import kd.bos.bill.BillShowParameter;

/** Stand-in for the host platform: a list row is about to open its bill */
public class BeforeShowBillFormEvent extends EventObject {
    private final BillShowParameter parameter;

    public BeforeShowBillFormEvent(Object source, BillShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }

    public BillShowParameter getParameter() {
        return parameter;
    }
}
