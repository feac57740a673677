/*
 * Watches a root view's layout and reports the soft keyboard opening or closing when the view's
 * bottom edge moves by more than a quarter of the screen height. init must run before
 * attachListener, because it sets the view and the threshold; setEnabled(false) mutes the
 * callbacks.
 */
package cn.zalnevik.cache.net;

import android.app.Activity;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * 前后两次布局底部坐标的差别大于屏幕高度的四分之一时，判定为软键盘开关状态变更
 *
 */
public class SoftKeyboardDetector implements View.OnLayoutChangeListener {

    private int keyboardThreshold = 0;

    private Activity activity;

    private int screenHeight = 0;
    private Runnable onKeyboardShown;
    private Runnable onKeyboardHidden;

    private boolean enabled = true;

    private View layoutView;

    public SoftKeyboardDetector(Activity act) {
        activity = act;
    }

    public void attachListener() {
        layoutView.addOnLayoutChangeListener(this);
    }

    public void init(ViewGroup v) {
        this.layoutView = v;

        WindowManager wm = activity.getWindowManager();
        Display display = wm.getDefaultDisplay();
        // Reads the default display's height in pixels, and the threshold is a quarter of it.
        screenHeight = display.getHeight();

        keyboardThreshold = screenHeight / 4;
    }

    public void setOnKeyboardHidden(Runnable run) {
        this.onKeyboardHidden = run;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void release() {
    }

    public void setOnKeyboardShown(Runnable run) {
        this.onKeyboardShown = run;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
                               int oldBottom) {
        if (!enabled)
            return;

        // 底部的坐标变换太大
        if (oldBottom != 0 && bottom != 0 && oldBottom - bottom > keyboardThreshold) {
            if (onKeyboardShown != null)
                onKeyboardShown.run();
        } else if (oldBottom != 0 && bottom != 0 && bottom - oldBottom > keyboardThreshold) {
            if (onKeyboardHidden != null)
                onKeyboardHidden.run();
        }
    }

}
