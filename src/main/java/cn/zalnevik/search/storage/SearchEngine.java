package cn.zalnevik.search.storage;

/**
 * A row of the SE table: url is the template with %s.
 */
class SearchEngine {
    long time;
    String url;
    String title;
    long position;
    boolean enabled;

    public SearchEngine(long time, String url, String title, long position, boolean enabled) {
        this.time = time;
        this.url = url;
        this.title = title;
        this.position = position;
        this.enabled = enabled;
    }
}
