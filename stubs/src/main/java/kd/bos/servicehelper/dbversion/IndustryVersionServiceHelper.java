package kd.bos.servicehelper.dbversion;

import kd.bos.dbversion.IndustryVersionInfo;

/**
 * Stand-in for the host platform: the host version, from the system property
 * {@code eafc.version} (default 6.0).
 */
public class IndustryVersionServiceHelper {

    private IndustryVersionServiceHelper() {
    }

    public static IndustryVersionInfo getVersion(String productNumber, String isv) {
        return new IndustryVersionInfo(System.getProperty("eafc.version", "6.0"));
    }
}
