/*
 * Plain holder for one bookmark whose shorter constructors chain down: the two-argument one gives
 * an empty title and zero time, and the four-argument one copies time into position.
 */
package cn.zalnevik.bookmark;

public class BookmarkItem {

    public String url, title, parent;
    public long time, position;

    public BookmarkItem(String parent, String url) {
        this(parent, url, "", 0);
    }

    public BookmarkItem(String parent, String url, String title, long time) {
        this(parent, url, title, time, time);
    }

    public BookmarkItem(String parent, String url, String title, long time, long order) {
        this.url = url;
        this.title = title;
        this.parent = parent;
        this.time = time;
        this.position = order;
    }
}
