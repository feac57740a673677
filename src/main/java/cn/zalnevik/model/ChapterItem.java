/*
 * Describes one chapter entry: its position, title, link, local file path, timestamp and
 * downloaded flag, held in public fields that the accessors also read and write.
 */
package cn.zalnevik.model;

public class ChapterItem {
    public int position;
    public String title;
    public String url;
    public String localPath;
    public long timestamp;
    /**
     * Starts true, so the no-argument and five-argument constructors both produce a downloaded
     * entry; only the six-argument constructor can set it false.
     */
    public boolean downloaded = true;

    /**
     * Leaves position and timestamp at zero and the strings null, with downloaded still true.
     */
    public ChapterItem() {

    }

    public ChapterItem(int p, String t, String u, String l, long s) {
        this(p, t, u, l, s, true);
    }

    public ChapterItem(int index, String t, String u, String l, long s, boolean d) {
        position = index;
        title = t;
        url = u;
        localPath = l;
        timestamp = s;
        downloaded = d;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void skipTimestamp(long id) {

    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }


}
