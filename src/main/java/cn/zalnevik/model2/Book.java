/*
 * Serializable chapter record whose fields are public and also reachable through getters and
 * setters. progress is the value ChapterAdapter compares with its current id. downloaded is set by
 * BookCheckTask after each cache attempt.
 */
package cn.zalnevik.model2;

import java.io.Serializable;

/**
 * 表示一个章节内容，包括网络和本地存储URL
 */
public class Book implements Serializable {

    public int id;
    public String title,key, url, localPath;
    public boolean downloaded;

    public int progress;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public String getUrl() {
        return url;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getProgress() {
        return progress;
    }

    public void setKey(String key) {
        // Setting the key also overwrites localPath with the same value, so a different path needs
        // a later setLocalPath call. BookMergeTask builds cache file names from the key's
        // hashCode.
        this.key = key;
        this.localPath = key;
    }

    public String getTitle() {
        return title;
    }

    public String getKey() {
        return key;
    }

    public boolean isDownloaded() {
        return downloaded;
    }
}
