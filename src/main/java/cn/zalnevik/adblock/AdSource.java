package cn.zalnevik.adblock;

/**
 * One row of the adbsrc table, plus the state the source list screen shows for it.
 */
public class AdSource {
    public String url;
    public String name;
    public long time;
    public boolean enabled;

    public long remoteLength;
    public long remoteModified;
    public boolean localExists;
    public long localSize;
    public long localModified;
    public boolean checking;
    public boolean checked;
    public boolean invalid;
    public boolean downloading;

    public AdSource(String url, String name, long time, boolean enabled) {
        this.url = url;
        this.name = name;
        this.time = time;
        this.enabled = enabled;
    }
}
