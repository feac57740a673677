package cn.zalnevik.download.task.core;

/**
 * 任务回调
 */

public interface TaskCallback {
    /**
     * All but onStart and pauseThreads' onPaused arrive on executor threads.
     */
    void onStart(); // 开始下载
    void onProgress(long total, long progress); // 下载时的进度
    void onFailed(); // 下载失败
    void onPaused(); // 下载暂停
    void onDownloaded(); // 下载完成
}
