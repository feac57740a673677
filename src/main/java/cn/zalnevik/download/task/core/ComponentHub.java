/*
 * Keeps download progress for resuming in the "download_ranges" preferences file. Every key is the
 * address followed by a suffix, and per-thread keys also end with the thread index. Each write
 * uses commit, so it is saved before the method returns. Every method is synchronized on the
 * instance, so read-modify-write steps such as addDownloaded don't interleave within one instance.
 */
package cn.zalnevik.download.task.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * 下载信息存储库
 * 保存文件的总长度，以及每个下载线程的下载范围和已下载字节数，用于断点续传
 */
public class ComponentHub {
    /**
     * With address "u" and thread 2 the keys are "u#length", "u#downloaded#2", "u#start#2" and
     * "u#end#2".
     */
    private static final String LENGTH = "#length";
    private static final String DOWNLOADED = "#downloaded#";
    private static final String START = "#start#";
    private static final String END = "#end#";

    private SharedPreferences prefs;

    public ComponentHub(Context context) {
        prefs = context.getSharedPreferences("download_ranges", Context.MODE_PRIVATE);
    }

    // 文件的总长度，未保存时为 0
    public synchronized long getStoredLength(String url) {
        return prefs.getLong(url + LENGTH, 0);
    }

    // 保存文件的总长度
    public synchronized void saveLength(String url, long length) {
        prefs.edit().putLong(url + LENGTH, length).commit();
    }

    // 所有线程已经下载的字节数之和
    public synchronized long getLocalLength(String url) {
        // Sums every Long stored under a key that starts with address + "#downloaded#", whatever
        // its thread index, e.g. 100 + 250 gives 350. It returns 0 when nothing is stored.
        long sum = 0;
        String prefix = url + DOWNLOADED;
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getKey().startsWith(prefix) && entry.getValue() instanceof Long) {
                sum += (Long) entry.getValue();
            }
        }
        return sum;
    }

    // 线程继续下载的位置，未保存时返回 fallback
    public synchronized long getResumeOffset(String url, int index, long fallback) {
        return prefs.getLong(url + START + index, fallback);
    }

    // 累加线程已下载的字节数
    public synchronized void addDownloaded(String url, int index, long bytes) {
        String key = url + DOWNLOADED + index;
        // Reads the current count (0 if absent) and stores the sum, so repeated calls with 4096
        // and 4096 leave 8192.
        prefs.edit().putLong(key, prefs.getLong(key, 0) + bytes).commit();
    }

    // 记录线程剩余的下载范围
    public synchronized void saveRange(String url, int index, long start, long end) {
        prefs.edit().putLong(url + START + index, start).putLong(url + END + index, end).commit();
    }

    // 清除此地址的所有记录
    public synchronized void clearRecord(String url) {
        // Matches by prefix, so all thread indexes for the address are removed in one commit.
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (key.equals(url + LENGTH) || key.startsWith(url + DOWNLOADED)
                    || key.startsWith(url + START) || key.startsWith(url + END)) {
                editor.remove(key);
            }
        }
        editor.commit();
    }
}
