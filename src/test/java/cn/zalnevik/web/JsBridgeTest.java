/*
 * Tests `JsBridge`, the object each tab registers as `meta` for its page, by calling its methods
 * directly as page script would. Each test checks both the app state a call changes and the
 * JavaScript the app evaluates back in the tab. Every test launches the full `BrowserActivity`
 * after clearing the stores and the two ad-block static fields, opens a page with `openPage` and
 * reads the bridge from the tab's shadow. Asynchronous calls are followed by loops that sleep and
 * idle the main looper until the expected callback script is the tab's last evaluated JavaScript.
 * Tests that need remote hosts start a `StandInServer` as the HTTP proxy and stop it in finally,
 * so a failed assertion does not leave it running.
 */
package cn.zalnevik.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static cn.zalnevik.RemoteServicesTest.views;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebResourceResponse;

import cn.zalnevik.AppLauncher;
import cn.zalnevik.adblock.AdBlockRules;
import cn.zalnevik.adblock.AdBlockSettings;
import cn.zalnevik.bookmark.BookmarkDb;
import cn.zalnevik.browser.activity.BrowserActivity;
import cn.zalnevik.browser.pro.R;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.home.HomeItem;
import cn.zalnevik.home.HomeManager;
import cn.zalnevik.sync.FreshStores;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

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
        // `AdBlockRules.instance` and `AdBlockSettings.prefs2` are static fields that outlive a
        // test, so each is set to null by reflection; the loop pairs each field name with its
        // class.
        for (String name : new String[]{"instance", "prefs2"}) {
            Class<?> type = name.equals("instance") ? AdBlockRules.class : AdBlockSettings.class;
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Activity activity = AppLauncher.launch();
        // The message is the actual class name, for when the launcher opened something other than
        // `BrowserActivity`.
        assertTrue(activity.getClass().getName(), activity instanceof BrowserActivity);
        browser = (BrowserActivity) activity;
    }

    /** Opens a web page in the browser and returns its tab's WebView once it is shown. */
    private BrowserWebView openPage(String url) {
        browser.loadUrl(url);
        shadowOf(Looper.getMainLooper()).idle();
        BrowserWebView page = find(browser.getWindow().getDecorView(), url);
        assertNotNull(page);
        // The page-finished callback is delivered by hand and the looper idled, so whatever the
        // browser does when a page finishes has run before the test calls the bridge.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    private static BrowserWebView find(View view, String url) {
        // Unlike `findShown`, this matches the URL the WebView last loaded, not the URL it
        // displays.
        return views(view, BrowserWebView.class).stream()
                .filter(page -> url.equals(shadowOf(page).getLastLoadedUrl())).findFirst().orElse(null);
    }

    /** JSON text as the page reads it: org.json writes "/" as "\\/". */
    private static String json(String text) {
        // Only the escaped slash is undone, which is enough for the `contains` checks on URLs
        // below.
        return text.replace("\\/", "/");
    }

    private static JsBridge meta(BrowserWebView page) {
        // The bridge is taken from the interfaces registered on the WebView under the name page
        // scripts use.
        return (JsBridge) shadowOf(page).getJavascriptInterface("meta");
    }

    @Test
    public void bookmarkPutThenGet() throws Exception {
        JsBridge meta = meta(openPage("https://www.example.com/a"));
        // The bookmark's parent is the empty string, and the same empty parent is passed to
        // `getBookmarkArray` to read it back.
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
        // `loadedLines` is non-null while the rules are loading; after a short start-up sleep, the
        // loop waits up to about four seconds for it to clear before the page is opened.
        Field loading = AdBlockRules.class.getDeclaredField("loadedLines");
        loading.setAccessible(true);
        Thread.sleep(50);
        for (int i = 0; i < 200 && loading.get(rules) != null; i++) {
            Thread.sleep(20);
        }
        BrowserWebView page = openPage("https://www.news.example/story");
        JsBridge meta = meta(page);
        int before = AdBlockSettings.getInstance().getCount();

        // The rule is added for this page's URL, then a request to the matching host goes through
        // the tab's client.
        meta.putAdbRule("||ads.example.net^", "https://www.news.example/story");
        WebResourceResponse response = shadowOf(page).getWebViewClient()
                .shouldInterceptRequest(page, "https://ads.example.net/top.js");

        assertNotNull(response);
        // A blocked request is answered with a response that has no data; a null response would
        // let the WebView fetch the resource itself.
        assertNull(response.getData());
        // The blocked request is recorded once in the tab's own log.
        assertEquals(1, page.getLog().countRead());
        assertEquals("https://ads.example.net/top.js", new JSONArray(meta.getInterceptedUrlArray(null)).getString(0));
        assertTrue(json(meta.getLogArray(null)).contains("https://ads.example.net/top.js"));
        assertTrue(meta.getAdblockRuleArray().contains("||ads.example.net^"));
        // `getInterceptRule` returns the rule that matched for the page host and the request URL.
        assertEquals("||ads.example.net^", meta.getInterceptRule("www.news.example", "https://ads.example.net/top.js"));
        // The shown count rises at once, before it is stored.
        assertEquals(before + 1, AdBlockSettings.getInstance().getCount());
        // After saving, the count must be unchanged, so the block is counted once whether or not
        // it has been stored.
        AdBlockSettings.getInstance().saveCount();
        assertEquals(before + 1, AdBlockSettings.getInstance().getCount());
    }

    /** A worker view is created, loaded and scripted from the page, and posts back to it. */
    @Test
    public void workerDrivenFromPage() throws Exception {
        BrowserWebView page = openPage("https://www.example.com/app");
        JsBridge meta = meta(page);

        // Id 7 keys the worker in the page's child views and in the callback script below.
        meta.createWorker(7);
        CustomWebView worker = page.getChildView(7);
        assertNotNull(worker);
        // The options JSON sets the worker's user agent along with the load.
        meta.loadUrlOnWorker(7, "https://worker.example/w.html", "{\"userAgent\":\"WorkerUA\"}");
        assertEquals("https://worker.example/w.html", shadowOf(worker).getLastLoadedUrl());
        assertEquals("WorkerUA", worker.getSettings().getUserAgentString());
        meta.evalOnWorker(7, "run()");
        assertEquals("run()", shadowOf(worker).getLastEvaluatedJavascript());

        JsWorkerBridge workerMeta = (JsWorkerBridge) shadowOf(worker).getJavascriptInterface("meta");
        // The worker's message is posted to the main thread, hence the idle. It reaches the page
        // as a call with the worker id and the message in NO_WRAP Base64, for example "done"
        // becoming `_onmessage(7,"ZG9uZQ==")`.
        workerMeta.postUiMessage("done");
        shadowOf(Looper.getMainLooper()).idle();
        String encoded = Base64.encodeToString("done".getBytes(), Base64.NO_WRAP);
        assertEquals("metax.webview.worker._onmessage(7,\"" + encoded + "\");",
                shadowOf(page).getLastEvaluatedJavascript());

        // After `destroyWorker`, `getChildView` returns null for the same id.
        meta.destroyWorker(7);
        assertNull(page.getChildView(7));
    }

    /** netRequest reads a file: URL and hands the body back to the page in base64. */
    @Test
    public void netRequestReadsFileUrl() throws Exception {
        BrowserWebView page = openPage("https://www.example.com/files");
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "note.txt");
        Files.write(file.toPath(), "hello file".getBytes(StandardCharsets.UTF_8));

        // Id 3 names the callback that will carry the result; no options are passed.
        meta(page).netRequest(3, "file://" + file.getAbsolutePath(), null);
        String script = null;
        // The file is read off the main thread, so the loop polls every 20 ms, up to 100 times,
        // for the callback for id 3.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            script = shadowOf(page).getLastEvaluatedJavascript();
            if (script != null && script.startsWith("metax.util.net._callback(3,")) {
                break;
            }
        }
        // The expected body uses `DEFAULT` Base64, which breaks long output into lines, with each
        // newline written as a \n escape inside the single-quoted JavaScript string; the middle
        // argument is null for this successful read.
        String body = Base64.encodeToString("hello file".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT)
                .replace("\n", "\\n");
        assertEquals("metax.util.net._callback(3,null,'" + body + "')", script);
    }

    /** Page key/value state: per-tab session storage, the shown URL and per-host values. */
    @Test
    public void keyValueStateKeptForThePage() throws Exception {
        BrowserWebView page = openPage("https://www.example.com/state");
        JsBridge meta = meta(page);

        // The value is put and read back with the same index 0 and type STRING.
        meta.putSessionStorage(0, "STRING", "step", "2");
        assertEquals("2", meta.getSessionStorage(0, "STRING", "step", null));
        // The cookie is stored from a full page URL and read back by host name alone.
        meta.putCookie("token", "abc", "https://www.example.com/state");
        assertEquals("abc", meta.getCookie("www.example.com", "token"));
        // `setShowUrl` changes the URL the tab reports from `getShowUrl`, the one `findShown`
        // matches.
        meta.setShowUrl("https://shown.example/");
        assertEquals("https://shown.example/", page.getShowUrl());
    }

    /** Files, web apps, books and downloads: each stored through meta and read back by the page. */
    @Test
    public void filesWebAppsBooksAndDownloadsThroughMeta() throws Exception {
        JsBridge meta = meta(openPage("https://www.example.com/stores"));

        // The first write creates the file and the second, with append true, adds to it, so the
        // renamed file holds "first second"; `trim` tolerates surrounding whitespace.
        meta.putText("notes/a.txt", "first", false);
        meta.putText("notes/a.txt", " second", true);
        assertTrue(meta.renameFile("notes/a.txt", "notes/b.txt"));
        assertEquals("first second", meta.getText("notes/b.txt").trim());
        assertTrue(meta.getFileInfoArray("notes").contains("b.txt"));
        meta.removeFile("notes/b.txt");
        // `getAbsolutePath` maps the relative name to the real file, which must be gone after
        // `removeFile`.
        assertFalse(new File(meta.getAbsolutePath("notes/b.txt")).exists());
        String bin = meta.getAppFilePath("data.bin");
        // `putFile` takes Base64 content: bytes 1, 2, 3 encode to AQID, and `getFile` must return
        // that same text.
        assertTrue(meta.putFile(bin, Base64.encodeToString(new byte[]{1, 2, 3}, Base64.NO_WRAP), false));
        assertEquals("AQID", meta.getFile(bin));

        // The manifest is accepted as JSON text and listed back with its name.
        assertTrue(meta.putWebAppManifest("{\"id\":77,\"name\":\"Tool\",\"host\":\"tool.example\"}"));
        assertTrue(meta.getWebAppManifestArray().contains("Tool"));

        meta.putDocument("{\"url\":\"file:///sdcard/Books/b.txt\",\"type\":\"txt\",\"name\":\"Book B\"}");
        assertTrue(meta.getDocumentArray().contains("Book B"));

        // Download records are addressed by URL together with the type FILE, used alike to pause
        // and to remove.
        meta.putDownload("http://dl.example/f.bin", "FILE", "f.bin", "UA");
        meta.pauseDownload("http://dl.example/f.bin", "FILE");
        assertTrue(json(meta.getDownloadArray()).contains("http://dl.example/f.bin"));
        meta.removeDownload("http://dl.example/f.bin", "FILE");
        assertFalse(json(meta.getDownloadArray()).contains("http://dl.example/f.bin"));
    }

    /** Browser control and reader conversion: the page opens a tab and hands its HTML over (speech: SpeechServiceTest). */
    @Test
    public void pageControlsBrowserAndReaderConversion() throws Exception {
        BrowserWebView page = openPage("https://www.example.com/gallery");
        JsBridge meta = meta(page);

        // The new tab is found by its last loaded URL after the looper is idled.
        meta.openWindow("https://www.example.com/opened");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(browser.getWindow().getDecorView(), "https://www.example.com/opened"));

        browser.loadUrl("https://www.example.com/gallery");
        shadowOf(Looper.getMainLooper()).idle();
        // `extractImages` runs on the freshly reloaded gallery tab before the page hands its HTML
        // over through `transHtml`.
        browser.extractImages();
        meta.transHtml("https://www.example.com/gallery", "Gallery",
                "<html><body><img src='https://www.example.com/p1.jpg'></body></html>");
        BrowserWebView shown = null;
        // The image page appears asynchronously under the image: URL; its content is loaded as
        // data, so it is found by displayed URL with `findShown`.
        for (int i = 0; i < 100 && shown == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            shown = findShown(browser.getWindow().getDecorView(), "image:https://www.example.com/gallery");
        }
        assertNotNull(shown);
        assertTrue(shadowOf(shown).getLastLoadDataWithBaseURL().data.contains("https://www.example.com/p1.jpg"));
    }

    /** The stand-in for the remote hosts (rule lists, icons), reached as the HTTP proxy. */
    private static StandInServer startStandIn() throws Exception {
        // The server's default data is copied into a fresh temp directory so each server works on
        // its own copy. Only files are copied; `createDirectories` builds each parent as needed.
        Path data = Files.createTempDirectory("standin-data");
        try (Stream<Path> files = Files.walk(StandInServer.defaultData())) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // The relative path is turned into a string before `resolve`, so it is rebuilt
                // under the new directory whatever file system the source path belongs to.
                Path to = data.resolve(StandInServer.defaultData().relativize(p).toString());
                if (!Files.isDirectory(p)) {
                    Files.createDirectories(to.getParent());
                    Files.copy(p, to);
                }
            }
        }
        // A second temp directory is given to the server as its store, apart from the data it
        // serves.
        StandInServer server = new StandInServer(0, data, Files.createTempDirectory("standin-store"));
        server.start();
        server.useAsProxy();
        return server;
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times, 20 ms apart with an idle each time (about four seconds), then
        // asserts once more, so a timeout fails the test.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The page's favourite button: a bookmark saved in the background, a home shortcut with its icon fetched. */
    @Test
    public void favoriteSavedAsBookmarkAndHomeShortcutWithIcon() throws Exception {
        StandInServer server = startStandIn();
        try {
            String url = "https://www.example.com/fav";
            JsBridge meta = meta(openPage(url));
            // `putFavorite` shows a confirm dialog; only after `shortcut_confirm` is clicked is
            // the bookmark saved, in the background, hence the wait.
            meta.putFavorite("BOOKMARK", url, "Fav page");
            shadowOf(Looper.getMainLooper()).idle();
            ShadowDialog.getLatestDialog().findViewById(R.id.shortcut_confirm).performClick();
            waitFor(() -> BookmarkDb.getInstance().hasBookmark(url));
            assertEquals("Fav page", BookmarkDb.getInstance().getByUrl(url).title);

            meta.putFavorite("HOME", url, "Fav home");
            shadowOf(Looper.getMainLooper()).idle();
            ShadowDialog.getLatestDialog().findViewById(R.id.shortcut_confirm).performClick();
            waitFor(() -> HomeManager.getInstance().findByUrl(url) != null);
            HomeItem home = HomeManager.getInstance().findByUrl(url);
            assertEquals("Fav home", home.title);
            // The icon URL is built from the page host under icons.example. The icon file lives at
            // `iconPathPattern` filled with the `hashCode` of that URL.
            assertEquals("http://icons.example/m/icon/www.example.com.png", home.icon);
            assertTrue(new File(String.format(StoragePaths.iconPathPattern, home.icon.hashCode())).exists());
        } finally {
            server.stop();
        }
    }

    /** The page's XMLHttpRequest: response info first, then the body, both in base64 to the page. */
    @Test
    public void xhrCallsBackWithResponseInfoThenBody() throws Exception {
        StandInServer server = startStandIn();
        try {
            BrowserWebView page = openPage("https://www.example.com/xhr");
            java.util.List<String> scripts = new java.util.ArrayList<>();
            meta(page).sendXMLHttpRequest(5, "http://browser.example/browser/adblock/rule/pureblockrule.txt",
                    "{\"requestHeaders\":[{\"key\":\"X-Test\",\"value\":\"1\"}]}");
            // one main-thread task at a time, so that each callback is seen before the next replaces it
            for (int i = 0; i < 200 && (scripts.isEmpty() || !scripts.get(scripts.size() - 1).startsWith("metax.util.net._onload(5,")); i++) {
                Thread.sleep(20);
                // Tasks run one at a time so each new metax.util.net script is recorded before a
                // later task replaces it; a full idle would leave only the last.
                while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                    shadowOf(Looper.getMainLooper()).runOneTask();
                    String last = shadowOf(page).getLastEvaluatedJavascript();
                    // Scripts already recorded are skipped, because the last evaluated script
                    // stays the same across tasks that evaluate nothing.
                    if (last != null && last.startsWith("metax.util.net._") && !scripts.contains(last)) {
                        scripts.add(last);
                    }
                }
            }
            // Exactly two callbacks: `_onloadstart` with the response info, then `_onload` with
            // the body.
            assertEquals(2, scripts.size());
            String start = scripts.get(0);
            assertTrue(start, start.startsWith("metax.util.net._onloadstart(5,'"));
            // The Base64 argument sits between the first pair of single quotes, so splitting on
            // the quote gives it at index 1; decoded, it is JSON that must hold response code 200.
            String info = new String(Base64.decode(start.split("'")[1], Base64.NO_WRAP), StandardCharsets.UTF_8);
            assertTrue(info, info.contains("\"responseCode\":200"));
            String body = scripts.get(1).split("'")[1];
            byte[] expected = Files.readAllBytes(StandInServer.defaultData()
                    .resolve("browser.example/browser/adblock/rule/pureblockrule.txt"));
            // The body must equal the served file's bytes in NO_WRAP Base64.
            assertEquals(Base64.encodeToString(expected, Base64.NO_WRAP), body);

            // a missing file: the page gets no body, as null
            meta(page).sendXMLHttpRequest(6, "http://browser.example/browser/adblock/rule/missing.txt", "{}");
            // `String.valueOf` turns a null last script into "null", so `startsWith` cannot throw
            // while the loop waits.
            for (int i = 0; i < 200 && !String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith("metax.util.net._onload(6,"); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The whole callback is compared, including the trailing semicolon, for id 6.
            assertEquals("metax.util.net._onload(6,null);", shadowOf(page).getLastEvaluatedJavascript());
        } finally {
            server.stop();
        }
    }

    /** A rule source the page adds is downloaded from its host, parsed, and reported back to the page. */
    @Test
    public void ruleSourceDownloadedAndParsed() throws Exception {
        StandInServer server = startStandIn();
        try {
            AdBlockSettings.getInstance().setEnabled(true);
            BrowserWebView page = openPage("https://www.news.example/list");
            JsBridge meta = meta(page);
            String src = "http://browser.example/browser/adblock/rule/metalistchina.txt";
            // A one-entry source list is stored as JSON and read back with the source URL in it.
            meta.putAdBlockRuleSrcArray("[{\"url\":\"" + src + "\",\"name\":\"China\",\"time\":1,\"enabled\":true}]");
            assertTrue(json(meta.getAdBlockRuleSrcArray()).contains(src));

            meta.loadAdBlockRuleSrcArray(src);
            // Completion reaches the page through a callback keyed by the source URL's
            // `String.hashCode`, the same number that names the downloaded file under `adbDir`.
            String done = "metax.browser.adblock.src._onload(" + src.hashCode() + ");";
            for (int i = 0; i < 200 && !done.equals(shadowOf(page).getLastEvaluatedJavascript()); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(done, shadowOf(page).getLastEvaluatedJavascript());
            // After parsing, a host listed in the downloaded source is blocked for the page's
            // host.
            assertTrue(AdBlockRules.getInstance().shouldBlock("www.news.example", "http://pos.baidu.com/s.js"));
            assertTrue(new File(StoragePaths.adbDir + "/" + src.hashCode()).exists());
        } finally {
            server.stop();
        }
    }

    private static BrowserWebView findShown(View view, String url) {
        // Matches `getShowUrl`, the displayed URL, for tabs whose content was loaded as data under
        // an image: URL.
        return views(view, BrowserWebView.class).stream().filter(page -> url.equals(page.getShowUrl())).findFirst().orElse(null);
    }
}
