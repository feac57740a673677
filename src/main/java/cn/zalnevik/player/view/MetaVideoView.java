/*
 * Plays one video path through a MediaPlayer that renders onto this TextureView's surface.
 * setVideoPath, or start after a stop, opens a fresh player and prepares it asynchronously. Calls
 * made before preparation finishes are kept in startWhenPrepared and pendingSeek and replayed in
 * onPrepared. The surface comes from the texture listener and may arrive before or after the
 * player, so both openVideo and onSurfaceTextureAvailable attach it. Both the video size and the
 * view size feed updateTransform, which fits the picture inside the view and keeps its aspect
 * ratio.
 */
package cn.zalnevik.player.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

/**
 * 视频播放视图
 * 使用 TextureView 显示 MediaPlayer 的画面，可以截取当前帧
 */
public class MetaVideoView extends TextureView implements TextureView.SurfaceTextureListener {
    private String path;
    private MediaPlayer player;
    private Surface surface;
    private boolean prepared = false;
    private boolean paused = false;
    // 准备完成后是否开始播放
    private boolean startWhenPrepared = false;
    /**
     * Position in milliseconds to seek to once prepared; -1 means there is none.
     */
    private int pendingSeek = -1;
    private float speed = 1f;
    private int videoWidth, videoHeight;

    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnErrorListener errorListener;

    public MetaVideoView(Context context) {
        this(context, null);
    }

    public MetaVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MetaVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSurfaceTextureListener(this);
    }

    public void setVideoPath(String path) {
        this.path = path;
        // A seek requested for the previous path is dropped so that it is not applied to the new
        // one.
        pendingSeek = -1;
        openVideo();
    }

    private void openVideo() {
        // Any earlier player is reset and released first, so one player exists at a time and
        // prepared starts out false.
        release();
        if (path == null) {
            return;
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // prepared is set before the outside listener runs, so that listener already sees
                // the player as ready.
                prepared = true;
                if (preparedListener != null) {
                    preparedListener.onPrepared(mp);
                }
                // The stored seek is applied once and then cleared.
                if (pendingSeek >= 0) {
                    mp.seekTo(pendingSeek);
                    pendingSeek = -1;
                }
                // start() now takes the prepared branch and begins playback, applying any speed
                // other than 1.
                if (startWhenPrepared) {
                    start();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Reaching the end clears paused, so isPaused reports false for a finished video.
                paused = false;
                if (completionListener != null) {
                    completionListener.onCompletion(mp);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                startWhenPrepared = false;
                // When no listener handles the error this returns false, and MediaPlayer then
                // calls the completion listener.
                return errorListener != null && errorListener.onError(mp, what, extra);
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                videoWidth = width;
                videoHeight = height;
                updateTransform();
            }
        });
        // The surface is attached now only if the texture already exists; otherwise
        // onSurfaceTextureAvailable attaches it later.
        if (surface != null) {
            player.setSurface(surface);
        }
        try {
            player.setDataSource(getContext(), Uri.parse(path));
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // Setup failures go through the same error listener, with MEDIA_ERROR_IO as the extra
            // code.
            if (errorListener != null) {
                errorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
        }
    }

    private void release() {
        if (player != null) {
            player.reset();
            player.release();
            player = null;
        }
        // startWhenPrepared is left untouched, so start() can reopen the player and still begin
        // playing once it is prepared.
        prepared = false;
        paused = false;
    }

    // 保持视频宽高比，居中显示
    private void updateTransform() {
        int viewWidth = getWidth(), viewHeight = getHeight();
        if (videoWidth == 0 || videoHeight == 0 || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        // A TextureView stretches the frame to fill the view, so the matrix scales it back by the
        // fit factor. A 1920x1080 video in a 1080x1920 view gives scale 0.5625, sx 1.0 and sy
        // about 0.316, centred vertically. Until both sizes are known the method returns early.
        float scale = Math.min((float) viewWidth / videoWidth, (float) viewHeight / videoHeight);
        float sx = videoWidth * scale / viewWidth;
        float sy = videoHeight * scale / viewHeight;
        Matrix matrix = new Matrix();
        matrix.setScale(sx, sy, viewWidth / 2f, viewHeight / 2f);
        setTransform(matrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateTransform();
    }

    public void start() {
        // The request is recorded first, so a player that is still preparing starts as soon as it
        // is ready.
        startWhenPrepared = true;
        if (player == null) {
            // stopPlayback 之后重新打开地址
            openVideo();
            return;
        }
        if (prepared) {
            player.start();
            // The speed is pushed only when it differs from 1; this applies a value that setSpeed
            // stored while nothing was playing.
            if (speed != 1f) {
                player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed));
            }
            paused = false;
        }
    }

    public void pause() {
        startWhenPrepared = false;
        // Only a prepared player that is playing gets paused; otherwise this just cancels a
        // pending auto-start.
        if (prepared && player.isPlaying()) {
            player.pause();
            paused = true;
        }
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public boolean isPaused() {
        return paused;
    }

    public void seekTo(int msec) {
        if (prepared) {
            player.seekTo(msec);
        } else {
            pendingSeek = msec;
        }
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        // A negative duration, which MediaPlayer reports when it does not know the length, is
        // shown as 0.
        return prepared ? Math.max(player.getDuration(), 0) : 0;
    }

    public void stopPlayback() {
        startWhenPrepared = false;
        // The path is kept, so a later start() reopens the same video; a seekTo made in between is
        // applied once it is prepared.
        release();
    }

    // 设置播放速度，暂停时只记录，开始播放时生效
    public void setSpeed(float speed) {
        this.speed = speed;
        if (isPlaying()) {
            player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed));
        }
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // A new Surface wraps the texture; onSurfaceTextureDestroyed releases it.
        surface = new Surface(surfaceTexture);
        if (player != null) {
            player.setSurface(surface);
        }
        updateTransform();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        updateTransform();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (player != null) {
            // The player is detached before the surface is released, so it no longer draws into
            // it.
            player.setSurface(null);
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
