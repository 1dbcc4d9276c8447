package kd.bos.dataentity.resource;

/**
 * Stand-in for the host platform: language resources; the given text is the only language here.
 */
public class ResManager {

    private ResManager() {
    }

    /** The text, formatted with the arguments when there are any. */
    public static String loadKDString(String text, String resourceId, String projectName, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
