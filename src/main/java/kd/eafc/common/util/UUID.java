/*
 * Returns a random java.util UUID as 32 hex characters with the hyphens removed.
 */
package kd.eafc.common.util;

/**
 * 唯一标识
 */
public class UUID {

    private UUID() {
    }

    /**
     * 随机唯一串（32 位，无连字符）
     */
    public static String randomUuid() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }
}
