/*
 * Frame layout used as an overlay that can be shown, optionally with the shared push-in animation,
 * hidden without animation, and asked whether it is visible.
 */
package cn.zalnevik.browser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import cn.zalnevik.util.Animations;

public class ShadowView extends FrameLayout {
    public ShadowView(Context context) {
        super(context);
    }

    public ShadowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShadowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void hide() {
        // INVISIBLE keeps the view's layout space, and no animation plays when hiding.
        setVisibility(INVISIBLE);
    }

    public void show(boolean animation) {
        setVisibility(VISIBLE);
        if (animation) {
            startAnimation(Animations.pushInAnimation);
        }
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }
}
