/*
 * Opens the file preview form from a given view, passing the file address as a custom parameter; a
 * null show type opens it modal.
 */
package kd.eafc.common.util.formshow;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 打开页面工具
 */
public class FormShowUtil {

    /**
     * 文件预览页面
     */
    public static final String FILE_PREVIEW_FORM = "eafc_file_preview";

    private FormShowUtil() {
    }

    /**
     * 按文件地址预览单个文件
     *
     * @param showType 打开方式，为空时弹窗打开
     */
    public static void showSingleFileOfFileUrl(String caption, String fileUrl, IFormView view, ShowType showType) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FILE_PREVIEW_FORM);
        parameter.setCaption(caption);
        // The address reaches the preview form only through the custom parameter named fileUrl;
        // caption sets the form title.
        parameter.setCustomParam("fileUrl", fileUrl);
        parameter.getOpenStyle().setShowType(showType == null ? ShowType.Modal : showType);
        view.showForm(parameter);
    }
}
