/*
 * Downloads the segments of an HLS playlist into a per-task directory and later joins them into
 * one .mp4 file, decrypting AES-encrypted segments along the way. setTaskId derives that directory
 * and rebuilds counts from files already in it. start2 asks CacheManager for the playlist; its
 * callback runs startDownload on a fixed thread pool and, on a thread of its own, waits for the
 * pool to drain. Segment and key files are named by a hash of their URL, so a later run skips
 * finished segments and mergeSegments finds them by recomputing the same names. A Timer pushes
 * progress to the ProgressListener once a second in both phases, and cancel clears running, which
 * the background threads check to stop early or skip their completion callbacks.
 */
package cn.zalnevik.download.cache;

import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.cache.CacheCallback;
import cn.zalnevik.cache.CacheManager;
import cn.zalnevik.cache.ProgressListener;
import cn.zalnevik.hls.Playlist;
import cn.zalnevik.hls.PlaylistParser;
import cn.zalnevik.hls.Segment;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.HashUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class VideoDownloader {

    // 线程池
    private ExecutorService executor;

    // 下载配置
    private int threadCount = 3;
    /**
     * Per-read timeout of 30 minutes (1800000 ms), so a slow segment stream is not cut off early.
     */
    private int readTimeout = 1800000;
    /**
     * Ten seconds to establish each HTTP connection.
     */
    private int connectTimeout = 10000;

    // 状态回调
    private ProgressListener listener;
    /**
     * At most one progress timer is kept; startDownload and mergeSegments assign a new one, and
     * stopTimer or cancel cancels it and clears the field.
     */
    private Timer timer;

    // 任务参数
    private String taskId;
    /**
     * Set only by setTaskId as videoDir plus the task id hash; it holds the segment files, the
     * .key files, size.txt and length.txt.
     */
    private String cacheDir;
    private String baseDir;
    /**
     * Built by setOutputPath; mergeSegments appends ".mp4" when it is missing.
     */
    private String outputPath;

    // 任务状态
    private boolean running;
    /**
     * Read from size.txt by loadProgress, then replaced by the playlist's segment count when a
     * download or merge starts.
     */
    private int totalCount;
    private int completedCount;
    /**
     * Written by several pool threads at once, so worker updates go through countLock.
     */
    private long downloadedBytes;
    /**
     * Counters for the merge phase only, reported by the merge timer.
     */
    private int mergedCount;
    private long mergedBytes;
    private final Object countLock = new Object();

    /**
     * Callers must call setListener and setTaskId before start2 or mergeSegments, because the
     * listener is used without a null check and cacheDir comes from the task id.
     */
    public VideoDownloader() {}

    /**
     * 核心下载
     */
    private void startDownload(final Playlist playlist) {
        // Same path that setTaskId stores in cacheDir, so loadProgress and mergeSegments see
        // exactly the files written here.
        String path = StoragePaths.videoDir + File.separator
                + HashUtils.hash(taskId);
        final File dirFile = new File(path);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }

        // 分片列表
        final List<Segment> segments = playlist.getSegments();
        totalCount = segments.size();
        // Drops a pool left from an earlier run once it has fully terminated; a fresh pool is
        // created on every call either way.
        if (executor != null && executor.isTerminated()) {
            executor.shutdownNow();
            executor = null;
        }
        executor = Executors.newFixedThreadPool(threadCount);
        timer = new Timer();
        // Reports start at once and repeat each second on the Timer's own thread, until stopTimer
        // or cancel cancels it.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                listener.onProgress(downloadedBytes, totalCount, completedCount);
            }
        }, 0, 1000);
        // Both counters restart at zero: the tasks below add the length of each segment already on
        // disk, and add bytes as they stream for new ones.
        completedCount = 0;
        downloadedBytes = 0;

        // 下载分片
        for (final Segment segment : segments) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // A segment file appears only through downloadSegment's final rename, so its
                    // presence means the copy finished; a leftover .temp file does not count.
                    File file = new File(dirFile, HashUtils.hash(segment.getUrl()));
                    if (!file.exists()) {
                        // 下载分片
                        downloadSegment(segment.getUrl(), file);
                        // length.txt is rewritten after each newly fetched segment, so it follows
                        // the byte total as it grows.
                        saveProgress();

                        // 下载密钥
                        if (segment.isEncrypted()) {
                            // Key files share the segment directory and are named by the key URI
                            // hash plus ".key", which is the name mergeSegments reads them back by;
                            // the suffix keeps loadProgress from counting them as segments. One
                            // thread at a time fetches a key, so a shared key is fetched once.
                            File keyFile = new File(dirFile, HashUtils.hash(segment.getKeyUri()) + ".key");
                            synchronized (VideoDownloader.this) {
                                if (!keyFile.exists()) {
                                    downloadSegment(segment.getKeyUri(), keyFile);
                                }
                            }
                        }

                        // A failed download leaves no target file, so only segments actually
                        // written are counted as completed.
                        if (file.exists()) {
                            synchronized (countLock) {
                                completedCount++;
                            }
                        }
                    } else {
                        // 已下载分片
                        synchronized (countLock) {
                            // Segments from an earlier run count toward both totals with no
                            // network access.
                            completedCount++;
                            downloadedBytes += file.length();
                        }
                    }
                }
            });
        }

    }

    /**
     * 单个分段下载
     */
    private void downloadSegment(String urlLink, File target) {
        FileOutputStream out = null;
        InputStream in = null;
        try {
            //判断缓存是否存在
            String fileName = HashUtils.hash(urlLink);
            // Before going to the network, it looks in the proxy cache directory for a non-empty
            // file named by the same URL hash and copies from it instead.
            String cachePath = StoragePaths.cacheDir + File.separator + "proxy";
            File cachefile = new File(cachePath);
            if(!cachefile.exists()){cachefile.mkdirs();}
            File childfile = new File(cachefile,fileName);
            //存在且非空的缓存文件
            if(childfile.exists() && childfile.length()!=0){
                in = FileUtils.openFileStream(childfile.getAbsolutePath());
            }else{
                in = null;
            }

            // Reached both when there is no usable cache file and when openFileStream returns
            // null.
            if(in==null){
                HttpURLConnection httpU = (HttpURLConnection) new URL(urlLink).openConnection();
                httpU.setConnectTimeout(connectTimeout);
                httpU.setReadTimeout(readTimeout);
                in = httpU.getInputStream();
            }

            //写入临时文件后重命名
            File tempFile = new File(target.getAbsolutePath() + ".temp");
            // Writing to a .temp file and renaming at the end means an interrupted or failing copy
            // never leaves a target file that startDownload would count as done.
            out = new FileOutputStream(tempFile);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                synchronized (countLock) {
                    // Each chunk, from the cache or the network, adds to the shared byte total
                    // under countLock, since several pool threads run this at once.
                    downloadedBytes += len;
                }
                out.write(buffer, 0, len);
            }
            tempFile.renameTo(target);
        } catch (IOException E) {
            // The error is only printed and nothing is thrown, so callers learn of a failure only
            // from the target file being absent.
            E.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ee) {
                    ee.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ee) {
                    ee.printStackTrace();
                }
            }
        }
    }

    /**
     * 解析 m3u8
     */
    private void fetchPlaylist() {
        // onPrepare marks the task running, onLoaded runs the download, and onFailed clears
        // running and reports onStop.
        CacheManager.getInstance().load(taskId, cacheDir, new CacheCallback() {
            @Override
            public void onPrepare() {
                listener.onStart();
                running = true;
            }
            @Override
            public void onLoaded(final Playlist playlist) {
                // The download and the wait for it run on a new thread, so the callback returns at
                // once.
                new Thread(){
                    @Override
                    public void run() {
                        try {
                            // 解析成功
                            System.out.println("测试onSuccess");
                            // size.txt is written only once, holding the segment count, so
                            // loadProgress can report a total on a later setTaskId before any
                            // playlist is loaded.
                            String sizePath = cacheDir + File.separator + "size.txt";
                            if (!new File(sizePath).exists()) {
                                FileUtils.writeTextFile(sizePath, String.valueOf(playlist.getSegments().size()));
                            }

                            // 下载 ts 分段文件
                            startDownload(playlist);
                            if (executor != null) {
                                // shutdown lets queued segment tasks finish but accepts no new
                                // ones, which is what lets isTerminated become true.
                                executor.shutdown();
                            }

                            // 等待下载完成
                            while (executor != null && !executor.isTerminated()) {
                                System.out.println("测试sleep");
                                // Polls every 100 ms; after cancel calls shutdownNow the pool ends
                                // sooner and this loop exits too.
                                Thread.sleep(100);
                            }

                            // 下载完成 / 取消
                            if (running) {
                                // running is still true here only if cancel was not called, so the
                                // completion callbacks fire at most once and never after a cancel.
                                running = false;
                                saveProgress();
                                stopTimer();
                                listener.onProgress(downloadedBytes, totalCount, completedCount);
                                listener.onResume();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
            @Override
            public void onFailed() {
                running = false;
                listener.onStop();
            }
        });
    }

    /**
     * 恢复进度
     */
    private void loadProgress() {
        // Rebuilds counts from disk alone: three segment files of 1000 bytes each give
        // completedCount 3 and downloadedBytes 3000.
        completedCount = 0;
        downloadedBytes = 0;
        File file = new File(cacheDir);
        if (file.isDirectory()) {
            for (File p : file.listFiles()) {
                // Counts only entries whose names are as long as a hash, so size.txt, length.txt
                // and the .key/.index/.temp files are never counted.
                if (p.getName().length() == HashUtils.hash(taskId).length()) {
                    completedCount++;
                    downloadedBytes += p.length();
                }
            }
        }

        String size = FileUtils.readFileText(cacheDir + File.separator + "size.txt");
        // A missing size.txt gives a total of 0; text that is not a whole number makes parseInt
        // throw NumberFormatException.
        totalCount = size != null ? Integer.parseInt(size) : 0;
    }

    /**
     * 保存进度
     */
    private void saveProgress() {
        // Only the byte total is stored; loadProgress in this class sums file sizes again instead
        // of reading it.
        FileUtils.writeTextFile(cacheDir + File.separator + "length.txt", String.valueOf(downloadedBytes));
    }

    public void start2() {
        // Does nothing while running is set; running is set later, in onPrepare, not here.
        if (!running) {
            fetchPlaylist();//这里是下载的入口
        }
    }
    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }
    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }
    public void setBaseDir(String baseDir) {
        this.baseDir = baseDir;
    }
    public long getDownloadedBytes() {
        return downloadedBytes;
    }
    public void setOutputPath(String baseDir) {
        // The argument is a file name joined under baseDir, so setBaseDir must come first: base
        // "/movies" and "clip" give "/movies/clip", merged to "/movies/clip.mp4".
        this.outputPath = this.baseDir + File.separator + baseDir;
    }
    public int getCompletedCount() {
        return completedCount;
    }
    public void setTaskId(String taskId) {
        this.taskId = taskId;
        // Recomputes the task directory and reloads counts from it, so it must precede start2 and
        // mergeSegments.
        this.cacheDir = StoragePaths.videoDir + File.separator
                + HashUtils.hash(taskId);
        loadProgress();
    }
    public int getTotalCount() {
        return totalCount;
    }


    public void mergeSegments() {
        // Set before the merge thread starts, so cancel can stop the loop below.
        running = true;
        // Replaces any download timer, so only merge progress is reported from here on.
        stopTimer();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                listener.onProgress(mergedBytes, totalCount, mergedCount);
            }
        }, 0, 1000);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // On a null playlist the merge ends quietly with no listener callback.
                Playlist playlist = PlaylistParser.load(taskId);
                if (playlist == null) {
                    stopTimer();
                    running = false;
                    return;
                } else {
                    // 分段列表
                    List<Segment> segments = playlist.getSegments();
                    totalCount = segments.size();
                    // The media sequence number of the current segment, the IV when none is given.
                    long sequence = playlist.getMediaSequence();
                    mergedCount = 0;
                    mergedBytes = 0;

                    // 输出文件
                    File outputFile = new File(outputPath.endsWith(".mp4") ? outputPath : outputPath + ".mp4");
                    if (outputFile.exists()) {
                        // Deleted first, so append mode starts from an empty file and segments are
                        // added strictly in playlist order.
                        outputFile.delete();
                    }
                    FileOutputStream outputStream = null;
                    try {
                        outputStream = new FileOutputStream(outputFile, true);
                        byte[] buffer = new byte[8192];
                        int len;
                        for (Segment segment : segments) {
                            // Checked before each segment, so after a cancel the merge stops once
                            // the current segment is written.
                            if (!running) {
                                break;
                            }
                            File file = new File(cacheDir, HashUtils.hash(segment.getUrl()));
                            // A missing segment is skipped and leaves a gap in the output, but it
                            // still advances sequence below.
                            if (file.isFile() && file.exists()) {
                                boolean merged = true;
                                if (segment.isEncrypted()) {
                                    try {
                                        byte[] iv = parseIv(segment.getKeyIv(), sequence);

                                        // 密钥数据，16 字节的二进制内容
                                        byte[] key = FileUtils.readFileBytes(
                                                cacheDir + File.separator + HashUtils.hash(segment.getKeyUri()) + ".key");
                                        if (key != null) {
                                            byte[] encData = FileUtils.readFileBytes(file.getAbsolutePath());
                                            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
                                            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
                                            // The whole segment is read into memory and decrypted
                                            // in one doFinal; a key of the wrong length or bad
                                            // padding lands in the catch, and the segment is
                                            // neither written nor counted.
                                            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                                            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
                                            outputStream.write(cipher.doFinal(encData));
                                        } else {
                                            // No key file, so the encrypted segment is left out of
                                            // the output and the counts.
                                            merged = false;
                                        }
                                    } catch (NoSuchAlgorithmException | NoSuchPaddingException
                                            | InvalidKeyException | IllegalBlockSizeException
                                            | BadPaddingException | InvalidAlgorithmParameterException e) {
                                        e.printStackTrace();
                                        merged = false;
                                    }
                                } else {
                                    // 未加密分段直接复制
                                    InputStream inputStream = FileUtils.openFileStream(file.getAbsolutePath());
                                    if (inputStream != null) {
                                        try {
                                            while ((len = inputStream.read(buffer)) != -1) {
                                                outputStream.write(buffer, 0, len);
                                            }
                                        } finally {
                                            inputStream.close();
                                        }
                                    }
                                }

                                if (merged) {
                                    // Adds the size on disk, which for an encrypted segment is the
                                    // ciphertext length rather than the bytes written.
                                    mergedBytes += file.length();
                                    mergedCount++;
                                }
                            }
                            // Advanced for every segment, written or not, so each segment's
                            // default IV matches its position in the playlist.
                            sequence++;
                        }
                    } catch (IOException e) {
                        // Any I/O error ends the whole merge; the final report and onPause still
                        // follow.
                        e.printStackTrace();
                    } finally {
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    stopTimer();
                    // This last report carries the download counters, not mergedBytes and
                    // mergedCount.
                    listener.onProgress(downloadedBytes, totalCount, completedCount);
                    if (running) {
                        // onPause fires only for a merge that was not cancelled; cancel sends its
                        // own callbacks.
                        running = false;
                        listener.onPause();
                    }
                }
            }
        }).start();
    }


    /**
     * The IV as the playlist gives it ("0x" and 32 hex digits), or else the media sequence number
     * as 16 big-endian bytes.
     */
    static byte[] parseIv(String iv, long sequence) {
        byte[] bytes = new byte[16];
        if (iv == null) {
            // Fills bytes 15 down to 8 and leaves 0 to 7 zero; sequence 258 (0x0102) gives
            // bytes[15] = 0x02 and bytes[14] = 0x01.
            for (int i = 15; i >= 8; i--) {
                bytes[i] = (byte) sequence;
                sequence >>>= 8;
            }
            return bytes;
        }
        String hex = iv.trim();
        if (hex.startsWith("0x") || hex.startsWith("0X")) {
            hex = hex.substring(2);
        }
        // Right-aligned, so a shorter value is padded with leading zero bytes.
        int pos = 16;
        // Reads two hex digits at a time from the right: "0x1A2B3" gives bytes[15] = 0xB3,
        // bytes[14] = 0xA2 and bytes[13] = 0x01, the odd leading digit read alone. Digits beyond
        // 32 are ignored, and a non-hex character makes parseInt throw.
        for (int end = hex.length(); end > 0 && pos > 0; end -= 2) {
            bytes[--pos] = (byte) Integer.parseInt(hex.substring(Math.max(0, end - 2), end), 16);
        }
        return bytes;
    }

    private void stopTimer() {
        // Does nothing when no timer is set, so it can run after cancel or twice in a row.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void cancel() {
        // 停止进度更新，取消任务
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Clearing running makes the download wait skip its completion callbacks and stops the
        // merge loop at its next segment; shutdownNow interrupts the pool's worker threads.
        running = false;
        if (executor != null) {
            executor.shutdownNow();
        }
        listener.onProgress(downloadedBytes, totalCount, completedCount);
        listener.onCancel();
    }
}
