/* Stand-in of the host platform: a code rule of an entity, a prefix and a serial number that goes on from the last. */
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final String bizObjectId;
    private final String prefix;
    private int serial;

    public CodeRuleInfo(String bizObjectId, String prefix) {
        this.bizObjectId = bizObjectId;
        this.prefix = prefix;
    }

    public String getBizObjectId() {
        return bizObjectId;
    }

    /** The next number of the rule. */
    public synchronized String nextNumber() {
        return String.format("%s%04d", prefix, ++serial);
    }
}
