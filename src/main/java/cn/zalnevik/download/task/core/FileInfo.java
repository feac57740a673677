/*
 * Holds what probing a URL found: the content length, which is 0 or less when unknown, and whether
 * partial responses are possible. DownloadTask uses both to decide how many threads to run.
 */
package cn.zalnevik.download.task.core;

/**
 * 下载文件的信息
 */
public class FileInfo {
    // 文件的大小
    private long length;
    // 网络地址是否支持分段下载
    private boolean rangeSupported = false;

    public FileInfo(boolean rangeSupported, long length) {
        this.rangeSupported = rangeSupported;
        this.length = length;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public void setRangeSupported(boolean rangeSupported) {
        this.rangeSupported = rangeSupported;
    }

    public boolean isRangeSupported() {
        return rangeSupported;
    }
}
