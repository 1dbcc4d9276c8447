package kd.bos.permission.constant;

/**
 * Stand-in for the host platform: permission constants.
 */
public final class PermApiConst {

    /** The id of the security entry of the three-role strategy. */
    public static final Long THREE_STRATEGY_3_SECURITY_ENTRYID = 3L;

    private PermApiConst() {
    }
}
