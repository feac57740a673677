/*
 * Holds one download's progress and settings: retry count, priority, pause flag, byte counts,
 * remark, link, file name and path, and a sort index, each in a public field that a setter also
 * writes.
 */
package cn.zalnevik.model;

import cn.zalnevik.settings.FilterSettings;

public class DownloadRecord {
    public int retryCount;
    public int priority;
    public boolean paused;
    public long downloadedBytes;
    public long totalBytes;
    /**
     * Starts as an empty string rather than null, so getRemark returns a non-null value unless
     * setRemark is given null.
     */
    public String remark = "";
    public String url;
    public String fileName;
    public String filePath;
    /**
     * Read from the FilterSettings singleton's getThreadNum once, when the record is built, so
     * later changes to that setting don't touch existing records, and building a record needs that
     * singleton to be reachable.
     */
    public int sortIndex = FilterSettings.getInstance().getThreadNum();

    public String getUrl() {
        return url;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public int getPriority() {
        return priority;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }



    public long getTotalBytes() {
        return totalBytes;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public String getRemark() {
        return remark;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isPaused() {
        return paused;
    }

}
