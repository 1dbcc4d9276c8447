package kd.bos.org.utils;

/**
 * Stand-in for the host platform: the licence edition; this host is not the galaxy edition.
 */
public class GalaOrBSLicenseJudgeUtils {

    private GalaOrBSLicenseJudgeUtils() {
    }

    public static boolean isGalaxyLicense() {
        return false;
    }
}
