package kd.bos.license;

/**
 * Stand-in for the host platform: the product licence service. This host holds no product licence,
 * so every check refuses.
 */
public class LicenseServiceHelper {

    private LicenseServiceHelper() {
    }

    /** Whether the product (application) is licensed: never in this host. */
    public static boolean hasLicense(String appId) {
        return false;
    }
}
