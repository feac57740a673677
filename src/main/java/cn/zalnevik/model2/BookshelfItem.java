/*
 * Mutable bookshelf entry read by DownloadAdapter. It holds a title, a selected flag that chooses
 * the status label, two long values (lastRead and created), a last chapter name and a url.
 */
package cn.zalnevik.model2;

public class BookshelfItem {

    private String title;
    private boolean selected;
    /**
     * DownloadAdapter formats this value as a file size, not as a time.
     */
    private long lastRead;
    private long created;
    private String lastChapter;
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getLastRead() {
        return lastRead;
    }

    public void setLastRead(long lastRead) {
        this.lastRead = lastRead;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getTitle() {
        return title;
    }

    public void setLastChapter(String lastChapter) {
        this.lastChapter = lastChapter;
    }

    public long getCreated() {
        return created;
    }

    public String getLastChapter() {
        return lastChapter;
    }

    public boolean isSelected() {
        return selected;
    }
}
