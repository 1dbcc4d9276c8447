package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.list.ListShowParameter;

/** Stand-in for the host platform: the parameters a form is opened with. */
public class FormShowParameter {
    private String formId;
    private String pageId;
    private String parentPageId;
    private String caption;
    private boolean showTitle = true;
    private OperationStatus status = OperationStatus.ADDNEW;
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public void setCustomParams(Map<String, Object> params) {
        if (params != null) {
            customParams.putAll(params);
        }
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    /** The fields of this parameter as JSON (the close callback is not kept). */
    protected JSONObject toJson() {
        JSONObject o = new JSONObject(true);
        o.put("type", getClass().getSimpleName());
        o.put("formId", formId);
        o.put("pageId", pageId);
        o.put("parentPageId", parentPageId);
        o.put("caption", caption);
        o.put("showTitle", showTitle);
        o.put("status", status == null ? null : status.name());
        o.put("customParams", customParams);
        o.put("showType", openStyle.getShowType() == null ? null : openStyle.getShowType().name());
        o.put("targetKey", openStyle.getTargetKey());
        return o;
    }

    protected void fromJson(JSONObject o) {
        formId = o.getString("formId");
        pageId = o.getString("pageId");
        parentPageId = o.getString("parentPageId");
        caption = o.getString("caption");
        showTitle = !Boolean.FALSE.equals(o.getBoolean("showTitle"));
        status = o.getString("status") == null ? null : OperationStatus.valueOf(o.getString("status"));
        JSONObject params = o.getJSONObject("customParams");
        if (params != null) {
            customParams.putAll(params);
        }
        if (o.getString("showType") != null) {
            openStyle.setShowType(ShowType.valueOf(o.getString("showType")));
        }
        openStyle.setTargetKey(o.getString("targetKey"));
    }

    public static String toJsonString(FormShowParameter parameter) {
        return parameter.toJson().toJSONString();
    }

    public static FormShowParameter fromJsonString(String json) {
        JSONObject o = JSON.parseObject(json);
        String type = o.getString("type");
        FormShowParameter p;
        if ("ListShowParameter".equals(type)) {
            p = new ListShowParameter();
        } else if ("BaseShowParameter".equals(type)) {
            p = new kd.bos.base.BaseShowParameter();
        } else if ("BillShowParameter".equals(type)) {
            p = new BillShowParameter();
        } else {
            p = new FormShowParameter();
        }
        p.fromJson(o);
        return p;
    }
}
