/*
 * Turns sensor orientation readings into landscape or reverse-landscape requests on the activity
 * while the listener is not locked. The callback is told each time the requested orientation
 * actually changes. Readings outside the two bands never request portrait, so the activity keeps
 * its last requested orientation.
 */
package cn.zalnevik.orientation;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

public class AutoRotateListener extends OrientationEventListener {

    private Activity activity;
    private RotationCallback callback;
    /**
     * While true, every reading is ignored, which pins the current orientation.
     */
    private boolean locked;

    public AutoRotateListener(Activity activity, RotationCallback callback) {
        super(activity);
        this.activity = activity;
        this.callback = callback;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public void onOrientationChanged(int i) {
        if(locked){
            return;
        }
        // The last requested orientation, an ActivityInfo.SCREEN_ORIENTATION_* value.
        int orientation = activity.getRequestedOrientation();

        // A reading of 250 falls in the first band and 90 in the second. ORIENTATION_UNKNOWN (-1),
        // reported when the device lies flat, matches neither band. Checking the requested
        // orientation first keeps repeated readings in the same band from re-requesting and
        // re-notifying.
        if(i > 240 && i < 300){
            // landscape
            if(orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                if(callback != null){
                    callback.onRotationChanged(true,false);
                }
            }
        } else if(i> 60 && i<120) {
            // reverse landscape
            if(orientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE){
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                if(callback != null){
                    callback.onRotationChanged(true,true);
                }
            }
        }
    }
}
