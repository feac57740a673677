/*
 * Plain data holder for one entry of HomeManager's home table, with its url, title, icon, time and
 * position.
 */
package cn.zalnevik.home;

public class HomeItem {

    public long position;

    public long time;

    public String icon;

    public String title;

    public String url;

    public HomeItem(String url) {
        this(url, "", "", 0, 0);
    }

    /**
     * Copies time into position, so such items sort by creation time.
     */
    public HomeItem(String url, String title, String icon, long time) {
        this(url, title, icon, time, time);
    }

    public HomeItem(String url, String title, String icon, long time, long position) {
        this.url = url;
        this.title = title;
        this.icon = icon;
        this.time = time;
        this.position = position;
    }
}
