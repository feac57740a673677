package cn.zalnevik.view;

import android.view.View;

/**
 * TipView under the names the top bar calls it by.
 */
public class GuideTipView extends TipView {

    protected GuideTipView(View anchor) {
        super(anchor);
    }

    public static GuideTipView attachTo(View anchor) {
        return new GuideTipView(anchor);
    }

    public void setPosition(TipPosition position) {
        setAlign(position);
    }

    public void setAutoDismiss(boolean autoDismiss, long delayMillis) {
        setAutoHide(autoDismiss, delayMillis);
    }

    /**
     * Colours the bubble, not the view's rectangle.
     */
    @Override
    public void setBackgroundColor(int color) {
        setColor(color);
    }

    public void setCancelable(boolean cancelable) {
        setClickToHide(cancelable);
    }
}
