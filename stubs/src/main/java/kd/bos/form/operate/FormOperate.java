package kd.bos.form.operate;

import kd.bos.form.IFormView;

/** Stand-in for the host platform: an operation invoked on a form (source of the operation events) */
public class FormOperate {
    private final String operateKey;
    private final String operateType;
    private final IFormView view;

    public FormOperate(String operateKey, String operateType, IFormView view) {
        this.operateKey = operateKey;
        this.operateType = operateType;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return operateType;
    }

    public IFormView getView() {
        return view;
    }
}
