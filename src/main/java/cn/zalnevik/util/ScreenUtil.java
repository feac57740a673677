/*
 * Converts between dp and px using the application context's display density, and reads screen
 * sizes and the status bar height. The no-argument getScreenHeight uses the app's display metrics,
 * while the fullScreen variant asks the activity's display for its real metrics. setWindowAlpha
 * changes an activity window's transparency and dims whatever is behind it.
 */
package cn.zalnevik.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import cn.zalnevik.App;

public class ScreenUtil {
    public static float dpToPx(float valueInDp) {
        DisplayMetrics metrics = App.getAppContext().getResources().getDisplayMetrics();
        return valueInDp * metrics.density;
    }

    public static int dpToPixelSize(float dp) {
        // Adding 0.5 before truncating rounds positive values to the nearest pixel: 10dp at
        // density 2.75 is 27.5px, which becomes 28.
        return (int) (dpToPx(dp) + .5f);
    }

    public static float pxToDp(float valueInPx) {
        DisplayMetrics dm = App.getAppContext().getResources().getDisplayMetrics();
        return valueInPx / dm.density;
    }

    public static int getScreenHeight() {
        DisplayMetrics dm = App.getAppContext().getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the framework dimen by name and returns 0 when the resource is missing.
        int resourceId = context.getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static int getScreenHeight(Context context, boolean fullScreen) {
        if (fullScreen) {
            DisplayMetrics dm = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getRealMetrics(dm);
            return dm.heightPixels;
        } else {
            return getScreenHeight();
        }
    }

    public static void setWindowAlpha(Activity activity, float alpha) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = alpha;
        // Only an alpha of exactly 1 clears the dim flag; any other value dims the content behind
        // the window.
        if (alpha == 1) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        activity.getWindow().setAttributes(lp);
    }

    public static int getScreenWidth() {
        DisplayMetrics dm = App.getAppContext().getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int pxToDpSize(float px) {
        // Rounds the same way as dpToPixelSize: 28px at density 2.75 is about 10.18dp, which gives
        // 10.
        return (int) (pxToDp(px) + .5f);
    }
}
