package cn.zalnevik.browser.viewpager;

import android.content.Context;
import android.view.MotionEvent;
import cn.zalnevik.media.player.BrowserCallback;

public class ScrollHideViewPager extends b.p.a.b_2 {
    private int lastPage = 0;

    /**
     * Static, so one flag is shared by every instance.
     */
    private static boolean userTouch;

    public ScrollHideViewPager(Context context, final BrowserCallback callback) {
        super(context, null);
        a(new j(){

            @Override
            public void a(int state) {
            }

            @Override
            public void a(int position, float positionOffset, int pixOffset) {
            }

            // Callbacks fire only while userTouch is set. lastPage is updated either way, so the
            // next comparison starts from this page.
            @Override
            public void b(int position) {
                // 仅在用户滑动翻页时通知
                if (userTouch) {
                    if (position > lastPage)
                        callback.onNextPage();
                    else if (position < lastPage)
                        callback.onPreviousPage();
                }
                lastPage = position;
            }
        });
    }

    /**
     * This can only set the flag; false is ignored. Only the override of a below clears it.
     */
    public static void setTouch(boolean touch) {
        if (touch) userTouch = true;
    }

    /**
     * Clears userTouch first, so page changes made through here produce no callback.
     */
    @Override
    public void a(int item, boolean smoothScroll) {
        userTouch = false;
        super.a(item, smoothScroll);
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

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Smooth scrolls, but calls super.a directly, so userTouch is left as it is.
     */
    @Override
    public void setCurrentItem(int item) {
        super.a(item, true);
    }
}
