package cn.zalnevik.browser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zalnevik.AppLauncher;
import cn.zalnevik.OpenActivity;
import cn.zalnevik.browser.pro.R;
import cn.zalnevik.settings.HomeSettings;
import cn.zalnevik.web.BrowserWebView;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    private static BrowserActivity startBrowser() throws Exception {
        Activity activity = AppLauncher.launch();
        assertTrue(activity.getClass().getName(), activity instanceof BrowserActivity);
        return (BrowserActivity) activity;
    }

    private static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The WebView reports the end of the load the way Android does, through the page's client. */
    private static void finishLoad(BrowserWebView webView) {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startFromSplashShowsTheHomePageInOneTab() throws Exception {
        BrowserActivity browser = startBrowser();
        assertEquals(1, browser.tabManager.getTabCount());
        BrowserWebView page = browser.tabManager.getCurrentItem();
        assertNotNull(page);
        assertEquals(HomeSettings.getInstance().getHome(), page.getShowUrl());
        assertEquals(View.VISIBLE, browser.addressBar.getVisibility());
    }

    @Test
    public void addressInputLoadsThePageIntoTheCurrentTab() throws Exception {
        BrowserActivity browser = startBrowser();
        BrowserWebView home = browser.tabManager.getCurrentItem();
        browser.findViewById(R.id.action_layout).performClick();
        assertTrue(browser.inputView.isShowing());

        EditText input = browser.inputView.findViewById(R.id.urlInput);
        input.setText("https://example.com/page");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(browser.inputView.isShowing());
        // The new page waits beside the old one until it has content.
        BrowserWebView page = (BrowserWebView) browser.webContainer.getChildAt(0);
        assertEquals("https://example.com/page", shadowOf(page).getLastLoadedUrl());
        assertSame(home, browser.tabManager.getCurrentItem());

        finishLoad(page);
        assertEquals(0, browser.webContainer.getChildCount());
        assertEquals(1, browser.tabManager.getTabCount());
        assertEquals(2, browser.tabManager.getCurrentTab().getItems().size());
        assertSame(page, browser.tabManager.getCurrentItem());
    }

    @Test
    public void viewIntentOpensANewTabAndAPlainIntentAddsNothing() throws Exception {
        BrowserActivity browser = startBrowser();
        browser.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/shared")));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, browser.tabManager.getTabCount());
        assertEquals(1, browser.tabManager.currentIndex);
        assertEquals("https://example.com/shared", shadowOf(browser.tabManager.getCurrentItem()).getLastLoadedUrl());
        assertEquals("2", ((android.widget.TextView) browser.addressBar.findViewById(R.id.text1)).getText().toString());

        browser.onNewIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals(2, browser.tabManager.getTabCount());

        browser.onNewIntent(new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, "kittens"));
        assertEquals(3, browser.tabManager.getTabCount());
        assertTrue(shadowOf(browser.tabManager.getCurrentItem()).getLastLoadedUrl().contains("kittens"));
    }

    private static View windowCounter(BrowserActivity browser) {
        View view = browser.addressBar.findViewById(R.id.text1);
        while (!(view instanceof cn.zalnevik.browser.widget.IconTextView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    @Test
    public void tabListOpensSelectsAndClosesTabs() throws Exception {
        BrowserActivity browser = startBrowser();
        windowCounter(browser).performClick();
        assertTrue(browser.tabBar.isShowing());

        browser.tabBar.findViewById(R.id.pane_sync_books).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, browser.tabManager.getTabCount());
        assertEquals(1, browser.tabManager.currentIndex);
        assertFalse(browser.tabBar.isShowing());

        windowCounter(browser).performClick();
        android.widget.ListView list = browser.tabBar.findViewById(R.id.pane_list);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(0, browser.tabManager.currentIndex);

        windowCounter(browser).performClick();
        list.getAdapter().getView(1, null, list).findViewById(R.id.tabs_item_close).performClick();
        assertEquals(1, browser.tabManager.getTabCount());
        assertEquals("1", ((android.widget.TextView) browser.addressBar.findViewById(R.id.text1)).getText().toString());
    }

    @Test
    public void linkFromAnotherAppOpensInStartupModeAndBackLeaves() throws Exception {
        Activity activity = AppLauncher.openUrl("https://example.com/from-app");
        assertTrue(activity.getClass().getName(), activity instanceof OpenActivity);
        BrowserActivity browser = (BrowserActivity) activity;
        assertTrue(browser.isStartupPage);
        assertEquals(1, browser.tabManager.getTabCount());
        assertEquals("https://example.com/from-app", shadowOf(browser.tabManager.getCurrentItem()).getLastLoadedUrl());

        back(browser);
        assertTrue(browser.isFinishing());
    }

    @Test
    public void backKeyClosesTheInputThenAsksTwiceBeforeLeaving() throws Exception {
        BrowserActivity browser = startBrowser();
        browser.findViewById(R.id.action_layout).performClick();
        assertTrue(browser.inputView.isShowing());

        back(browser);
        assertFalse(browser.inputView.isShowing());
        assertFalse(browser.isFinishing());

        back(browser);
        assertFalse(browser.isFinishing());
        back(browser);
        assertTrue(browser.isFinishing());
    }

    @Test
    public void backKeyReturnsToThePreviousPageOfTheTabAndForwardComesBack() throws Exception {
        BrowserActivity browser = startBrowser();
        BrowserWebView home = browser.tabManager.getCurrentItem();
        browser.loadUrl("https://example.com/next");
        BrowserWebView page = (BrowserWebView) browser.webContainer.getChildAt(0);
        finishLoad(page);
        assertSame(page, browser.tabManager.getCurrentItem());

        back(browser);
        assertSame(home, browser.tabManager.getCurrentItem());
        assertFalse(browser.isFinishing());

        // Forward returns to the page that back left, still kept in the tab.
        browser.goForward();
        assertSame(page, browser.tabManager.getCurrentItem());
    }

    @Test
    public void bottomBarGivesWayToTheKeyboardAndComesBack() throws Exception {
        BrowserActivity browser = startBrowser();
        View root = browser.containerLayout;
        int height = browser.getWindowManager().getDefaultDisplay().getHeight();
        // The window shrinks by half when the keyboard opens and grows back when it closes.
        browser.screenRotationHelper.onLayoutChange(root, 0, 0, 100, height / 2, 0, 0, 100, height);
        assertEquals(View.GONE, browser.addressBar.getVisibility());
        browser.screenRotationHelper.onLayoutChange(root, 0, 0, 100, height, 0, 0, 100, height / 2);
        assertEquals(View.VISIBLE, browser.addressBar.getVisibility());
    }

    @Test
    public void showSchemeOpensASingleTabViewerWithoutBottomBar() throws Exception {
        BrowserActivity browser = startBrowser();
        browser.loadUrl("show:https://example.com/about");
        Activity next = AppLauncher.follow(browser);
        assertTrue(next.getClass().getName(), next instanceof ShowActivity);
        ShowActivity show = (ShowActivity) next;
        assertTrue(show.isSingleTab);
        assertEquals(View.GONE, show.addressBar.getVisibility());
        assertEquals("https://example.com/about", shadowOf(show.tabManager.getCurrentItem()).getLastLoadedUrl());

        back(show);
        assertTrue(show.isFinishing());
    }
}
