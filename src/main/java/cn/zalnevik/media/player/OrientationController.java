/*
 * Turns raw device angle readings from OrientationEventListener into requested screen orientations
 * on the held activity, then tells the callback whether the new orientation is portrait. Each
 * reading falls into one of four angle bands or into a gap between them. A band acts only when the
 * activity's requested orientation differs from that band's target. Readings arrive only after the
 * listener is enabled through the inherited OrientationEventListener API.
 */
package cn.zalnevik.media.player;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

/**
 * Handle screen orientation changes
 */
public class OrientationController extends OrientationEventListener {

    private OrientationCallback callback;
    private Activity activity;

    public OrientationController(Activity context, OrientationCallback callback) {
        super(context);
        this.activity = context;
        this.callback = callback;
    }

    @Override
    public void onOrientationChanged(int orientation) {

        // The last requested orientation, an ActivityInfo.SCREEN_ORIENTATION_* value like the
        // ones compared below.
        int screenOrientation = activity.getRequestedOrientation();

        boolean isPortrait;

        // Portrait band covers 0–29 and 331–359, so 345 requests portrait; ORIENTATION_UNKNOWN
        // (-1) fails both tests and reaches the final else.
        if ((orientation >= 0) && (orientation < 30) || (orientation > 330)) {
            if (screenOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                // 竖屏
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                return;
            }
            isPortrait = true;
        } else if (orientation > 240 && orientation < 300) {
            // Landscape band covers 241–299; at 270 this returns early when landscape is already
            // requested.
            if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                return;
            }
            //横屏
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            isPortrait = false;
        } else if (orientation > 60 && orientation < 120) {
            // Reverse landscape band covers 61–119, for example 90.
            if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                return;
            }
            //反向横屏
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            isPortrait = false;
        } else if (orientation > 150 && orientation < 210) {
            // Reverse portrait band covers 151–209, for example 180.
            if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                return;
            }
            //反向竖直屏幕
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            isPortrait = true;
        } else {
            // Gap angles such as 30, 45 or 315 keep the current orientation, so a tilt near a band
            // edge does not flip the screen back and forth.
            return;
        }

        // Reached only after a new orientation was requested, and callback must be non-null.
        callback.onRotationChanged(isPortrait);
    }

    public interface OrientationCallback {
        void onRotationChanged(boolean isPortrait);
    }
}
