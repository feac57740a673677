/*
 * Robolectric tests that start the app the way the launcher does and the way a link from another
 * app does, then check the activity that ends up in front and its views. find searches the decor
 * view tree for the first visible view of a given type.
 */
package cn.zalnevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zalnevik.browser.activity.BrowserActivity;
import cn.zalnevik.browser.pro.R;
import cn.zalnevik.browser.view.BottomToolbar;
import cn.zalnevik.browser.view.HomeGridView;
import cn.zalnevik.browser.view.TopBarView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsSplashThenTheBrowserWithItsBarsAndHomeGrid() throws Exception {
        Activity activity = AppLauncher.launch();
        assertEquals(BrowserActivity.class, activity.getClass());
        assertNotNull(activity.findViewById(R.id.view_page));
        View root = activity.getWindow().getDecorView();
        assertNotNull(find(root, TopBarView.class));
        assertNotNull(find(root, BottomToolbar.class));
        HomeGridView grid = find(root, HomeGridView.class);
        assertNotNull(grid);
        // A home grid with no children means its entries were never filled in, even though the
        // view itself exists.
        assertTrue(grid.getChildCount() > 0);
    }

    @Test
    public void linkFromAnotherAppLoadsInTheBrowsersWebView() throws Exception {
        AppLauncher.launch();
        Activity activity = AppLauncher.openUrl("http://www.example.com/page.html");
        assertTrue(activity instanceof BrowserActivity);
        WebView webView = find(activity.getWindow().getDecorView(), WebView.class);
        assertNotNull(webView);
        assertEquals("http://www.example.com/page.html", shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * Keeps only the VISIBLE views from the list RemoteServicesTest.views returns and takes the
     * first. It returns null when none is visible, which the assertNotNull calls then report.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        return RemoteServicesTest.views(view, type).stream().filter(v -> v.getVisibility() == View.VISIBLE).findFirst().orElse(null);
    }
}
