/*
 * Overlay for a page's fullscreen video that turns drags into brightness, volume and seek changes,
 * with a centered indicator for each. onInterceptTouchEvent lets touches through to the children
 * until a move passes the touch slop; startGesture then fixes a mode, and onTouchEvent passes the
 * offset since the press to onGesture. Seeking is only previewed while dragging and applied once
 * on release, through a script run in the page given to setWebView. Until release runs, the window
 * keeps the brightness set by the last drag.
 */
package cn.zalnevik.browser.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.media.player.BrowserCallback;
import cn.zalnevik.util.ScreenUtil;
import cn.zalnevik.web.BrowserWebView;

/**
 * Gesture layer around a page's fullscreen (HTML5) video. A vertical drag on the left half sets
 * the window brightness, on the right half the media volume; a horizontal drag seeks the page's
 * video. Taps reach the video's own controls. The corner button switches between landscape and
 * portrait.
 */
@SuppressLint("ViewConstructor")
public class VideoGestureView extends FrameLayout {

    /**
     * A gesture stays NONE until it passes the slop; after that its mode is fixed until the finger
     * lifts.
     */
    private static final int NONE = 0, BRIGHTNESS = 1, VOLUME = 2, SEEK = 3;

    private final BrowserCallback callback;
    private final AudioManager audioManager;
    /**
     * Distance in pixels a finger must move before the touch counts as a drag.
     */
    private final int touchSlop;
    private BrowserWebView webView;
    private int preOrientation = Configuration.ORIENTATION_PORTRAIT;

    private final LinearLayout indicator;
    private final ImageView indicatorIcon;
    private final TextView indicatorText;
    private final ImageView rotateButton;

    /**
     * Press point; every offset is measured from here, not from the previous move.
     */
    private float downX, downY;
    private int mode = NONE;
    /**
     * Values at gesture start; onGesture sets start plus offset each move, so the changes do not
     * pile up.
     */
    private float startBrightness;
    private int startVolume;
    /**
     * Pending seek in seconds, sent to the page on release and then reset to 0.
     */
    private int seekSeconds;

    /**
     * Posted 800 ms after each gesture; showIndicator cancels it, so the indicator stays up while
     * dragging.
     */
    private final Runnable hideIndicator = new Runnable() {
        @Override
        public void run() {
            indicator.setVisibility(GONE);
        }
    };

    public VideoGestureView(Context context, BrowserCallback callback) {
        super(context);
        this.callback = callback;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        indicator = new LinearLayout(context);
        indicator.setOrientation(LinearLayout.VERTICAL);
        indicator.setGravity(Gravity.CENTER);
        int padding = ScreenUtil.dpToPixelSize(12);
        indicator.setPadding(padding, padding, padding, padding);
        indicator.setBackgroundColor(0x99000000);
        indicator.setVisibility(GONE);
        indicatorIcon = new ImageView(context);
        indicatorIcon.setColorFilter(Color.WHITE);
        indicator.addView(indicatorIcon, new LinearLayout.LayoutParams(ScreenUtil.dpToPixelSize(36), ScreenUtil.dpToPixelSize(36)));
        indicatorText = new TextView(context);
        indicatorText.setTextColor(Color.WHITE);
        indicator.addView(indicatorText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Centered over the video.
        addView(indicator, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        rotateButton = new ImageView(context);
        rotateButton.setColorFilter(Color.WHITE);
        rotateButton.setPadding(padding, padding, padding, padding);
        // Right edge, vertically centered.
        LayoutParams rotateParams = new LayoutParams(ScreenUtil.dpToPixelSize(48), ScreenUtil.dpToPixelSize(48), Gravity.END | Gravity.CENTER_VERTICAL);
        addView(rotateButton, rotateParams);
        rotateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleOrientation();
            }
        });
        updateRotateIcon();
    }

    /**
     * The orientation the screen had before the video went fullscreen.
     */
    public void setPreOrentation(int orientation) {
        this.preOrientation = orientation;
        updateRotateIcon();
    }

    public void setWebView(BrowserWebView webView) {
        this.webView = webView;
    }

    /**
     * Gives the window its own brightness back and drops the page.
     */
    public void release() {
        // Cancels a pending hide; BRIGHTNESS_OVERRIDE_NONE lifts the window override, so the
        // system brightness applies again.
        removeCallbacks(hideIndicator);
        if (getContext() instanceof Activity) {
            Activity activity = (Activity) getContext();
            WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
            attrs.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            activity.getWindow().setAttributes(attrs);
        }
        webView = null;
    }

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private void toggleOrientation() {
        // Only an Activity can request an orientation; in any other context the button does
        // nothing.
        if (!(getContext() instanceof Activity)) {
            return;
        }
        ((Activity) getContext()).setRequestedOrientation(isLandscape()
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateRotateIcon();
    }

    private void updateRotateIcon() {
        // The icon offers the orientation the screen does not have now; onConfigurationChanged
        // updates it after each turn.
        boolean landscape = isLandscape();
        rotateButton.setImageResource(landscape ? R.drawable.ic_player_orientation_port : R.drawable.ic_player_orientation_land);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A down is recorded but not taken, so the children still get it; a move is taken once
        // startGesture picks a mode, and onTouchEvent handles the rest.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                mode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (startGesture(ev)) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Decides the gesture once the finger has moved past the touch slop.
     */
    private boolean startGesture(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        // Within the slop on both axes there is no gesture yet.
        if (Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop) {
            return false;
        }
        // A mostly horizontal drag seeks wherever it began; a vertical one picks its side by the
        // press point, e.g. on a 1080 px wide view a press at x=300 sets brightness.
        if (Math.abs(dx) > Math.abs(dy)) {
            mode = SEEK;
        } else if (downX < getWidth() / 2f) {
            mode = BRIGHTNESS;
            startBrightness = currentBrightness();
        } else {
            mode = VOLUME;
            startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Reached after interception, or when no child took the down; returning true on the down
        // keeps the later events coming here.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                mode = NONE;
                return true;
            case MotionEvent.ACTION_MOVE:
                // A mode can still be NONE here when no child took the down, so the slop check is
                // made again.
                if (mode == NONE && !startGesture(ev)) {
                    return true;
                }
                // dy is downY minus y, so an upward drag is positive.
                onGesture(ev.getX() - downX, downY - ev.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The seek is applied once, to the page's first video element, and clamped at 0;
                // the parentheses keep a negative value such as -12 valid in the script.
                if (mode == SEEK && seekSeconds != 0 && webView != null) {
                    webView.evaluate("(function(){var v=document.querySelector('video');if(v){v.currentTime=Math.max(0,v.currentTime+("
                            + seekSeconds + "));}})()");
                }
                // Cleared so a later tap or vertical drag does not resend the seek.
                seekSeconds = 0;
                mode = NONE;
                postDelayed(hideIndicator, 800);
                return true;
        }
        // Other actions fall back to FrameLayout.
        return super.onTouchEvent(ev);
    }

    /**
     * dx is the horizontal move, dy the upward move since the press.
     */
    private void onGesture(float dx, float dy) {
        // At least 1 avoids division by zero before layout.
        float height = Math.max(1, getHeight());
        float width = Math.max(1, getWidth());
        switch (mode) {
            case BRIGHTNESS: {
                // A drag over the full height changes brightness by 1.0; starting at 0.5, a 480 px
                // drag up on a 1920 px view gives 0.75, shown as 75%. The floor of 0.01 keeps the
                // window from going fully dark.
                float brightness = Math.max(0.01f, Math.min(1f, startBrightness + dy / height));
                if (getContext() instanceof Activity) {
                    Activity activity = (Activity) getContext();
                    WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
                    attrs.screenBrightness = brightness;
                    activity.getWindow().setAttributes(attrs);
                }
                showIndicator(R.drawable.ic_player_brightness, Math.round(brightness * 100) + "%");
                break;
            }
            case VOLUME: {
                int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // A full-height drag spans the whole range; with max 15 and start 5, a drag up
                // half the height gives 5 + round(7.5) = 13.
                int volume = Math.max(0, Math.min(max, startVolume + Math.round(dy / height * max)));
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                // Integer percent: 13 of 15 gives 1300 / 15 = 86%; a max of 0 shows 0%.
                showIndicator(volume == 0 ? R.drawable.ic_player_volume_off : R.drawable.ic_player_volume_up,
                        (max == 0 ? 0 : volume * 100 / max) + "%");
                break;
            }
            case SEEK: {
                // A drag across the whole width moves 90 seconds.
                seekSeconds = Math.round(dx / width * 90);
                // For example, -270 px on a 1080 px view gives round(-22.5) = -22, shown as "-22s"
                // with the backward icon; positive values get a "+".
                showIndicator(seekSeconds < 0 ? R.drawable.ic_player_backward : R.drawable.ic_player_forward,
                        (seekSeconds > 0 ? "+" : "") + seekSeconds + "s");
                break;
            }
        }
    }

    /**
     * A negative screenBrightness means the window has no override, so 0.5 is used as the starting
     * point.
     */
    private float currentBrightness() {
        if (getContext() instanceof Activity) {
            float brightness = ((Activity) getContext()).getWindow().getAttributes().screenBrightness;
            if (brightness >= 0) {
                return brightness;
            }
        }
        return 0.5f;
    }

    private void showIndicator(int iconRes, String text) {
        // Cancelling the pending hide keeps the indicator up during the drag; bringToFront draws
        // it above the other children.
        removeCallbacks(hideIndicator);
        indicatorIcon.setImageResource(iconRes);
        indicatorText.setText(text);
        indicator.setVisibility(VISIBLE);
        indicator.bringToFront();
    }
}
