/*
 * Drives one video view and its control view, from choosing the stream source through play, pause,
 * seek, error and completion. setup registers this object as the view's prepared, completion and
 * error listener. For remote URLs with caching on, it prefetches the playlist on a background
 * thread and then sets a proxied or direct path on the UI thread; otherwise it sets the path at
 * once. A one-second timer then shows received-bytes speed while the stream is unprepared or
 * stalled. savedPosition, the wake lock and a self-reposting progress message are shared by the
 * play, pause, seek, error and completion paths, and a per-URL history file lets onPrepared resume
 * where saveHistory left off.
 */
package cn.zalnevik.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import cn.zalnevik.App;
import cn.zalnevik.R;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.helper.DownloadHelper;
import cn.zalnevik.helper.PermissionHelper;
import cn.zalnevik.helper.ShareHelper;
import cn.zalnevik.hls.PlaylistParser;
import cn.zalnevik.orientation.RotationCallback;
import cn.zalnevik.player.view.ControlView;
import cn.zalnevik.player.view.MetaVideoView;
import cn.zalnevik.settings.VideoSettings;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.HashUtils;
import cn.zalnevik.util.IntentUtil;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.ToastUtil;
import cn.zalnevik.util.UrlUtil;
import cn.zalnevik.view.dialog.ConfirmDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayerHelper implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Millisecond position to resume from: set by pauseVideo, pause and seekTo, reset to 0 on
     * completion, and sought to by resumeVideo before starting.
     */
    public int savedPosition;
    /**
     * When false, the progress loop stops at its next tick because it no longer reposts;
     * completion sets it back to true.
     */
    public boolean progressEnabled = true;

    private Activity activity;
    private MetaVideoView videoView;
    private ControlView controlView;
    private String videoUrl;
    private String title;
    /**
     * Path actually given to the video view: either a proxy URL for videoUrl or videoUrl itself.
     */
    private String resolvedUrl;
    /**
     * Stays null if the power service is unavailable, so every use checks for null first.
     */
    private PowerManager.WakeLock wakeLock;
    private Timer timer;
    private Handler timerHandler;
    /**
     * Baselines from the previous timer tick; getDownloadSpeed and isStalled each measure against
     * them and then overwrite them.
     */
    private long lastRxBytes;
    private long lastPositionMs;
    private PermissionHelper shareParams;

    /**
     * Bound to the main looper, so progress updates on controlView run on the UI thread whichever
     * thread posts them.
     */
    public ProgressHandler progressHandler = new ProgressHandler(Looper.getMainLooper());

    class ProgressHandler extends Handler {
        public ProgressHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Message 1 pushes the current position to the progress bar and reposts itself one
            // second later, but only while enabled and playing, so the chain ends by itself on
            // pause or stop.
            switch (msg.what) {
                case 1:
                    if (progressEnabled && isPlaying()) {
                        int msec = getCurrentPosition();
                        controlView.setProgress(msec);
                        progressHandler.sendEmptyMessageDelayed(1, 1000);
                    }
                    break;
            }
        }
    }

    @SuppressLint("InvalidWakeLockTag")
    public VideoPlayerHelper(Activity activity) {
        this.activity = activity;

        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // The lock is only created here; it is acquired when playback starts or resumes, and
            // released on pause, completion, error, stop and release.
            wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "Test");
        }
    }

    /**
     * Joins the text for what with the text for extra in parentheses; for example
     * MEDIA_ERROR_UNKNOWN with MEDIA_ERROR_IO gives the unknown-error text followed by "(I/O
     * text)", while an unmapped extra adds nothing.
     */
    private void showError(int what, int extra) {
        String msg1 = errorText(what);
        String msg2 = errorText(extra);
        if (!TextUtils.isEmpty(msg2)) {
            msg2 = "(" + msg2 + ")";
        }
        String message = msg1 + msg2;
        ConfirmDialog alertDialog = new ConfirmDialog(activity);
        alertDialog.setTitle(R.string.error);
        alertDialog.setMessage(message);
        alertDialog.setButtonListener(new ConfirmDialog.ButtonListener() {
            @Override
            public void onPositive() {
            }
            @Override
            public void onNegative() {
            }
            @Override
            public void onNeutral() {
            }
        });
        alertDialog.show();
    }

    /**
     * Runs its body through runOnUiThread because it is called from the prefetch thread; status
     * true routes playback through the app's proxy URL, and the speed timer starts only if a
     * non-empty path was set.
     */
    private void setVideoSource(final boolean status) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resolvedUrl = status ? App.getAppDataHelper().getProxyUrl(videoUrl) : videoUrl;
                if (videoView != null && !TextUtils.isEmpty(resolvedUrl)) {
                    videoView.setVideoPath(resolvedUrl);
                    startProgressTimer();
                }
            }
        });
    }

    /**
     * Maps MediaPlayer error codes to string resources, with 0 meaning no match so the result
     * becomes an empty string; Integer.MIN_VALUE also has its own message.
     */
    private String errorText(int errorCode) {
        int msg = 0;
        if (errorCode == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            msg = R.string.media_error_server_died;
        } else if (errorCode == MediaPlayer.MEDIA_ERROR_IO) {
            msg = 2131821269;
        } else if (errorCode == MediaPlayer.MEDIA_ERROR_MALFORMED) {
            msg = 2131821270;
        } else if (errorCode == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
            msg = R.string.media_error_unsupported;
        } else if (errorCode == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
            msg = R.string.media_error_timed_out;
        } else if (errorCode == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            msg = R.string.media_error_unknown;
        } else if (errorCode == Integer.MIN_VALUE) {
            msg = 2131821272;
        }
        return msg == 0 ? "" : ResourceUtil.getStringById(msg);
    }

    /**
     * Releases the wake lock even when not playing, but records the position and stops progress
     * ticks only if the view was actually playing.
     */
    private void pauseVideo(ImageView iconSmall, ImageView iconBig, boolean canShow) {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        if (videoView != null && videoView.isPlaying()) {
            cancelProgressUpdates();
            videoView.pause();
            // Read after pausing so resumeVideo seeks back to the frame that was on screen.
            savedPosition = getCurrentPosition();
        }

        // canShow can only make the small icon visible; it never hides it.
        if (canShow) {
            iconSmall.setVisibility(View.VISIBLE);
        }
        iconSmall.setImageResource(R.drawable.icon_play);
        iconBig.setImageResource(R.drawable.icon_play);
    }

    @SuppressLint("WakelockTimeout")
    private void resumeVideo(ImageView iconSmall, ImageView iconBig, boolean canShow) {
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }

        // Null check covers use after release, which clears videoView.
        if (videoView != null) {
            // Seeks to the position saved at pause time, or set by a later seek, before starting.
            videoView.seekTo(savedPosition);
            videoView.start();
            scheduleProgressUpdate();
        }

        if (canShow) {
            iconSmall.setVisibility(View.VISIBLE);
        }
        iconSmall.setImageResource(R.drawable.ic_pause);
        iconBig.setImageResource(R.drawable.ic_pause);
    }

    /**
     * Uses the same hash-of-URL path as saveHistory; null or empty text gives 0, which onPrepared
     * treats as nothing to restore.
     */
    private int readHistoryPosition() {
        String path = StoragePaths.proxyDir + File.separator + HashUtils.hash(videoUrl) + ".history";
        String pos = FileUtils.readFileText(path);
        return TextUtils.isEmpty(pos) ? 0 : Integer.parseInt(pos);
    }

    /**
     * Prefetch runs off the UI thread; its success flag chooses between proxy and direct playback
     * in setVideoSource.
     */
    private void resolveInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = PlaylistParser.prefetch(videoUrl);
                setVideoSource(ok);
            }
        }).start();
    }

    /**
     * Compares position with the previous tick and advances the baseline on every call: from 10000
     * to 10300 ms the delta is 300, under 500, so playback counts as stalled.
     */
    private boolean isStalled() {
        long current = getCurrentPosition();
        long delta = current - lastPositionMs;
        lastPositionMs = current;
        return delta < 500;
    }

    private void startProgressTimer() {
        lastRxBytes = TrafficStats.getTotalRxBytes();
        lastPositionMs = getCurrentPosition();
        // A Handler built without a looper binds to the calling thread's looper; setVideoSource
        // reaches here inside runOnUiThread.
        timerHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.what == 1) {
                    // Duration 0 means the stream is not yet prepared, so speed is shown;
                    // isStalled runs before isPlaying so its baseline advances every tick, even
                    // when paused.
                    if (getDuration() == 0 || (isStalled() && isPlaying())) {
                        controlView.showSpeedOverlay(getDownloadSpeed());
                    } else {
                        // Resetting the byte baseline on healthy ticks makes the next overlay show
                        // only the latest second's traffic, not everything since the last stall.
                        lastRxBytes = TrafficStats.getTotalRxBytes();
                        controlView.hideSpeedOverlay();
                    }
                }
                super.handleMessage(message);
            }
        };
        timer = new Timer();
        // The Timer thread only posts a message every second after a one-second delay; all view
        // work happens in timerHandler.
        timer.schedule(new TimerTask() {
            public void run() {
                Message message = new Message();
                message.what = 1;
                timerHandler.sendMessage(message);
            }
        }, 1000, 1000);
    }

    @SuppressLint("WakelockTimeout")
    private void startPlayback() {
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        if (videoView != null) {
            videoView.start();
            scheduleProgressUpdate();
        }
    }

    public void shareVideoUrl() {
        IntentUtil.copyText((Context) activity, videoUrl);
    }

    /**
     * Chooses among three states: playing pauses, paused resumes from savedPosition, anything else
     * starts fresh; with no URL it does nothing.
     */
    public void togglePlayPause(ImageView iconSmall, ImageView iconBig, boolean canShow) {
        if (TextUtils.isEmpty(videoUrl)) {
            return;
        }
        if (isPlaying()) {
            pauseVideo(iconSmall, iconBig, canShow);
        } else if (isPaused()) {
            resumeVideo(iconSmall, iconBig, canShow);
        } else {
            // First start always hides the small icon, whatever canShow says.
            iconSmall.setImageResource(R.drawable.ic_pause);
            iconBig.setImageResource(R.drawable.ic_pause);
            iconSmall.setVisibility(View.GONE);
            startPlayback();
        }
    }

    public void setListener(RotationCallback callback) {
    }

    /**
     * Must run before playback because the other methods read the URL, views and listeners stored
     * here.
     */
    public void setup(MetaVideoView videoView, ControlView controlView, String videoUrl, String title, PermissionHelper shareParams) {
        this.videoUrl = videoUrl;
        this.title = title;
        this.shareParams = shareParams;
        this.videoView = videoView;
        this.controlView = controlView;
        controlView.setVideoHelper(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        boolean isHttpPrefix = UrlUtil.isHttpPrefix(videoUrl);
        // URLs already pointing at the local loopback address are played directly rather than
        // prefetched and proxied again.
        boolean isLoopback = videoUrl.startsWith("http://127.0.0.1");
        boolean cacheEnabled = VideoSettings.getInstance().isCacheEnabled();
        if (isHttpPrefix && !isLoopback && cacheEnabled) {
            resolveInBackground();
        } else {
            videoView.setVideoPath(videoUrl);
            startProgressTimer();
        }
    }

    public void showMoreOptions() {
        DownloadHelper downloadHelper = new DownloadHelper(activity);
        // No completion callback is registered; shareParams is passed on for the download's
        // permission handling.
        downloadHelper.setCallback((DownloadHelper.DownloadListener2) null);
        downloadHelper.setPermissionHelper(shareParams);
        downloadHelper.startDownload(videoUrl, title);
    }

    public int getCurrentPosition() {
        return videoView == null ? 0 : videoView.getCurrentPosition();
    }

    /**
     * Bytes received by the whole device since the previous call, in KiB with truncation: a delta
     * of 3,145,728 bytes returns 3072; with the timer calling it once a second this reads as KiB
     * per second.
     */
    public int getDownloadSpeed() {
        long rxBytes = TrafficStats.getTotalRxBytes();
        long delta = rxBytes - lastRxBytes;
        lastRxBytes = rxBytes;
        return (int) (delta / 1024);
    }

    public int getDuration() {
        return videoView == null ? 0 : videoView.getDuration();
    }

    public boolean isPaused() {
        return videoView != null && videoView.isPaused();
    }

    public boolean isPlaying() {
        return videoView != null && videoView.isPlaying();
    }

    public void share() {
        IntentUtil.openUrl(activity, shareParams, videoUrl);
    }

    /**
     * Cancels the timer first so no further speed ticks arrive, then releases the lock and stops
     * playback; clearing videoView makes the position, duration and state getters return 0 or
     * false afterwards.
     */
    public void release() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (wakeLock != null) {
            // Wrapped because releasing a wake lock that is not held throws a runtime exception.
            try {
                wakeLock.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            wakeLock = null;
        }
        if (videoView != null) {
            videoView.stopPlayback();
            videoView = null;
        }
    }

    public void cancelProgressUpdates() {
        progressHandler.removeMessages(1);
    }

    /**
     * 保存历史记录
     */
    public void saveHistory() {
        // Stores the position as decimal text at the path readHistoryPosition reads, so the next
        // onPrepared for this URL seeks back here.
        String path = StoragePaths.proxyDir + File.separator + HashUtils.hash(videoUrl) + ".history";
        FileUtils.writeTextFile(path, String.valueOf(getCurrentPosition()));
    }

    /**
     * 保存截图
     */
    public void saveScreenshot() {
        // No frame available means nothing is saved and no message is shown.
        Bitmap bitmap = videoView.getBitmap();
        if (bitmap == null) {
            return;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG at quality 100, saved as the current epoch milliseconds plus ".jpg" in the pictures
        // directory, which is created first if missing.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] bytes = stream.toByteArray();

        File path = new File(StoragePaths.picturesDir);
        if (!path.exists()) {
            path.mkdirs();
        }
        String filepath = StoragePaths.picturesDir + "/" + System.currentTimeMillis() + ".jpg";
        FileOutputStream fos = null;
        try {
            File file = new File(filepath);
            fos = new FileOutputStream(file);
            fos.write(bytes);
            // The success toast is shown only after the write returns; flush and close happen in
            // finally whether or not it failed.
            ToastUtil.showCustomToast2(activity, R.string.save_success);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void scheduleProgressUpdate() {
        // Removing pending ticks first keeps a single progress chain alive; the new tick runs
        // immediately, not after a second.
        cancelProgressUpdates();
        progressHandler.sendEmptyMessage(1);
    }

    public void openDetails() {
        ShareHelper shareHelper = new ShareHelper(activity);
        shareHelper.shareUrl(videoUrl);
    }

    /**
     * Unlike pauseVideo, this stops playback after saving the position and leaves the icons and
     * progress messages alone.
     */
    public void pause() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (videoView != null) {
            savedPosition = getCurrentPosition();
            videoView.stopPlayback();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        controlView.showControlsPanel();
        controlView.setPlayIcon();
        controlView.setProgress(0);
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        savedPosition = 0;
        progressEnabled = true;
        cancelProgressUpdates();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        controlView.setPlayIcon();
        pause();
        showError(what, extra);
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Duration in milliseconds serves as both the total-time label and the seek bar maximum.
        int total = getDuration();
        controlView.setTotalTime(total);
        controlView.setProgress(0);
        controlView.setMaxProgress(total);
        scheduleProgressUpdate();

        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                // Buffering arrives as a percentage and is passed straight through as secondary
                // progress.
                controlView.setSecondaryProgress(percent);
            }
        });

        // A nonzero saved history position is restored through seekTo, which also clamps it to the
        // duration.
        int pos = readHistoryPosition();
        if (pos != 0) {
            seekTo(pos);
        }
    }

    /**
     * 定位播放位置
     *
     * @param msec MSEC
     */
    public void seekTo(int msec) {
        if (TextUtils.isEmpty(videoUrl)) {
            return;
        }
        // Positions past the end are clamped: with duration 60000 and msec 75000 the view seeks to
        // 60000, and savedPosition follows so a later resume starts there.
        int duration = getDuration();
        int pos = msec > duration ? duration : msec;
        savedPosition = pos;
        videoView.seekTo(pos);
        scheduleProgressUpdate();
    }
}
