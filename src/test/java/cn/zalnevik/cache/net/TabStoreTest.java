/*
 * Checks that a browser's open tabs survive into the next browser activity when recovery is
 * enabled. The first activity opens a second tab, and its main looper is drained before its state
 * is saved. The second activity is then built and drained as well. The test reads the saved groups
 * back through a new TabStore and inspects the BrowserWebView instances in the second activity's
 * view tree.
 */
package cn.zalnevik.cache.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static cn.zalnevik.RemoteServicesTest.views;

import android.os.Bundle;
import android.os.Looper;

import cn.zalnevik.browser.activity.BrowserActivity;
import cn.zalnevik.settings.AppSettings;
import cn.zalnevik.sync.FreshStores;
import cn.zalnevik.web.BrowserWebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TabStoreTest {

    /** Tabs saved with the browser's state come back, lazily, in the next browser when recovery is on. */
    @Test
    public void tabsSavedAndRestored() throws Exception {
        FreshStores.reset();
        AppSettings.getInstance().setRecover(true);
        // setup() takes the activity through create, start and resume, so it already has the tab
        // it opens with before a second one is added.
        ActivityController<BrowserActivity> first = Robolectric.buildActivity(BrowserActivity.class).setup();
        first.get().openInNewTab("https://www.example.com/two");
        // Draining the main looper runs the work that opening the tab posted, so the new tab
        // exists when the state is saved.
        shadowOf(Looper.getMainLooper()).idle();
        // Saving into an empty Bundle is what writes the tabs that the second activity later
        // finds.
        first.saveInstanceState(new Bundle());

        BrowserActivity second = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Two groups means the first browser's starting tab plus the one opened above.
        assertEquals(2, new TabStore().loadTabs().groups.size());
        // views is a helper shared from RemoteServicesTest; here it collects every BrowserWebView
        // in the second activity's window.
        List<BrowserWebView> views = views(second.getWindow().getDecorView(), BrowserWebView.class);
        List<String> urls = new ArrayList<>();
        for (BrowserWebView view : views) {
            urls.add(view.getShowUrl());
        }
        assertTrue(urls.toString(), urls.contains("https://www.example.com/two"));
        assertEquals(2, views.size());
        // Different tags show that the two restored views are separate tabs, not one view counted
        // twice.
        assertNotEquals(views.get(0).getTag(), views.get(1).getTag());
    }
}
