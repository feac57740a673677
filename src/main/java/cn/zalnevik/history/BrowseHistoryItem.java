/*
 * A plain holder for one browsed page: its address, its title and a time value.
 */
package cn.zalnevik.history;

public class BrowseHistoryItem {
    public String url;
    public String title;
    public long time;

    public BrowseHistoryItem(String url, String title, long time) {
        this.url = url;
        this.title = title;
        this.time = time;
    }
}
