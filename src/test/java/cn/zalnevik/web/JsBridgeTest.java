package cn.zalnevik.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;

import cn.zalnevik.AppLauncher;
import cn.zalnevik.adblock.AdBlockRules;
import cn.zalnevik.adblock.AdBlockSettings;
import cn.zalnevik.browser.activity.BrowserActivity;
import cn.zalnevik.sync.FreshStores;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The page side of each call is the test calling the `meta` object that the browser registered on
 * its tab.
 */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {

    private BrowserActivity browser;

    @Before
    public void setUp() throws Exception {
        FreshStores.reset();
        for (String name : new String[]{"instance", "prefs2"}) {
            Class<?> type = name.equals("instance") ? AdBlockRules.class : AdBlockSettings.class;
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Activity activity = AppLauncher.launch();
        assertTrue(activity.getClass().getName(), activity instanceof BrowserActivity);
        browser = (BrowserActivity) activity;
    }

    /** Opens a web page in the browser and returns its tab's WebView once it is shown. */
    private BrowserWebView openPage(String url) {
        browser.loadUrl(url);
        shadowOf(Looper.getMainLooper()).idle();
        BrowserWebView page = find(browser.getWindow().getDecorView(), url);
        assertNotNull(page);
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    private static BrowserWebView find(View view, String url) {
        if (view instanceof BrowserWebView && url.equals(shadowOf((BrowserWebView) view).getLastLoadedUrl())) {
            return (BrowserWebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                BrowserWebView found = find(((ViewGroup) view).getChildAt(i), url);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static JsBridge meta(BrowserWebView page) {
        return (JsBridge) shadowOf(page).getJavascriptInterface("meta");
    }

    @Test
    public void bookmarkPutThenGet() throws Exception {
        JsBridge meta = meta(openPage("https://www.example.com/a"));
        meta.putBookmarkArray("[{\"parent\":\"\",\"url\":\"https://book.example/1\",\"title\":\"One\","
                + "\"time\":5,\"position\":0}]");

        JSONArray stored = new JSONArray(meta.getBookmarkArray(""));
        assertEquals(1, stored.length());
        assertEquals("https://book.example/1", stored.getJSONObject(0).getString("url"));
        assertEquals("One", stored.getJSONObject(0).getString("title"));
    }

    /** A rule the page marks blocks the next request of the tab, which the tab logs and counts. */
    @Test
    public void markedAdRuleBlocksAndCountsTabRequest() throws Exception {
        AdBlockSettings.getInstance().setEnabled(true);
        AdBlockRules rules = AdBlockRules.getInstance();
        Field loading = AdBlockRules.class.getDeclaredField("loadingUrls");
        loading.setAccessible(true);
        Thread.sleep(50);
        for (int i = 0; i < 200 && loading.get(rules) != null; i++) {
            Thread.sleep(20);
        }
        BrowserWebView page = openPage("https://www.news.example/story");
        JsBridge meta = meta(page);
        int before = AdBlockSettings.getInstance().getCount();

        meta.putAdbRule("||ads.example.net^", "https://www.news.example/story");
        WebResourceResponse response = shadowOf(page).getWebViewClient()
                .shouldInterceptRequest(page, "https://ads.example.net/top.js");

        assertNotNull(response);
        assertNull(response.getData());
        assertEquals(1, page.getLog().countRead());
        assertEquals("https://ads.example.net/top.js", new JSONArray(meta.getInterceptedUrlArray(null)).getString(0));
        assertTrue(meta.getAdblockRuleArray().contains("||ads.example.net^"));
        assertEquals("||ads.example.net^", meta.getInterceptRule("www.news.example", "https://ads.example.net/top.js"));
        AdBlockSettings.getInstance().saveCount();
        assertEquals(before + 1, AdBlockSettings.getInstance().getCount());
    }

    /** A worker view is created, loaded and scripted from the page, and posts back to it. */
    @Test
    public void workerDrivenFromPage() throws Exception {
        BrowserWebView page = openPage("https://www.example.com/app");
        JsBridge meta = meta(page);

        meta.createWorker(7);
        CustomWebView worker = page.getChildView(7);
        assertNotNull(worker);
        meta.loadUrlOnWorker(7, "https://worker.example/w.html", "{\"userAgent\":\"WorkerUA\"}");
        assertEquals("https://worker.example/w.html", shadowOf(worker).getLastLoadedUrl());
        assertEquals("WorkerUA", worker.getSettings().getUserAgentString());
        meta.evalOnWorker(7, "run()");
        assertEquals("run()", shadowOf(worker).getLastEvaluatedJavascript());

        JsWorkerBridge workerMeta = (JsWorkerBridge) shadowOf(worker).getJavascriptInterface("meta");
        workerMeta.postUiMessage("done");
        shadowOf(Looper.getMainLooper()).idle();
        String encoded = Base64.encodeToString("done".getBytes(), Base64.NO_WRAP);
        assertEquals("metax.webview.worker._onmessage(7,\"" + encoded + "\");",
                shadowOf(page).getLastEvaluatedJavascript());

        meta.destroyWorker(7);
        assertNull(page.getChildView(7));
    }

    /** netRequest reads a file: URL and hands the body back to the page in base64. */
    @Test
    public void netRequestReadsFileUrl() throws Exception {
        BrowserWebView page = openPage("https://www.example.com/files");
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "note.txt");
        Files.write(file.toPath(), "hello file".getBytes(StandardCharsets.UTF_8));

        meta(page).netRequest(3, "file://" + file.getAbsolutePath(), null);
        String script = null;
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            script = shadowOf(page).getLastEvaluatedJavascript();
            if (script != null && script.startsWith("metax.util.net._callback(3,")) {
                break;
            }
        }
        String body = Base64.encodeToString("hello file".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT)
                .replace("\n", "\\n");
        assertEquals("metax.util.net._callback(3,'null','" + body + "')", script);
    }

    /** Page key/value state: per-tab session storage, the shown URL and per-host values. */
    @Test
    public void keyValueStateKeptForThePage() throws Exception {
        BrowserWebView page = openPage("https://www.example.com/state");
        JsBridge meta = meta(page);

        meta.putSessionStorage(0, "STRING", "step", "2");
        assertEquals("2", meta.getSessionStorage(0, "STRING", "step", null));
        meta.putCookie("token", "abc", "https://www.example.com/state");
        assertEquals("abc", meta.getCookie("www.example.com", "token"));
        meta.setShowUrl("https://shown.example/");
        assertEquals("https://shown.example/", page.getShowUrl());
    }
}
