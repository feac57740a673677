/*
 * Keeps one shared manager that runs and tracks two kinds of download: plain files through
 * DownloadTask and HLS video through VideoDownloader. Each download is keyed by its URL in three
 * maps: running file tasks, running HLS tasks, and a TaskState per URL that the listeners update
 * and getTasksJson reports. A TaskStore record persists each download, with the mode stored in
 * retryCount (1 for FILE, 2 for HLS) and read back by startTask. Public calls take the URL plus a
 * mode string "FILE" or "HLS", and most return early when the task or state is absent.
 */
package cn.zalnevik.download;

import android.app.DownloadManager;
import android.content.Intent;
import android.text.TextUtils;

import cn.zalnevik.App;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.database.TaskStore;
import cn.zalnevik.download.cache.VideoDownloader;
import cn.zalnevik.cache.ProgressListener;
import cn.zalnevik.download.task.DownloadTask;
import cn.zalnevik.download.task.core.TaskCallback;
import cn.zalnevik.model.DownloadRecord;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载管理器，单例模式，统一管理所有下载任务
 */
public class DownloadManager2 {
    private static DownloadManager2 instance;
    /**
     * Running tasks keyed by URL; finishing a download removes its entry here but leaves its
     * TaskState, marked done, so it is still reported.
     */
    private HashMap<String, DownloadTask> fileTasks = new HashMap<>();
    private HashMap<String, VideoDownloader> hlsTasks  = new HashMap<>();

    /**
     * Filled when a task is created and read by getTasksJson; only removeTask drops an entry.
     */
    private HashMap<String, TaskState> taskStates = new HashMap<>();

    /**
     * Rebuilds a task for every stored record not marked paused, without starting it; finished
     * downloads are saved with paused set, so they are skipped here.
     */
    private DownloadManager2() {
        List<DownloadRecord> taskList = TaskStore.getInstance().listAll();
        for (DownloadRecord record: taskList) {
            if (! record.paused) {
                this.startTask(record, false);
            }
        }
    }

    /**
     * Picks the task kind from retryCount; any value other than 1 or 2, such as the 0 addTask
     * writes for an unknown mode, creates no task and no TaskState.
     */
    private void startTask(DownloadRecord record, boolean start) {
        String mode = "";
        if (record.retryCount == 1) {
            mode = "FILE";
        } else  if (record.retryCount == 2) {
            mode = "HLS";
        }

        if ("FILE".equals(mode)) {
            this.startFileTask(record, start);
        } else if ("HLS".equals(mode)) {
            this.startHlsTask(record, start);
        }
    }

    /**
     * The record's fileName holds the URL and getFilePath the destination; the listener reaches
     * fileTasks and taskStates through that URL, so callbacks after removeTask find nothing and
     * return.
     */
    private void startFileTask(DownloadRecord record, boolean start) {
        String url = record.fileName;
        TaskCallback listener = new TaskCallback() {
            @Override
            public void onDownloaded() {
                // 更新下载记录
                record.setPaused(true);
                TaskStore.getInstance().save(record);

                // 删除下载任务
                DownloadTask downloadTask = fileTasks.get(url);
                if (downloadTask == null) {
                    return;
                }

                downloadTask.delete();
                fileTasks.remove(url);

                TaskState taskState = taskStates.get(url);
                if (taskState == null) {
                    return;
                }
                taskState.downloading = false;
                taskState.done = true;

                Intent intent = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                // The ID is the URL's hash code widened to long, the same number addTask stores as
                // the record's priority.
                intent.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) url.hashCode());
                App.getAppContext().sendOrderedBroadcast(intent, null);
            }

            @Override
            public void onStart() {
                TaskState taskState = taskStates.get(url);
                if (taskState == null) {
                    return;
                }
                taskState.downloading = true;
            }

            @Override
            public void onProgress(long maxLength, long curLength) {
                TaskState taskState = taskStates.get(url);
                if (taskState == null) {
                    return;
                }
                taskState.updateFileProgress(maxLength, curLength);
            }

            @Override
            public void onFailed() {
                TaskState taskState = taskStates.get(url);
                if (taskState == null) {
                    return;
                }
                taskState.downloading = false;
                // The task stays in fileTasks, so resumeTask can restart it.
                taskState.failed = true;

            }

            @Override
            public void onPaused() {
                TaskState taskState = taskStates.get(url);
                if (taskState == null) {
                    return;
                }
                taskState.downloading = false;

            }
        };

        DownloadTask task = new DownloadTask(url, record.getFilePath(), listener);
        // The stored thread count sizes the pool, so it is set before init.
        task.setThreadCount(record.getSortIndex());
        task.init();
        String userAgent = record.getRemark();
        if (! TextUtils.isEmpty(userAgent)) {
            task.addHeader("User-Agent", userAgent);
        }

        // Seeded from the task's own progress and total so getTasksJson has numbers before the
        // first onProgress, and the first velocity is measured from them.
        TaskState taskState = new TaskState();
        taskState.curLength = task.getProgress();
        taskState.maxLength = task.getTotalLength();
        taskStates.put(url, taskState);
        fileTasks.put(url, task);
        // start is false when rebuilding from storage or before a merge or removal, so the task is
        // registered without running.
        if (start) {
            task.start();
        }
    }

    /**
     * The first call builds the manager, which reads TaskStore and rebuilds unfinished tasks.
     */
    public static DownloadManager2 getInstance() {
        if (instance == null) {
            synchronized (DownloadManager2.class) {
                if (instance == null) {
                    instance = new DownloadManager2();
                }
            }
        }
        return instance;
    }




    /**
     * The record's url field holds the base directory (addTask stores downloadDir there),
     * getFileName gives the task ID and getFilePath the merge output. Several VideoDownloader
     * callbacks mean something other than their names, as noted at each one.
     */
    private void startHlsTask(DownloadRecord record, boolean start) {
        String url = record.fileName;
        // HLS 下载监听
        ProgressListener progressListener = new ProgressListener() {
            @Override
            public void onStart() {
                // 查找任务
                if (! taskStates.containsKey(url)) {
                    return;
                }
                TaskState taskState = taskStates.get(url);
                taskState.downloading = true;
            }

            @Override
            public void onProgress(long curLength, int maxSize, int curSize) {
                // 查找任务
                if (! taskStates.containsKey(url)) {
                    return;
                }
                TaskState taskState = taskStates.get(url);
                // Unlike the file listener, bytes arrive first and the sizes are segment counts.
                taskState.updateHlsProgress(curLength, maxSize, curSize);
            }

            // VideoDownloader reports the end of the merge as onPause. The broadcast goes out
            // before the state lookup, so it is sent even without a state. It carries the URL
            // instead of an ID.
            @Override
            public void onPause() {
                Intent intent = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                intent.putExtra("extra_download_merged", true);
                intent.putExtra("extra_download_url", url);
                App.getAppContext().sendOrderedBroadcast(intent, null);
                // 查找任务
                if (! taskStates.containsKey(url)) {
                    return;
                }
                TaskState taskState = taskStates.get(url);
                // Only merging is cleared; done is set elsewhere, by onResume or by startMerge.
                taskState.merging = false;
            }

            // All segments downloaded: VideoDownloader reports this as onResume.
            @Override
            public void onResume() {
                // 更新下载记录
                record.setPaused(true);
                // Saved as paused so the constructor skips it on restart, although no merge has
                // run yet; startMerge later rebuilds the task from this record because the entry
                // is dropped from hlsTasks below.
                TaskStore.getInstance().save(record);

                // 删除下载任务
                if (! hlsTasks.containsKey(url)) {
                    return;
                }
                hlsTasks.remove(url);
                // 查找任务
                if (! taskStates.containsKey(url)) {
                    return;
                }
                TaskState taskState = taskStates.get(url);
                taskState.downloading = false;
                taskState.done = true;
                taskState.merging = false;

            }

            // A failed playlist load: VideoDownloader reports this as onStop.
            @Override
            public void onStop() {
                // 查找任务
                if (! taskStates.containsKey(url)) {
                    return;
                }
                TaskState taskState = taskStates.get(url);
                taskState.downloading = false;
                taskState.failed = true;
            }

            // A user pause: VideoDownloader reports this as onCancel.
            @Override
            public void onCancel() {
                // 查找任务
                if (! taskStates.containsKey(url)) {
                    return;
                }
                TaskState taskState = taskStates.get(url);
                taskState.downloading = false;
                taskState.merging = false;
            }

        };

        VideoDownloader task = new VideoDownloader();
        task.setThreadCount(3);
        task.setBaseDir(record.getUrl());
        task.setTaskId(record.getFileName());
        task.setOutputPath(record.getFilePath());
        task.setListener(progressListener);

        TaskState taskState = new TaskState();
        // Seeded from segments already on disk, so counts and bytes are known before the first
        // onProgress.
        taskState.curLength = task.getDownloadedBytes();
        taskState.curSize = task.getCompletedCount();
        taskState.maxSize = task.getTotalCount();
        taskStates.put(url, taskState);
        hlsTasks.put(url, task);
        if (start) {
            task.start2();
        }
    }

    /**
     * Returns every stored record as JSON, whereas getTasksJson covers only the TaskStates held in
     * memory.
     */
    public String getDownloadDir() {
        return TaskStore.getInstance().toJson();
    }

    /**
     * Only HLS is handled. When the task is no longer in hlsTasks because all its segments
     * arrived, it is rebuilt unstarted from the record found by the URL's hash code and then
     * merged, and that path also marks it done; a URL with no record returns with no effect.
     */
    public void startMerge(String url, String mode) {
        if ("HLS".equals(mode)) {
            // 查找任务
            boolean mergeNow = !hlsTasks.containsKey(url);
            if (mergeNow) {
                DownloadRecord record = TaskStore.getInstance().findById(url.hashCode());
                if (record == null) {
                    return;
                }
                this.startTask(record, false);
            }

            hlsTasks.get(url).mergeSegments();
            // 查找任务
            if (! taskStates.containsKey(url)) {
                return;
            }
            TaskState taskState = taskStates.get(url);
            taskState.downloading = false;
            taskState.merging = true;
            if (mergeNow) {
                taskState.done = true;
            }

        }
    }

    /**
     * The stored path is treated as relative to downloadDir. For HLS, both names get .mp4 unless
     * they already end in it; for example, the name clip gives downloadDir/clip.mp4.
     */
    public void renameTask(String url, String mode, String name) {
        DownloadRecord record = TaskStore.getInstance().findById(url.hashCode());
        if (record == null) {
            return;
        }

        String oldPath = record.getFilePath();
        oldPath = StoragePaths.downloadDir + File.separator + oldPath;
        String newPath = StoragePaths.downloadDir + File.separator + name;
        // An HLS task's file is the .mp4 that its merge writes.
        if ("HLS".equals(mode)) {
            oldPath = oldPath.endsWith(".mp4") ? oldPath : oldPath + ".mp4";
            newPath = newPath.endsWith(".mp4") ? newPath : newPath + ".mp4";
        }

        File dir = new File(oldPath);
        File target = new File(newPath);
        // Both canonical paths must lie under downloadDir, so a name like ../x, which resolves to
        // downloadDir's parent, is refused and nothing changes.
        if (!isInsideDir(StoragePaths.downloadDir, dir) || !isInsideDir(StoragePaths.downloadDir, target)) {
            return;
        }
        // A file not written yet (an HLS task before its merge) has nothing to move.
        if (dir.exists() && !dir.renameTo(target)) {
            return;
        }

        // The record keeps the name as given, without the .mp4 added for HLS.
        record.setFilePath(name);
        TaskStore.getInstance().save(record);
    }

    /**
     * Canonical paths resolve .. and symbolic links; requiring the base plus a separator as prefix
     * means the base directory itself fails, and any IOException counts as outside.
     */
    private static boolean isInsideDir(String baseDir, File file) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Stores the mode in retryCount (FILE 1, HLS 2, otherwise 0, which startTask ignores) and the
     * URL's hash code as priority, then creates and starts the task.
     */
    public void addTask(String url, String mode, String path, String remark) {
        int retryCount = 0;
        if ("FILE".equals(mode)) {
            retryCount = 1;
        } else if ("HLS".equals(mode)) {
            retryCount = 2;
        }
        DownloadRecord record = new DownloadRecord();
        record.setPriority(url.hashCode());
        record.setFileName(url);
        record.setFilePath(path);
        record.setRetryCount(retryCount);
        record.setPaused(false);
        // The remark carries the User-Agent; the ua column is NOT NULL, so null keeps "".
        if (remark != null) {
            record.setRemark(remark);
        }
        record.setUrl(StoragePaths.downloadDir);
        TaskStore.getInstance().save(record);
        this.startTask(record, true);
    }

    /**
     * One object per URL, including finished and failed entries; message is written only when set,
     * and an entry that fails to serialise is skipped while the rest are returned.
     */
    public String getTasksJson() {
        JSONArray taskArray = new JSONArray();
        for (Map.Entry<String, TaskState> entry : taskStates.entrySet()) {
            try {
                TaskState taskState = entry.getValue();
                JSONObject taskObj = new JSONObject();
                taskObj.put("url", entry.getKey());
                taskObj.put("curLength", taskState.curLength);
                taskObj.put("maxLength", taskState.maxLength);
                taskObj.put("curSize", taskState.curSize);
                taskObj.put("maxSize", taskState.maxSize);
                taskObj.put("velocity", taskState.velocity);
                taskObj.put("downloading", taskState.downloading);
                taskObj.put("done", taskState.done);
                taskObj.put("merging", taskState.merging);
                taskObj.put("failed", taskState.failed);
                if (taskState.message != null) {
                    taskObj.put("message", taskState.message);
                }
                taskArray.put(taskObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return taskArray.toString();
    }

    /**
     * Stops the task but keeps it, its TaskState and its record; the record stays unpaused, so the
     * download is rebuilt, unstarted, at the next launch.
     */
    public void pauseTask(String url, String mode) {
        if ("FILE".equals(mode)) {
            // 查找任务
            if (! fileTasks.containsKey(url)) {
                return;
            }
            fileTasks.get(url).pauseThreads();
        } else if ("HLS".equals(mode)) {
            if (! hlsTasks.containsKey(url)) {
                return;
            }

            hlsTasks.get(url).cancel();
        }

        // 查找任务
        if (! taskStates.containsKey(url)) {
            return;
        }
        taskStates.get(url).downloading = false;
        taskStates.get(url).merging = false;

    }

    /**
     * A task that is not loaded is first rebuilt unstarted from its record so it can be deleted or
     * cancelled; without a record nothing happens. The stored record is deleted only when a
     * TaskState existed.
     */
    public void removeTask(String url, String mode) {
        if ("FILE".equals(mode)) {
            // 查找任务
            if (! fileTasks.containsKey(url)) {
                DownloadRecord record = TaskStore.getInstance().findById(url.hashCode());
                if (record == null) {
                    return;
                }
                this.startTask(record, false);
            }
            fileTasks.get(url).delete();
            fileTasks.remove(url);
        } else if ("HLS".equals(mode)) {
            if (! hlsTasks.containsKey(url)) {
                DownloadRecord record = TaskStore.getInstance().findById(url.hashCode());
                if (record == null) {
                    return;
                }
                this.startTask(record, false);
            }

            // HLS tasks are cancelled and dropped from the map; delete() is not called on them.
            hlsTasks.get(url).cancel();
            hlsTasks.remove(url);
        } 

        // 查找任务
        if (! taskStates.containsKey(url)) {
            return;
        }
        taskStates.remove(url);
        TaskStore.getInstance().deleteByUrl(url);
    }

    /**
     * Unlike removeTask, this does not rebuild a missing task, so a finished or unknown URL is
     * ignored.
     */
    public void resumeTask(String url, String mode) {
        if ("FILE".equals(mode)) {
            // 查找任务
            DownloadTask downloadTask = fileTasks.get(url);
            if (downloadTask == null) {
                return;
            }
            downloadTask.start();
        } else if ("HLS".equals(mode)) {
            // 查找任务
            if (! hlsTasks.containsKey(url)) {
                return;
            }

            hlsTasks.get(url).start2();
        }

        // 查找任务
        if (! taskStates.containsKey(url)) {
            return;
        }
        taskStates.get(url).downloading = true;
    }

    /**
     * File tasks fill curLength and maxLength in bytes; HLS tasks fill curLength in bytes and
     * curSize and maxSize as segment counts, leaving maxLength at 0.
     */
    static class TaskState {
        long curLength;
        long maxLength;
        int curSize;
        int maxSize;
        /**
         * Bytes gained since the previous progress report, not per second; for example, curLength
         * 4000 followed by a report of 10000 gives 6000.
         */
        long velocity;
        boolean downloading;
        boolean done;
        boolean failed;
        boolean merging;
        String message;

        void updateHlsProgress(long length, int totalCount, int completed) {
            // Taken before curLength is replaced, so it compares against the previous report;
            // after the assignment the difference would be 0.
            this.velocity = length - this.curLength;
            this.curLength = length; // 已下载字节数
            this.maxSize = totalCount; // 所有分段数量
            this.curSize = completed; // 完成的分段数量
        }
        void updateFileProgress(long total, long currentProgress) {
            this.velocity = currentProgress - this.curLength;
            this.curLength = currentProgress;
            this.maxLength = total;
        }
    }
}
