package kd.bos.context;

import kd.bos.lang.Lang;

/**
 * Stand-in for the host platform: the current request; the user and org ids come from the
 * system properties {@code eafc.user} (default 1) and {@code eafc.org} (default 100000).
 */
public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return Long.parseLong(System.getProperty("eafc.user", "1"));
    }

    public long getOrgId() {
        return Long.parseLong(System.getProperty("eafc.org", "100000"));
    }

    public Lang getLang() {
        return Lang.zh_CN;
    }
}
