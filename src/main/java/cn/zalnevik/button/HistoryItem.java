/*
 * Holds a page URL, a title and whether the entry is pinned, all public and mutable.
 */
package cn.zalnevik.button;

public class HistoryItem {
    public String url;
    public String title;
    public boolean pinned;

    public HistoryItem(String url, String lower, String title, boolean pinned) {
        this.url = url;
        this.title = title;
        this.pinned = pinned;
    }

}
