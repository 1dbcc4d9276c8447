/*
 * Shows a JSON string that the opener passes in the form's custom parameters inside a code editor
 * control. It stops with a tip notification when the parameter is null, when it is an empty
 * string, or when the control is missing.
 */
package kd.eafc.syset.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 预置配置JSON预览 表单插件
 * <p>
 * 在 afterBindData 时，从 customParams 读取预览 JSON（key 为 {@link #PARAM_PREVIEW_JSON}），
 * 写入 codeeditap 控件。
 */
public class PreviewConfigFormPlugin extends AbstractFormPlugin {

    /** 卡片中 CodeEdit 控件的标识 */
    private static final String CTL_CODE_EDIT = "codeeditap";

    /** 预览 JSON 的 customParams key */
    private static final String PARAM_PREVIEW_JSON = "previewJson";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object param = getView().getFormShowParameter().getCustomParam(PARAM_PREVIEW_JSON);
        if (param == null) {
            getView().showTipNotification(ResManager.loadKDString("previewJson 参数为 null，插件未收到数据", "PreviewConfigFormPlugin_0", "eafc-syset"));
            return;
        }
        // Any non-null parameter is converted with toString, so a value that is not a string is
        // shown in its string form.
        String jsonStr = param.toString();
        if (jsonStr.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("previewJson 参数为空字符串", "PreviewConfigFormPlugin_1", "eafc-syset"));
            return;
        }
        CodeEdit codeEdit = getView().getControl(CTL_CODE_EDIT);
        if (codeEdit == null) {
            getView().showTipNotification(ResManager.loadKDString("未找到 codeeditap 控件，请检查元数据控件 key", "PreviewConfigFormPlugin_2", "eafc-syset"));
            return;
        }
        codeEdit.setText(jsonStr);
        // Refreshing this one control makes the newly set text appear on the client.
        getView().updateView(CTL_CODE_EDIT);
    }

}
