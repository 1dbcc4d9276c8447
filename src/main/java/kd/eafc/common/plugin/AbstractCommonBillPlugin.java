/*
 * Base for bill plugins. Subclasses name controls in getListenerCustomKeys to get click listeners,
 * and they inherit an empty hook for the event fired before an F7 selection.
 */
package kd.eafc.common.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

/**
 * 单据插件基类：为 getListenerCustomKeys 返回的控件注册点击监听，并接收 F7 选择前事件
 */
public abstract class AbstractCommonBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * 需要点击监听的控件标识
     */
    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        List<String> keys = getListenerCustomKeys();
        // A null or empty list registers nothing, so the default empty list adds no listeners.
        if (keys != null && !keys.isEmpty()) {
            this.addClickListeners(keys.toArray(new String[0]));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
    }
}
