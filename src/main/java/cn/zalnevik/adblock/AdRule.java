package cn.zalnevik.adblock;

/**
 * One row of the adb table: a user rule with its type, host, text and origin.
 */
public class AdRule {
    public String type;
    public String host;
    public String rule;
    public String origin;
    public long time;
    public boolean enabled;

    public AdRule(String type, String host, String rule, String origin, long time, boolean enabled) {
        this.type = type;
        this.host = host;
        this.rule = rule;
        this.origin = origin;
        this.time = time;
        this.enabled = enabled;
    }
}
