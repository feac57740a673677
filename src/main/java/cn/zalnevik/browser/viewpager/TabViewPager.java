/*
 * A tab pager that the user cannot swipe. onInterceptTouchEvent always returns false, and
 * setCurrentItem(int) jumps without animation. hide and show switch between INVISIBLE and VISIBLE
 * only when the state differs, and resetScroll and refreshPages let callers realign or rebuild the
 * pages.
 */
package cn.zalnevik.browser.viewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class TabViewPager extends ViewPager {
    public TabViewPager(Context context) {
        this(context, null);
    }

    public TabViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            return super.dispatchTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void hide() {
        if (getVisibility() != INVISIBLE) {
            setVisibility(INVISIBLE);
        }
    }

    public void show() {
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
        }
    }

    /**
     * Puts the current tab fully back in view after a partial drag.
     */
    public void resetScroll() {
        // Pages are assumed to sit exactly one view width apart. For example, item 2 in a pager
        // 1080px wide scrolls to x = 2160.
        scrollTo(getCurrentItem() * getWidth(), 0);
    }

    /**
     * Builds the tab pages again, so they are drawn with the current colours.
     */
    public void refreshPages() {
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The pager never takes a drag away from its child pages, so it only handles touches that
        // no child consumes.
        return false;
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item, false);
    }
}
