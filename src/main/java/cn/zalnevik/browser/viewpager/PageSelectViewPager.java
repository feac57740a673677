package cn.zalnevik.browser.viewpager;

import android.content.Context;
import cn.zalnevik.media.player.AngleListener;

public class PageSelectViewPager extends b.p.a.b_2 {
    public PageSelectViewPager(Context context, final AngleListener listener) {
        super(context);
        a(new j(){

            @Override
            public void a(int state) {
            }

            @Override
            public void a(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Only b forwards anything. The position goes straight to listener, which must not be
            // null.
            @Override
            public void b(int position) {
                listener.onAngleChanged(position);
            }
        });
    }
}
