package kd.bos.form;

/** Stand-in for the host platform: names the plug-in and action id called back when a child form closes */
public class CloseCallBack {
    private final Object plugin;
    private final String actionId;

    /** @param plugin the plug-in whose closedCallBack is called when the child closes */
    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
