/*
 * Sets entry-row field values on a form's data model in one of two modes fixed at construction: a
 * plain set, or a silent set inside an init block followed by a refresh of that field on the page.
 */
package kd.eafc.common.util;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 界面字段赋值工具
 */
public class FieldUtil {

    private final AbstractFormPlugin formPlugin;
    private final IDataModel dataModel;
    /**
     * 新建数据时静默赋值（不触发值改变事件），赋值后刷新界面
     */
    private final boolean isCreateNewData;

    /**
     * Defaults to the plain set, so value-change handling runs as usual.
     */
    public FieldUtil(AbstractFormPlugin formPlugin, IDataModel dataModel) {
        this(formPlugin, dataModel, false);
    }

    public FieldUtil(AbstractFormPlugin formPlugin, IDataModel dataModel, boolean isCreateNewData) {
        this.formPlugin = formPlugin;
        this.dataModel = dataModel;
        this.isCreateNewData = isCreateNewData;
    }

    /**
     * 给分录行字段赋值
     */
    public void setFieldValue(String key, Object value, int row) {
        if (isCreateNewData) {
            // beginInit and endInit must bracket the set; updateView then shows the silently set
            // value of that key on the page.
            dataModel.beginInit();
            dataModel.setValue(key, value, row);
            dataModel.endInit();
            formPlugin.getView().updateView(key);
        } else {
            dataModel.setValue(key, value, row);
        }
    }
}
