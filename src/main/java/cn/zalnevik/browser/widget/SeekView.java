/*
 * A draggable seek handle. showAnimated slides it in, turns off the browser's scroll bar and
 * starts a two-second hide timer. While it is touched, vertical moves report a new position
 * through onSeek, and releasing it restarts the timer. When the timer finishes, the view hides and
 * the scroll bar is turned back on.
 */
package cn.zalnevik.browser.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;
import cn.zalnevik.media.player.BrowserCallback;
import cn.zalnevik.util.Animations;

public class SeekView extends AppCompatImageView {
    private float lastTouchY = 0;
    private CountDownTimer hideTimer;
    /**
     * Must be set before showAnimated, before any touch move and before the timer finishes, since
     * all three call it directly.
     */
    private BrowserCallback browserListener;

    public SeekView(Context context) {
        super(context);
        initTimer();
    }

    public SeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTimer();
    }

    public SeekView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTimer();
    }

    private void initTimer() {
        // onTick does nothing, so only the two-second total matters.
        hideTimer = new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                setVisibility(INVISIBLE);
                browserListener.setScrollBarEnabled(true);
            }
        };
    }

    public void hideAnimated() {
        startAnimation(Animations.pushOutAnimation);
        setVisibility(INVISIBLE);
    }

    public void startHideTimer() {
        if (getVisibility() == INVISIBLE) {
            return;
        }
        hideTimer.start();
    }

    public void showAnimated() {
        if (getVisibility() == VISIBLE) {
            return;
        }
        setVisibility(VISIBLE);
        startAnimation(Animations.pushInAnimation);
        browserListener.setScrollBarEnabled(false);
        hideTimer.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Using raw screen Y keeps the delta independent of the view's own position.
        float touchPos = event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 触摸时取消自动隐藏
                hideTimer.cancel();
                break;
            case MotionEvent.ACTION_MOVE:
                float diff = touchPos - lastTouchY;
                // The new position is the current translation plus the finger movement since the
                // last event. For example, translationY 300 and a 20px drag downward report 320.
                float y = getTranslationY() + diff;
                browserListener.onSeek(y);
                break;
            case MotionEvent.ACTION_UP:
                // 放开后自动隐藏
                startHideTimer();
                break;
        }
        // This is updated for every action, including DOWN, so the first MOVE is measured from the
        // touch-down point.
        lastTouchY = touchPos;
        // The event is always consumed, so MOVE and UP keep arriving here.
        return true;
    }

    public void setBrowserListener(BrowserCallback listener) {
        browserListener = listener;
    }
}
