/*
 * Downloads one inclusive byte range of a URL into the shared file at that range's offset,
 * resuming from an offset kept in the component hub. run sends a GET with a Range header, writes
 * each 1024-byte buffer with RandomAccessFile, and reports it to the ThreadListener. It then ends
 * with onComplete, with onPaused, or with onPaused followed by onFailed. When the server answered
 * 206, the bytes read and the next start offset are saved when reading stops, whether it ended
 * normally, by pause or by error. interrupt sets the paused flag that the read loop checks.
 */
package cn.zalnevik.download.task.core;

import cn.zalnevik.App;

import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 下载线程
 * 下载文件中指定范围的字节，支持断点续传
 */

public class DownloadThread extends Thread {
    // 当前线程下载的开始偏移
    private long startOffset;
    // 当前线程下载的结束偏移
    private long endOffset;
    // 进度回调
    private ThreadListener task;
    // 当前线程的Url
    private String url;
    // 文件存放的路径
    private String filePath;
    // 当前线程的位置，即当前下载的第几个线程
    private int index;
    // 下载任务所需的一些头信息
    private Map<String, String> headers = new HashMap<>();
    // 是否暂停下载
    private volatile boolean paused = false;
    // 此线程的运行状态信息
    private volatile TaskState state = TaskState.START;
    // 下载信息存储库
    private ComponentHub store = App.getComponentHub();

    /**
     * @param url         要下载文件的网络地址
     * @param filePath    文件要存储的位置
     * @param index       当前线程的位置，即当前下载的第几个线程
     * @param startOffset 单位文件下载的开始偏移
     * @param endOffset   单位文件下载的结束偏移
     * @param headers     下载请求的头信息
     * @param task        任务的监听器
     */
    public DownloadThread(String url, String filePath, int index, long startOffset, long endOffset, Map<String, String> headers, ThreadListener task) {
        this.filePath = filePath;
        this.url = url;
        // The task's header map is kept by reference, so headers added to the task later still
        // reach requests not yet sent.
        this.headers = headers;
        this.index = index;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.task = task;
    }

    // 接口，进度回调
    // 用于返回当前下载的进度，下载成功进度回调等
    public interface ThreadListener {
        // 单个字节数块下载时，返回进度
        void onProgress(long downloadSize);

        // 下载失败
        void onFailed();

        // 当前线程的下载任务完成
        // length - 已经完成下载的字节长度
        void onComplete(long length);

        // 暂停下载时的回调
        void onPaused();
    }

    // 暂停下载
    private void pause() {
        // paused stops the read loop; state PAUSED is what the task's onPaused checks across all
        // threads.
        paused = true;
        state = TaskState.PAUSED;
    }

    // 返回线程当前状态
    public TaskState currentState() {
        return state;
    }

    @Override
    public void interrupt() {
        // When run executes on a pool worker instead of this Thread, the flag set here is what
        // stops the loop.
        pause();
        super.interrupt();
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        RandomAccessFile randomFile = null;
        InputStream is = null;
        // 已下载的字节数
        long currentReadLength = 0;
        // 网络响应code
        int statusCode = HttpURLConnection.HTTP_OK;
        try {
            // 创建一个链接，使用url
            URL u = new URL(url);
            conn = (HttpURLConnection) u.openConnection();
            // 使用GET请求
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // 设置其他头请求
            if (headers.size() > 0) {
                for (Map.Entry<String, String> entry: headers.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            // 保持链接
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Accept-Encoding", "identity");
            // 从存储中获取断点续传的开始位置
            startOffset = store.getResumeOffset(url, index, startOffset);
            // A segment finished in an earlier session has nothing left to fetch.
            if (endOffset > 0 && startOffset > endOffset) {
                state = TaskState.DOWNLOADED;
                if (task != null) {
                    task.onComplete(0);
                }
                return;
            }
            conn.setRequestProperty("Accept-Ranges", "bytes");
            // 标识本段下载的任务范围，999-9999 表示下载文件中下标为999~9999的字节
            conn.setRequestProperty("Range", "bytes=" + startOffset + "-" + endOffset);
            // 链接服务器
            conn.connect();
            // 获取响应码
            statusCode = conn.getResponseCode();
            // A 200 reply carries the whole body, so writing has to begin at the start of the
            // file.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                // 状态码为200，则不支持分块下载
                startOffset = 0;
            }

            // 如果状态码为206则表示服务器支持分块传输，如果是200则不支持分块，不能断点继续下载
            if (statusCode == HttpURLConnection.HTTP_PARTIAL || statusCode == HttpURLConnection.HTTP_OK) {
                // 1.网络初始化
                is = conn.getInputStream();
                // 2.创建本地文件
                randomFile = new RandomAccessFile(filePath, "rw");
                // 3.设置保存位置
                randomFile.seek(startOffset);
                // 4.缓冲区大小
                byte[] buffer = new byte[1024];
                // 5.从网络中，获取到的数据长度
                int length;
                // 6.循环读取，如果此时线程暂停了，就退出循环
                // is为阻塞的方法
                while ((length = is.read(buffer)) != -1 && !paused) {
                    // 7.从缓冲区写入数据
                    randomFile.write(buffer, 0, length);
                    // 8.累加写入的数据长度
                    currentReadLength += (long) length;
                    // 9.监听进度，单位下载的数据长度
                    if (task != null) {
                        task.onProgress((long) length);
                    }
                }
                // 10.读取完，释放资源
                randomFile.close();
                is.close();

                // Progress is saved only for 206 replies; after a 200 reply the next run starts
                // again from 0.
                if (statusCode == HttpURLConnection.HTTP_PARTIAL) {
                    // 分块下载时才需要保存每个线程已经完成下载的字节数
                    // 11.将每个线程下载的数据长度添加到数据库
                    store.addDownloaded(url, index, currentReadLength);
                    // 12.记录下载范围
                    store.saveRange(url, index, startOffset + currentReadLength, endOffset);
                }

                // 当暂停时，断开连接
                if (paused) {
                    conn.disconnect();
                    if (task != null) {
                        task.onPaused();
                    }
                    return;
                }
                // 当单线程完成下载，或者多线程完成下载时，都会走下面这几行
                state = TaskState.DOWNLOADED;
                if (task != null) {
                    task.onComplete(currentReadLength);
                }
            } else {
                // 响应码不为200或206，下载失败
                if (task != null) {
                    // Any status other than 200 or 206 is reported as a pause and then a failure.
                    task.onPaused();
                    task.onFailed();
                }
                state = TaskState.FAILED;
            }
        } catch (Exception e) {
            if (randomFile != null) {
                try { randomFile.close(); } catch (Exception ignored) { }
            }
            if (is != null) {
                try { is.close(); } catch (Exception ignored) { }
            }
            if (conn != null) {
                conn.disconnect();
            }
            // 网络错误存盘
            if (statusCode == HttpURLConnection.HTTP_PARTIAL) {
                // 每个线程已经完成下载的字节数
                store.addDownloaded(url, index, currentReadLength);
                // 下载范围
                store.saveRange(url, index, startOffset+ currentReadLength, endOffset);
            }
            // 若发生异常，则表示从暂停或下载失败的状态
            if (task != null) {
                // The same pair of callbacks as a bad status, so the task sees a pause attempt and
                // then a failure.
                task.onPaused();
                task.onFailed();
            }
            state = TaskState.FAILED;
            e.printStackTrace();
        }
    }
}
