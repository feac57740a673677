package cn.zalnevik.hot;

/**
 * One hot site or promoted entry from the hot list. Identity equality is kept, so pickItems can
 * tell items apart even when two carry the same url.
 */
public class HotItem {
    public String url;
    public String title;
    /**
     * True when the title is short enough to be shown on its own; a tap then sends the url.
     */
    public boolean shortTitle;
    public int weight;

    public HotItem(String url, String title, boolean shortTitle, int weight) {
        this.url = url;
        this.title = title;
        this.shortTitle = shortTitle;
        this.weight = weight;
    }
}
