/*
 * Runs one download of a URL into a file in the download directory, split into byte ranges fetched
 * in parallel by DownloadThread instances. init must be called before start, because it creates
 * the pool and builds the file path from the thread count set at that time. start queues a job on
 * the pool that probes the file, returns early if the file is already complete, and otherwise
 * launches one thread per range. A listener shared by those threads turns their progress,
 * completion, pause and failure into TaskCallback calls and the state field. pauseRequested,
 * guarded by the task's monitor, keeps the launch loop from adding threads once a pause has been
 * asked for.
 */
package cn.zalnevik.download.task;

import cn.zalnevik.App;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.download.task.core.ComponentHub;
import cn.zalnevik.download.task.core.DownloadThread;
import cn.zalnevik.download.task.core.FileInfo;
import cn.zalnevik.download.task.core.FileProber;
import cn.zalnevik.download.task.core.TaskCallback;
import cn.zalnevik.download.task.core.TaskState;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载任务
 * 此类控制下载的过程、文件的保存
 * 使用多线程下载
 *
 */

public class DownloadTask {
    // 要下载任务的网址
    public String url;
    // 完成下载文件存放的文件夹
    private String baseDir = StoragePaths.downloadDir;
    // 文件的完整路径，包含文件名
    private String filePath;
    // 文件的名称
    private String fileName;
    // 下载文件的线程数
    private int threadCount = 1;
    // 线程池
    public ExecutorService executor;
    // 此任务的下载线程
    private List<DownloadThread> threads;
    // 本次启动后是否已请求暂停
    private volatile boolean pauseRequested = false;
    // 此任务中，本次下载的总长度
    private volatile long downloadedBytes = 0;
    // 已完成线程下载的总长度
    private volatile long completedBytes = 0;
    // 当前任务下载状态
    private volatile TaskState state = TaskState.PAUSED;
    // 任务回调，返回当前线程下载状态、进度
    private TaskCallback callback;
    // 上次通知进度的时间
    private long lastNotifyTime = 0;
    // 任务进度
    private long progressBytes = 0;
    // 当前任务的文件信息
    private FileInfo fileInfo;
    // 下载任务所需的一些头信息
    private Map<String, String> headers = new HashMap<>();
    // 存储每个线程下载状态
    private ComponentHub store = App.getComponentHub();

    /**
     * @param url 要下载任务的网址
     */
    public DownloadTask(String url, String fileName, TaskCallback callback) {
        this.url = url;
        this.fileName = fileName;
        this.callback = callback;
    }

    /**
     * 此任务中有的一些数据需要初始化后才能使用，准备这部分数据并返回
     */
    public DownloadTask init() {
        // The pool gets exactly threadCount workers, so a later setThreadCount only takes effect
        // when start has to build a new pool.
        executor = Executors.newFixedThreadPool(threadCount);
        filePath = baseDir + File.separator + this.fileName;
        return this;
    }

    /**
     * 设置下载的线程数，需在 init() 之前调用
     */
    public void setThreadCount(int threadCount) {
        // Zero or negative counts become one, e.g. 0 → 1.
        this.threadCount = threadCount > 0 ? threadCount : 1;
    }

    /**
     * 设置其他头请求
     * @param key 请求头的Key
     * @param value 请求头的内容
     */
    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    /**
     * 获取任务当前的进度
     * @return 任务已经下载的进度
     */
    public long getProgress() {
        // progressBytes is only set by the listener once data arrives in this run; until then
        // progress is rebuilt from stored data.
        long progress = progressBytes;
        if (progress > 0) {
            return progress;
        } else {
            // 进度等于本次下载的字节数与已保存的下载长度之和
            long storeLength = store.getLocalLength(url);
            long length;
            if (fileInfo != null) {
                length = fileInfo.getLength();
            } else {
                length = store.getStoredLength(url);
            }
            // 更新进度
            progress = downloadedBytes + storeLength;
            // With no known length, progress is reported as 0 rather than a sum that cannot be
            // compared to anything.
            if (length == 0) {
                progress = 0;
            }
            // This is a getter with a side effect: a known length of 500 with 500 stored bytes and
            // nothing downloaded this run marks the task DOWNLOADED.
            if (length > 0 && progress == length) {
                state = TaskState.DOWNLOADED;
            }
            return progress;
        }
    }

    /**
     * 获取此任务的总长度
     */
    public long getTotalLength() {
        // fileInfo only exists after start's job has probed, so before that the stored length is
        // used.
        if (fileInfo != null) {
            return fileInfo.getLength();
        } else {
            return store.getStoredLength(url);
        }
    }

    /**
     * 暂停下载线程
     */
    public void pauseThreads() {
        // Each interrupt sets the thread's pause flag, so its read loop stops after the current
        // read returns, and the listener reports the pause. Before start's job builds the list,
        // only the callback fires and the job launches no further threads.
        synchronized (this) {
            pauseRequested = true;
            if (threads != null && threads.size() > 0) {
                for (int i=0; i<threads.size(); i++) {
                    DownloadThread thread = threads.get(i);
                    thread.interrupt();
                }
            } else {
                callback.onPaused();
            }
        }
    }

    /**
     * 删除任务，清除数据库数据
     */
    public void delete() {
        // Threads are asked to stop first; then the record is cleared and the pool is shut down,
        // letting queued tasks end but accepting no new ones.
        pauseThreads();
        store.clearRecord(url);
        executor.shutdown();
    }

    /**
     * 启动下载线程
     */
    public void start() {
        // A second start while a run is in progress is ignored.
        if (state == TaskState.START) {
            return;
        } else {
            state = TaskState.START;
        }
        callback.onStart();
        // 本次已下载的字节数
        downloadedBytes = 0;
        // 上次已经完成的字节数
        long localLength = store.getLocalLength(url);
        // Clearing the flag stops an earlier pause from ending this run's launch loop. A null list
        // makes pauseThreads report the pause directly until the job builds the new list.
        synchronized (this) {
            pauseRequested = false;
            threads = null;
        }
        // Every ending path (finish, pause, failure, delete) shuts the pool down, so a restart
        // needs a new one.
        if (executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(threadCount);
        }
        // Captured so the listener shuts down the pool this run used, even if a later start
        // replaces executor.
        final ExecutorService pool = executor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // This job itself takes one of the pool's threadCount workers, so the last range
                // thread waits in the queue until the job returns.
                threads = new ArrayList<>();
                // 获取文件信息
                // 防止重复获取长度
                if (fileInfo == null || fileInfo.getLength() <= 0) {
                    // A positive length from an earlier run or probe is reused; probe itself also
                    // returns a stored length before making a request.
                    fileInfo = FileProber.probe(url);
                }
                // 需要下载的总长度
                final long total = fileInfo.getLength();

                // 判断文件存在，且保存的长度和文件长度相等
                // 则文件已经完整下载完成，无需再下载
                if (total > 0 && new File(filePath).exists() && total == store.getLocalLength(url)) {
                    pool.shutdown();
                    state = TaskState.DOWNLOADED;
                    callback.onDownloaded();
                    callback.onProgress(total, total);
                    return;
                }
                // 计算每个线程需要下载的多少字节
                final long chunkSize = total / threadCount;
                // One listener serves every thread of this run, and its methods are called on the
                // pool's worker threads.
                DownloadThread.ThreadListener listener = new DownloadThread.ThreadListener() {
                    @Override
                    public void onProgress(long downloadSize) {
                        synchronized (this) {
                            // 更新下载的字节数
                            downloadedBytes += downloadSize;
                            // 更新下载的进度
                            progressBytes = downloadedBytes + localLength;
                            // 是否完成了下载
                            boolean downloadDone = progressBytes == total;
                            // 通知进度更新（1秒一次）
                            if (state != TaskState.START) {
                                return;
                            }
                            long current = System.currentTimeMillis();
                            // At most one report per second. A chunk arriving 800 ms after the
                            // last report is counted but not reported, unless it is the last.
                            if (current - lastNotifyTime > 1000 || downloadDone) {
                                callback.onProgress(total, progressBytes);
                                lastNotifyTime = current;
                            }
                            // 当下载完成时
                            if (downloadDone) {
                                pool.shutdown();
                                // 下载完成后重置进度通知时间
                                if (new File(filePath).exists()) {
                                    callback.onDownloaded();
                                }
                                state = TaskState.DOWNLOADED;
                                lastNotifyTime = 0;
                            }
                        }
                    }

                    @Override
                    public void onFailed() {
                        synchronized (this) {
                            // Only the first failure is reported; each failing thread calls this
                            // after its onPaused, and later calls are ignored.
                            if (state != TaskState.FAILED) {
                                pool.shutdown();
                                callback.onFailed();
                                // Reset so the next run's completion sum starts from zero.
                                completedBytes = 0;
                                state = TaskState.FAILED;
                            }
                        }
                    }

                    @Override
                    public void onComplete(long length) {
                        synchronized (this) {
                            // 累计完成线程的下载字节数
                            completedBytes += length;
                            // 若是单线程下载完成，则直接是总长度
                            if (threadCount == 1) {
                                pool.shutdown();
                                // A single thread may have no usable total (range unsupported or
                                // length unknown), so the file's actual size is reported as both
                                // total and progress. Skipped if onProgress already marked
                                // DOWNLOADED, so onDownloaded is not sent twice.
                                if (state != TaskState.DOWNLOADED) {
                                    File file = new File(filePath);
                                    callback.onProgress(file.length(), file.length());
                                    callback.onDownloaded();
                                    state = TaskState.DOWNLOADED;
                                }
                            } else if (total == completedBytes + localLength) {
                                // 多线程下载完成
                                progressBytes = total;
                                pool.shutdown();
                                if (state != TaskState.DOWNLOADED) {
                                    callback.onProgress(total, total);
                                    if (new File(filePath).exists()) {
                                        callback.onDownloaded();
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onPaused() {
                        synchronized (this) {
                            // The pause is reported only once every thread's own state is PAUSED;
                            // a null or empty list counts as paused.
                            boolean paused = true;
                            if (threads != null && threads.size() > 0) {
                                for (DownloadThread thread : threads) {
                                    if (thread.currentState() != TaskState.PAUSED) {
                                        paused = false;
                                        break;
                                    }
                                }
                            }
                            // The state check keeps repeated calls from reporting the pause twice.
                            if (paused && state != TaskState.PAUSED) {
                                pool.shutdown();
                                callback.onPaused();
                                state = TaskState.PAUSED;
                                completedBytes = 0;
                            }
                        }
                    }
                };
                // 当服务器不支持分块传输时，只能单线程下载
                if (!fileInfo.isRangeSupported() || fileInfo.getLength() <= 0) {
                    threadCount = 1;
                }
                // 开始多个任务，多线程下载
                long startOffset = 0;
                long endOffset;
                // Ranges are inclusive. For total 1000 and 3 threads they are 0-333, 334-666 and
                // 667-999.
                for (int i = 0; i < threadCount; i++) {
                    if (i == threadCount - 1) {
                        endOffset = total - 1;
                    } else {
                        endOffset = (i+1) * chunkSize;
                    }
                    DownloadThread thread = new DownloadThread(url, filePath, i, startOffset, endOffset, headers, listener);
                    // The pause check and the list insert share the monitor used by pauseThreads,
                    // so a pause either finds the thread in the list and interrupts it, or stops
                    // the loop before the thread runs.
                    synchronized (DownloadTask.this) {
                        if (pauseRequested) {
                            // If no thread was launched, none will call onPaused, so the job shuts
                            // the pool and sets PAUSED itself; pauseThreads has already fired the
                            // callback.
                            if (threads.isEmpty()) {
                                pool.shutdown();
                                state = TaskState.PAUSED;
                            }
                            break;
                        }
                        // The thread is run as a Runnable on a pool worker rather than being
                        // started on its own.
                        pool.execute(thread);
                        threads.add(thread);
                    }

                    // 更新下次任务开始的位置
                    startOffset = endOffset+1;
                }
            }
        });
    }
}
