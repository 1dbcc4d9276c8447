package kd.bos.coderule.api;

/**
 * Stand-in for the host platform: the numbering rule of an entity: a prefix and a zero-padded
 * serial of the given length.
 */
public class CodeRuleInfo {

    private final String bizObjectId;
    private final String prefix;
    private final int length;

    public CodeRuleInfo(String bizObjectId, String prefix, int length) {
        this.bizObjectId = bizObjectId;
        this.prefix = prefix;
        this.length = length;
    }

    public String getBizObjectId() {
        return bizObjectId;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getLength() {
        return length;
    }
}
