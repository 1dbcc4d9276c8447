package kd.bos.mvc.bill;

import kd.bos.form.FormShowParameter;
import kd.bos.stub.FormView;
import kd.bos.stub.Meta;

/** Stand-in for the host platform: a bill view driven through the web API (never opened by the console). */
public class BillViewForWebApi extends FormView {
    public BillViewForWebApi(FormShowParameter parameter, Meta meta) {
        super(parameter, meta);
    }
}
