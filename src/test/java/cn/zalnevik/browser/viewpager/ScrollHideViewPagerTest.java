/*
 * Checks that the pager reports navigation to its callback only for page changes that follow a
 * true touch flag. The pager holds three BrowserWebView pages in a TabPagerAdapter and is shown in
 * the activity with the looper idled. The test then compares the CallbackRecorder's call strings.
 */
package cn.zalnevik.browser.viewpager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import cn.zalnevik.browser.view.CallbackRecorder;
import cn.zalnevik.ui.adapter.TabPagerAdapter;
import cn.zalnevik.web.BrowserWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScrollHideViewPagerTest {

    /** Only page changes made while the user drags report next/previous page to the browser. */
    @Test
    public void onlyUserPageChangesNavigate() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CallbackRecorder recorder = new CallbackRecorder();
        ScrollHideViewPager pager = new ScrollHideViewPager(activity, recorder.callback);
        List<BrowserWebView> pages = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            pages.add(new BrowserWebView(activity));
        }
        pager.setAdapter(new TabPagerAdapter(pages));
        activity.setContentView(pager);
        shadowOf(Looper.getMainLooper()).idle();

        // The user drags to the next page, then back.
        ScrollHideViewPager.setTouch(true);
        pager.setCurrentItem(1);
        ScrollHideViewPager.setTouch(true);
        pager.setCurrentItem(0);
        // Moving from 0 to 1 reports goForwardInTab, and moving back from 1 to 0 reports
        // returnToPreviousPage.
        assertEquals("[goForwardInTab(), returnToPreviousPage()]", recorder.calls.toString());

        // The browser moves the pager itself: no navigation is reported.
        recorder.calls.clear();
        pager.setCurrentItem(2, false);
        ScrollHideViewPager.setTouch(true);
        // Setting the flag and then clearing it leaves it off, so the move from 2 to 1 reports
        // nothing.
        ScrollHideViewPager.setTouch(false);
        pager.setCurrentItem(1);
        assertEquals("[]", recorder.calls.toString());
    }
}
