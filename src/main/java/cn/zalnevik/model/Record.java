package cn.zalnevik.model;

/**
 * A row of the per-host key/value store (table storage).
 */
public class Record {
    public String host;
    public String keyword;
    public String value;
    public long time;

    public Record(String host, String keyword, String value, long time) {
        this.host = host;
        this.keyword = keyword;
        this.value = value;
        this.time = time;
    }
}
