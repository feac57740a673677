/*
 * Holds one suggestion row: its title, its url (which may be null), and its ItemType.
 */
package cn.zalnevik.search.ui;

public class SearchItem {
    public String title;
    public String url;
    public ItemType type;

    public SearchItem(String url, String title, ItemType type) {
        this.title = title;
        this.url = url;
        this.type = type;
    }
}
