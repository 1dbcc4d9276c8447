package kd.bos.bill;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;

/** Stand-in for the host platform: the parameters a bill form is opened with (record pk, status). */
public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
        if (billStatus != null) {
            setStatus(OperationStatus.valueOf(billStatus.name()));
        }
    }

    @Override
    protected JSONObject toJson() {
        JSONObject o = super.toJson();
        o.put("pkId", pkId);
        return o;
    }

    @Override
    protected void fromJson(JSONObject o) {
        super.fromJson(o);
        pkId = o.get("pkId");
    }
}
