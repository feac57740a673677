package cn.zalnevik.model;

/**
 * A group of stored rows (by host or by key): how many, and the newest time.
 */
public class AdbHostStat {
    public String host;
    public int count;
    public long lastTime;

    public AdbHostStat(String host, int count, long lastTime) {
        this.host = host;
        this.count = count;
        this.lastTime = lastTime;
    }
}
