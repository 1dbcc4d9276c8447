package kd.bos.form;

/** Stand-in for the host platform: names the plug-in and callback id of a confirm box */
public class ConfirmCallBackListener {
    private final String callBackId;
    private final Object plugin;

    /** @param plugin the plug-in whose confirmCallBack gets the answer */
    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public Object getPlugin() {
        return plugin;
    }
}
