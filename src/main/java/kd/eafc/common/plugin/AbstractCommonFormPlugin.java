/*
 * Base for dynamic-form plugins that adds click listeners to the control keys a subclass returns
 * from getListenerCustomKeys.
 */
package kd.eafc.common.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 动态表单插件基类：为 getListenerCustomKeys 返回的控件注册点击监听
 */
public abstract class AbstractCommonFormPlugin extends AbstractFormPlugin {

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
        // A null or empty key list is skipped, so a subclass with no clickable controls need not
        // override anything.
        if (keys != null && !keys.isEmpty()) {
            this.addClickListeners(keys.toArray(new String[0]));
        }
    }
}
