/*
 * States shared by download tasks and their range threads.
 */
package cn.zalnevik.download.task.core;

/**
 * 下载状态
 */
public enum TaskState {
    START,
    PAUSED,
    DOWNLOADED,
    FAILED,
    DELETE
}
