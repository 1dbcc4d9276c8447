package kd.bos.list;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;

/** Stand-in for the host platform: the parameters a list (or F7 list) is opened with. */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect;
    private boolean hasRight;
    private Object pkId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    @Override
    protected JSONObject toJson() {
        JSONObject o = super.toJson();
        o.put("billFormId", billFormId);
        o.put("lookUp", lookUp);
        o.put("multiSelect", multiSelect);
        o.put("pkId", pkId);
        return o;
    }

    @Override
    protected void fromJson(JSONObject o) {
        super.fromJson(o);
        billFormId = o.getString("billFormId");
        lookUp = Boolean.TRUE.equals(o.getBoolean("lookUp"));
        multiSelect = Boolean.TRUE.equals(o.getBoolean("multiSelect"));
        pkId = o.get("pkId");
    }
}
