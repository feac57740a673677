/*
 * Turns page selections that come from a user swipe into browser navigation. Selecting a higher
 * index than lastPage calls goForwardInTab, and a lower one calls returnToPreviousPage. The static
 * userTouch flag separates swipes from programmatic moves: callers set it through setTouch, and
 * setCurrentItem(int, boolean) clears it.
 */
package cn.zalnevik.browser.viewpager;

import android.content.Context;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import cn.zalnevik.media.player.BrowserCallback;

public class ScrollHideViewPager extends ViewPager {
    private int lastPage = 0;

    /**
     * Static, so the flag is shared by every instance of this class, and setting it for one pager
     * affects all of them.
     */
    private static boolean userTouch;

    public ScrollHideViewPager(Context context, final BrowserCallback callback) {
        super(context, null);
        addOnPageChangeListener(new OnPageChangeListener(){

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int pixOffset) {
            }

            @Override
            public void onPageSelected(int position) {
                // 仅在用户滑动翻页时通知
                if (userTouch) {
                    if (position > lastPage)
                        callback.goForwardInTab();
                    else if (position < lastPage)
                        callback.returnToPreviousPage();
                }
                // This is updated even for moves that are not user-driven, so the next swipe is
                // compared against the page actually shown. For example, a programmatic jump to 3
                // followed by a swipe to 4 calls goForwardInTab.
                lastPage = position;
            }
        });
    }

    /**
     * Sets or clears the flag; the override of setCurrentItem(int, boolean) below also clears it.
     */
    public static void setTouch(boolean touch) {
        userTouch = touch;
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        userTouch = false;
        super.setCurrentItem(item, smoothScroll);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // An IllegalArgumentException thrown during dispatch is printed and the event is reported
        // as unhandled, instead of propagating.
        try {
            return super.dispatchTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Smooth scrolls, but calls super.setCurrentItem directly, so userTouch is left as it is.
     */
    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item, true);
    }
}
