package cn.zalnevik.model;

import java.io.Serializable;
import java.util.List;

import cn.zalnevik.model2.Book;

/**
 * Serializing this also serializes chapters, so the list and each Book must be Serializable or
 * writeObject throws NotSerializableException. No serialVersionUID is declared, so the default one
 * follows the field layout, and changing fields makes copies stored earlier unreadable.
 */
public class BookInfo implements Serializable {
    private int sourceId;
    private int chapterCount;
    private boolean finished;
    private int lastChapter;
    private int progress;
    private String author;
    private String title;
    private String coverUrl;
    private String cover;
    private String intro;
    private String tag;
    /**
     * Stored as given, not copied, so later changes by the caller show through here.
     */
    private List<Book> chapters;

    public int getLastChapter() {
        return lastChapter;
    }

    public void setLastChapter(int lastChapter) {
        this.lastChapter = lastChapter;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setChapters(List<Book> chapters) {
        this.chapters = chapters;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public String getTitle() {
        return title;
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public String getIntro() {
        return intro;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setChapterCount(int chapterCount) {
        this.chapterCount = chapterCount;
    }

    public int getSourceId() {
        return sourceId;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public List<Book> getChapters() {
        return chapters;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getCover() {
        return cover;
    }

    public String getTag() {
        return tag;
    }

    public int getProgress() {
        return progress;
    }

    public int getChapterCount() {
        return chapterCount;
    }

    public String getAuthor() {
        return author;
    }

    public boolean isFinished() {
        return finished;
    }


}
