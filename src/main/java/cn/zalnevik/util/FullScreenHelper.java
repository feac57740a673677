/*
 * Switches an activity's window between fullscreen and normal by toggling the fullscreen flag in
 * its layout params together with the no-limits layout flag. On Android P and later it can also
 * let content extend into a display cutout along the short edges. disableFullscreen clears the
 * same two flags that enableFullscreen sets.
 */
package cn.zalnevik.util;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

public class FullScreenHelper {

    // 进入全屏
    public static void enableFullscreen(Activity activity) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        // The attributes object is changed and then written back with setAttributes so that the
        // window applies the new flags.
        params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        activity.getWindow().setAttributes(params);
        activity.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    // 离开全屏
    public static void disableFullscreen(Activity activity) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        activity.getWindow().setAttributes(params);
        activity.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    // 支持刘海屏手机
    public static void enableDisplayCutout(Activity activity) {
        // layoutInDisplayCutoutMode exists only from API 28, so older devices are left untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final Window window = activity.getWindow();
            //适配刘海屏
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }
    }
}
