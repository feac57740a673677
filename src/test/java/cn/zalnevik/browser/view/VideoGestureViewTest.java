/*
 * Sends synthetic drags to a video gesture view that holds a placeholder child and a
 * BrowserWebView. It then checks the system music volume and the JavaScript last evaluated on the
 * page. The view is set as the activity content and the looper is idled, so the view has a size to
 * take the drag coordinates from.
 */
package cn.zalnevik.browser.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import cn.zalnevik.web.BrowserWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoGestureViewTest {

    /**
     * Splits a straight drag into a down, four evenly spaced moves 10 ms apart, and an up; from y
     * 720 to 160 the moves land at 580, 440, 300 and 160.
     */
    private static void drag(View view, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    /** Over a fullscreen video, a drag up on the right raises the volume and a drag sideways seeks. */
    @Test
    public void volumeAndSeekGestures() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoGestureView gestures = new VideoGestureView(activity, new CallbackRecorder().callback);
        gestures.addView(new View(activity), 0);
        activity.setContentView(gestures);
        BrowserWebView page = new BrowserWebView(activity);
        gestures.setWebView(page);
        shadowOf(Looper.getMainLooper()).idle();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Volume starts at 0 so any rise from the upward drag shows.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);

        float w = gestures.getWidth();
        float h = gestures.getHeight();
        drag(gestures, w * 0.75f, h * 0.9f, w * 0.75f, h * 0.2f);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0);

        // A sideways drag over half the width, from 20% to 70%, is expected to become a forward
        // seek of 45 in the script.
        drag(gestures, w * 0.2f, h / 2, w * 0.7f, h / 2);
        String script = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("currentTime+(45)"));
        assertEquals(View.VISIBLE, gestures.getChildAt(1).getVisibility());
    }
}
