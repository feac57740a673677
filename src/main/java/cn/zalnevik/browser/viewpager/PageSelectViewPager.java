/*
 * Reports every page selection to an AngleListener as an angle change, passing the new page index
 * unchanged. Scroll-state and scroll-offset callbacks do nothing, so selection changes are the
 * only thing the listener hears about.
 */
package cn.zalnevik.browser.viewpager;

import android.content.Context;

import androidx.viewpager.widget.ViewPager;

import cn.zalnevik.media.player.AngleListener;

public class PageSelectViewPager extends ViewPager {
    /**
     * The listener is captured once here and has no setter, so it cannot be swapped later.
     */
    public PageSelectViewPager(Context context, final AngleListener listener) {
        super(context);
        addOnPageChangeListener(new OnPageChangeListener(){

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Only onPageSelected forwards anything. The position goes straight to listener, which must not be
            // null.
            @Override
            public void onPageSelected(int position) {
                listener.onAngleChanged(position);
            }
        });
    }
}
