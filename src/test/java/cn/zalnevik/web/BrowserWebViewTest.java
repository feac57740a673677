/*
 * Launches the full `BrowserActivity` and checks its tab WebViews in four tests. Settings from
 * `BrowserSettings`, `HomeSettings` and `BrowserSettings2` must be applied when a page finishes.
 * App pages are loaded as data rather than fetched: meta: site-rule pages, and picture: folder
 * galleries. A hidden `RuleWebView` serves image: links and video pages. Tabs are found by walking
 * the decor view with `views`, and the main looper is idled after each call because the activity
 * posts its work. The hidden view is read by reflection from the private `hiddenWebView` field,
 * and `onPageFinished` and `shouldInterceptRequest` are called by hand because Robolectric's
 * WebView fetches nothing.
 */
package cn.zalnevik.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static cn.zalnevik.RemoteServicesTest.views;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;

import cn.zalnevik.AppLauncher;
import cn.zalnevik.browser.activity.BrowserActivity;
import cn.zalnevik.settings.BrowserSettings;
import cn.zalnevik.settings.BrowserSettings2;
import cn.zalnevik.settings.HomeSettings;
import cn.zalnevik.sync.FreshStores;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

/** The tab WebView as the browser sets it up, and the pages it serves from the app. */
@RunWith(RobolectricTestRunner.class)
public class BrowserWebViewTest {

    private BrowserActivity browser;

    @Before
    public void setUp() throws Exception {
        // Stores are reset before the launch so settings changed in one test do not reach the next
        // activity.
        FreshStores.reset();
        browser = (BrowserActivity) AppLauncher.launch();
    }

    /**
     * Returns null rather than failing when no tab shows the URL; the retry loop in the site-rule
     * test depends on that.
     */
    private BrowserWebView open(String url) {
        browser.loadUrl(url);
        shadowOf(Looper.getMainLooper()).idle();
        return find(browser.getWindow().getDecorView(), url);
    }

    private static BrowserWebView find(View view, String url) {
        // Matches on `getShowUrl`, the address the tab displays, not on the URL it last loaded.
        return views(view, BrowserWebView.class).stream().filter(page -> url.equals(page.getShowUrl())).findFirst().orElse(null);
    }

    /** User agent, text zoom, geolocation, no-image mode and nested scrolling are applied to the tab for its URL. */
    @Test
    public void tabSetUpFromSettingsForItsUrl() {
        BrowserSettings.getInstance().setDesktop(true);
        HomeSettings.getInstance().setTextZoom(130);
        BrowserSettings2.getInstance().setGeolocation(true);
        BrowserSettings.getInstance().setNoImage(true);
        HomeSettings.getInstance().setHideTop(true);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is made a connected mobile one before the tab opens, so any setting
        // that reads the network state sees it when the page is set up.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));

        BrowserWebView page = open("https://www.example.com/setup");
        assertNotNull(page);
        // The page-finished callback is delivered by hand and the looper idled, and the assertions
        // expect every setting to be in place after that.
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://www.example.com/setup");
        shadowOf(Looper.getMainLooper()).idle();
        WebSettings settings = page.getSettings();
        // With desktop mode on, the user agent must be a Windows desktop agent string.
        assertTrue(settings.getUserAgentString().contains("Windows NT"));
        assertEquals(130, settings.getTextZoom());
        assertFalse(settings.getLoadsImagesAutomatically());
        assertTrue(((RoboWebSettings) settings).getGeolocationEnabled());
        assertEquals("https://www.example.com/setup", shadowOf(page).getLastLoadedUrl());
        // the toolbar hides on scroll: the page scrolls nested in the coordinator layout
        assertTrue(page.isNestedScrollingEnabled());

        // an app page is not an http page: its images load
        page.setWebView("meta:home");
        // The same `WebSettings` object is read again, so `setWebView` must change the tab's
        // settings in place for the page's new URL.
        assertTrue(settings.getLoadsImagesAutomatically());
    }

    /** A site-rule page and a picture: gallery are built by the app, not fetched. */
    @Test
    public void siteRulePageAndPictureGalleryServedFromTheApp() throws Exception {
        BrowserWebView page = null;
        // Site rules load on a background thread, so the page is reopened every 100 ms, up to 50
        // times (about five seconds), until it has loaded data.
        for (int i = 0; i < 50; i++) {
            page = open("meta:bookmark");
            if (page != null && shadowOf(page).getLastLoadDataWithBaseURL() != null) {
                break;
            }
            Thread.sleep(100);
        }
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(page).getLastLoadDataWithBaseURL();
        // The rule page is loaded as data with its own meta: URL as the base, so relative
        // references resolve against it.
        assertEquals("meta:bookmark", data.baseUrl);
        assertTrue(data.data.contains("meta.getBookmarkArray"));

        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "album");
        // Two empty files are enough, since the assertions only look for each file's path in the
        // generated HTML.
        dir.mkdirs();
        new File(dir, "01.jpg").createNewFile();
        new File(dir, "02.jpg").createNewFile();
        // No idle follows `loadUrl`: the picture: page must be generated and loaded synchronously.
        page.loadUrl("picture:" + dir.getAbsolutePath());
        data = shadowOf(page).getLastLoadDataWithBaseURL();
        assertEquals("picture:" + dir.getAbsolutePath(), data.baseUrl);
        // The closing quote after each name checks that the path ends there inside a quoted value;
        // the generated HTML is the failure message.
        assertTrue(data.data, data.data.contains("album/01.jpg'") && data.data.contains("album/02.jpg'"));
    }

    /** An image: link loads the page in the hidden view, whose script hands the HTML back through meta. */
    @Test
    public void hiddenViewHandsPageHtmlBackForTheImageView() throws Exception {
        browser.loadUrl("image:https://gallery.example/p.html");
        shadowOf(Looper.getMainLooper()).idle();
        // `hiddenWebView` is private to `BrowserActivity`, so reflection reads the view the image:
        // link was sent to.
        Field field = BrowserActivity.class.getDeclaredField("hiddenWebView");
        field.setAccessible(true);
        RuleWebView hidden = (RuleWebView) field.get(browser);
        assertEquals("https://gallery.example/p.html", shadowOf(hidden).getLastLoadedUrl());

        shadowOf(hidden).getWebViewClient().onPageFinished(hidden, "https://gallery.example/p.html");
        // 600 ms of looper time lets a delayed script run after the page finished; that script
        // must call `meta.transHtml` to send the HTML back.
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
        assertTrue(shadowOf(hidden).getLastEvaluatedJavascript().contains("meta.transHtml"));

        // The test plays the page's part by calling the hidden view's registered `meta` interface
        // with a title and HTML holding one image.
        TransHtmlBridge meta = (TransHtmlBridge) shadowOf(hidden).getJavascriptInterface("meta");
        meta.transHtml("https://gallery.example/p.html", "Gallery",
                "<html><body><img src='https://gallery.example/a.jpg'></body></html>");
        BrowserWebView shown = null;
        // The image page appears asynchronously, so the looper is idled every 20 ms, up to 100
        // times, until a tab shows image: followed by the page URL.
        for (int i = 0; i < 100 && shown == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            shown = find(browser.getWindow().getDecorView(), "image:https://gallery.example/p.html");
        }
        assertNotNull(shown);
        assertTrue(shadowOf(shown).getLastLoadDataWithBaseURL().data.contains("https://gallery.example/a.jpg"));
    }

    /** A video page is loaded in the hidden view (mode 5); its first media request is played. */
    @Test
    public void hiddenViewReportsFirstMediaRequest() throws Exception {
        browser.playUrl("https://video.example/watch?v=1");
        shadowOf(Looper.getMainLooper()).idle();
        Field field = BrowserActivity.class.getDeclaredField("hiddenWebView");
        field.setAccessible(true);
        RuleWebView hidden = (RuleWebView) field.get(browser);
        assertEquals("https://video.example/watch?v=1", shadowOf(hidden).getLastLoadedUrl());

        // The first request is a script and must not be played; the second, an m3u8 playlist, is
        // the first media request.
        shadowOf(hidden).getWebViewClient().shouldInterceptRequest(hidden, "https://cdn.video.example/app.js");
        shadowOf(hidden).getWebViewClient().shouldInterceptRequest(hidden, "https://cdn.video.example/v/index.m3u8");
        shadowOf(Looper.getMainLooper()).idle();
        android.content.Intent played = shadowOf(browser).getNextStartedActivity();
        assertNotNull(played);
        // The media URL may travel in the intent's data or its extras, so either is accepted; the
        // intent text is the failure message.
        assertTrue(played.toString(), String.valueOf(played.getData()).contains("index.m3u8")
                || String.valueOf(played.getExtras()).contains("index.m3u8"));
        // Once the media request is handed to the player, the hidden view is let go and the field
        // reads null.
        assertEquals(null, field.get(browser));
    }
}
