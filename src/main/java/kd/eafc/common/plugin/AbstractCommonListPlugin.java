/*
 * Base for list plugins that subscribes to item clicks on the list toolbar, so subclasses receive
 * its button events.
 */
package kd.eafc.common.plugin;

import java.util.EventObject;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 列表插件基类：注册列表工具栏的按钮点击监听
 */
public abstract class AbstractCommonListPlugin extends AbstractListPlugin {

    /**
     * 列表工具栏
     */
    protected static final String TOOLBAR_KEY = "toolbarap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(TOOLBAR_KEY);
    }
}
