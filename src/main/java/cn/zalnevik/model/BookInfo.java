/*
 * Holds one book's source id, type, finished flag, chapter position fields, links, author, cover,
 * name, catalog HTML, next-page link and chapter list as a serializable bean in which every field
 * has one getter and one setter. It carries state but applies no rules, and setters store values
 * as given, with no checks for null or range.
 */
package cn.zalnevik.model;

import java.io.Serializable;
import java.util.List;

import cn.zalnevik.model2.Book;

/**
 * Java serialization of an instance also writes the chapters list and each Book in it, so both
 * must be serializable at runtime or writing fails.
 */
public class BookInfo implements Serializable {
    private int sourceId;
    private int type;
    private boolean finished;
    private int chapterOffset;
    private int chapterIndex;
    private String url;
    private String author;
    private String coverUrl;
    private String name;
    private String catalogHtml;
    private String nextPageUrl;
    private List<Book> chapters;

    public int getChapterOffset() {
        return chapterOffset;
    }

    public void setChapterOffset(int chapterOffset) {
        this.chapterOffset = chapterOffset;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * Keeps the caller's list by reference, so later edits to that list from either side show up
     * in getChapters.
     */
    public void setChapters(List<Book> chapters) {
        this.chapters = chapters;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public String getAuthor() {
        return author;
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    public void setCatalogHtml(String catalogHtml) {
        this.catalogHtml = catalogHtml;
    }

    public String getCatalogHtml() {
        return catalogHtml;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public void setChapterIndex(int chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSourceId() {
        return sourceId;
    }

    public void setNextPageUrl(String nextPageUrl) {
        this.nextPageUrl = nextPageUrl;
    }

    public List<Book> getChapters() {
        return chapters;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getNextPageUrl() {
        return nextPageUrl;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public boolean isFinished() {
        return finished;
    }


}
