/*
 * A plain JSON holder for one shelf book. The full constructor sets every field. The short one
 * sets only address, name and type.
 */
package cn.zalnevik.model2;

/**
 * 书架上的一本书（给网页界面的JSON）。
 */
public class BookListItem {
    public int id;
    public long time;
    public String url;
    public String name;
    public String type;
    public long length;
    public String lastRead;
    public String lastUpdate;
    public String fileInfo;

    public BookListItem(int id, long time, String url, String name, String type, long length, String lastRead,
                        String lastUpdate, String fileInfo) {
        this.id = id;
        this.time = time;
        this.url = url;
        this.name = name;
        this.type = type;
        this.length = length;
        this.lastRead = lastRead;
        this.lastUpdate = lastUpdate;
        this.fileInfo = fileInfo;
    }

    /**
     * id, time and length stay 0, and lastRead, lastUpdate and fileInfo stay null.
     */
    public BookListItem(String url, String name, String type) {
        this.url = url;
        this.name = name;
        this.type = type;
    }
}
