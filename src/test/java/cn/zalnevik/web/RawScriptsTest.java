package cn.zalnevik.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import cn.zalnevik.AppLauncher;
import cn.zalnevik.browser.activity.BrowserActivity;
import cn.zalnevik.browser.activity.BrowserActivityTest;
import cn.zalnevik.browser.pro.R;
import cn.zalnevik.database.SiteRuleDao;
import cn.zalnevik.reader.activity.TxtReadActivity;
import cn.zalnevik.reader.activity.TxtReadActivityTest;
import cn.zalnevik.script.PageScripts;
import cn.zalnevik.script.ReaderScripts;
import cn.zalnevik.sync.FreshStores;
import cn.zalnevik.sync.UrlBuilder;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.HtmlBuilder;
import cn.zalnevik.util.StreamUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The raw scripts, built by the app's own Java as it injects them, run in headless Chromium in a
 * page whose `meta` object has the methods of the bridge the app registers there (the same names
 * and argument counts) and records each call.
 */
@RunWith(RobolectricTestRunner.class)
public class RawScriptsTest {

    private static final String CHROMIUM = "/usr/bin/chromium";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Appended to the page's file: URL; a built-in page reads "#meta:<name>" as its address. */
    private String address = "";

    @Before
    public void setUp() throws Exception {
        FreshStores.reset();
    }

    /**
     * Writes html with a recording `meta` (bridge's methods; answers gives return values) at the top
     * of its head and startScript (run as the page loads) at the end of it. After load each step
     * runs: ["eval", code] as evaluateJavascript, ["url", code] as loadUrl of a javascript: URL,
     * ["do", code] as the user's or the test's action (metaProbe(v) records v). Returns the calls,
     * each [name, args...]; a bridge call with the wrong argument count fails as on Android.
     */
    private JSONArray run(Class<?> bridge, JSONObject answers, String html, String startScript,
                          String[]... steps) throws Exception {
        assertTrue("Chromium is needed: apt-get install -y chromium", new File(CHROMIUM).canExecute());
        JSONObject arity = new JSONObject();
        for (Method method : bridge.getMethods()) {
            if (method.isAnnotationPresent(JavascriptInterface.class)) {
                arity.put(method.getName(), method.getParameterTypes().length);
            }
        }
        JSONArray stepArray = new JSONArray();
        for (String[] step : steps) {
            stepArray.put(new JSONArray().put(step[0]).put(step[1]));
        }
        String recorder = "var metaCalls=[];function metaProbe(v){metaCalls.push(['probe',v]);}"
                + "window.onerror=function(m){metaCalls.push(['error',String(m)]);};var meta={};"
                + "(function(arity,answers){Object.keys(arity).forEach(function(n){meta[n]=function(){"
                + "if(arguments.length!=arity[n]){metaCalls.push(['error',n+' called with '+arguments.length]);"
                + "throw new Error('Method not found');}"
                + "metaCalls.push([n].concat([].slice.call(arguments)));return answers[n];};});})("
                + arity + "," + answers + ");"
                + "var metaSteps=" + stepArray + ";window.addEventListener('load',function(){var i=0;"
                + "(function next(){if(i<metaSteps.length){var s=metaSteps[i++];"
                + "try{if(s[0]=='url')location.href=s[1];else(0,eval)(s[1]);}"
                + "catch(e){metaCalls.push(['error',String(e)]);}setTimeout(next,200);}"
                + "else{var p=document.createElement('pre');p.id='metaCalls';"
                + "p.textContent=btoa(unescape(encodeURIComponent(JSON.stringify(metaCalls))));"
                + "document.documentElement.appendChild(p);}})();});";
        String start = startScript == null ? "" : "(0,eval)(" + JSONObject.quote(startScript) + ");";
        String page = html.replaceFirst("<head>", Matcher.quoteReplacement("<head>" + script(recorder)))
                .replaceFirst("</head>", Matcher.quoteReplacement(script(start) + "</head>"));
        File file = new File(tmp.getRoot(), "page.html");
        Files.write(file.toPath(), page.getBytes(StandardCharsets.UTF_8));
        Process process = new ProcessBuilder(CHROMIUM, "--headless", "--no-sandbox", "--disable-gpu",
                "--disable-quic", "--no-first-run", "--disable-background-networking",
                "--disable-component-update", "--disable-sync", "--user-data-dir=" + tmp.newFolder(),
                "--virtual-time-budget=4000", "--dump-dom", "file://" + file.getPath() + address)
                .redirectError(new File(tmp.getRoot(), "chromium.log"))
                .redirectOutput(new File(tmp.getRoot(), "dom.html")).start();
        assertTrue("Chromium did not finish", process.waitFor(60, TimeUnit.SECONDS));
        String dom = new String(Files.readAllBytes(new File(tmp.getRoot(), "dom.html").toPath()), StandardCharsets.UTF_8);
        Matcher matcher = Pattern.compile("<pre id=\"metaCalls\">([^<]*)</pre>").matcher(dom);
        if (!matcher.find()) {
            fail("no calls recorded; DOM:\n" + dom);
        }
        return new JSONArray(new String(Base64.getDecoder().decode(matcher.group(1)), StandardCharsets.UTF_8));
    }

    private static String script(String code) {
        return "<script>" + code.replace("</", "<\\/") + "</script>";
    }

    private static String href(File root) {
        return "file://" + new File(root, "page.html").getPath();
    }

    private static void assertCall(JSONArray calls, int index, String name, int argCount) throws Exception {
        JSONArray call = calls.getJSONArray(index);
        assertEquals(calls.toString(), name, call.getString(0));
        assertEquals(calls.toString(), argCount + 1, call.length());
    }

    /**
     * A web page in a tab (JsBridge): what buildEntryData injects as the page loads hides the
     * ad-rule selectors (hideurl) and hands the page with its media to page-type detection
     * (basetrans); then saving text, marking an ad and opening the catalog call back as the
     * bridge reads them.
     */
    @Test
    public void pageStartScriptsCallTheTabBridge() throws Exception {
        BrowserWebView view = new BrowserWebView(RuntimeEnvironment.getApplication());
        view.getSession().setOverrideUrl("http://novel.example/book/1.html");
        view.getSession().setOverrideTitle("Chapter 1");
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Chapter 1</title></head><body>"
                + "<div id=\"ad-top\">Sponsored</div><div id=\"main\"><h1>Chapter 1</h1>"
                + "<p>It was a quiet morning in the valley.</p><div class=\"ad banner\">Buy now</div>"
                + "<video src=\"media/clip.mp4\"></video></div></body></html>";
        JSONArray calls = run(JsBridge.class, new JSONObject().put("getAdbSelectorArray", "[\"#ad-top\"]"),
                html, UrlBuilder.getInstance().buildEntryData(view),
                new String[]{"do", "metaProbe(getComputedStyle(document.getElementById('ad-top')).display)"},
                new String[]{"eval", PageScripts.getInstance().saveTxtCode()},
                new String[]{"do", "metaAddMarkAdRule();document.querySelector('.ad').click();"},
                new String[]{"eval", ReaderScripts.getInstance().openCatalogCode()});
        String href = href(tmp.getRoot());
        assertEquals(calls.toString(), 6, calls.length());
        assertCall(calls, 0, "getAdbSelectorArray", 1);
        assertEquals(href, calls.getJSONArray(0).getString(1));
        // transType(baseUrl, url, html): the media found are appended under #metaMedia.
        assertCall(calls, 1, "transType", 3);
        assertEquals(href, calls.getJSONArray(1).getString(1));
        assertEquals(href, calls.getJSONArray(1).getString(2));
        Document page = Jsoup.parse(calls.getJSONArray(1).getString(3), href);
        assertEquals(href.replace("page.html", "media/clip.mp4"), page.select("#metaMedia a").attr("href"));
        assertEquals("none", calls.getJSONArray(2).getString(1));
        // saveTxt(title, html)
        assertCall(calls, 3, "saveTxt", 2);
        assertEquals("Chapter 1", calls.getJSONArray(3).getString(1));
        assertTrue(calls.getJSONArray(3).getString(2).contains("quiet morning"));
        // putAdbRule(rule, sourceUrl): the page's host (none on file:) ## the tapped element's path.
        assertCall(calls, 4, "putAdbRule", 2);
        assertEquals("###main>div.ad.banner", calls.getJSONArray(4).getString(1));
        assertEquals(href, calls.getJSONArray(4).getString(2));
        // openCatalog(url, bookName, title, html), as ReaderLauncher.openCatalog takes them.
        assertCall(calls, 5, "openCatalog", 4);
        assertEquals(href, calls.getJSONArray(5).getString(1));
        assertEquals("Chapter 1", calls.getJSONArray(5).getString(3));
        assertTrue(calls.getJSONArray(5).getString(4).contains("quiet morning"));
    }

    /**
     * A reader page (trans template, app-scheme title): taps in the lower and upper thirds turn the
     * page through meta.scroll(true/false) (scroll + basescroll), and the next chapter from the
     * nextpage template is appended to it.
     */
    @Test
    public void readerPageTurnsOnTapsAndTakesTheNextChapter() throws Exception {
        String title = RuntimeEnvironment.getApplication().getString(R.string.app_scheme) + "Chapter 2";
        BrowserWebView view = new BrowserWebView(RuntimeEnvironment.getApplication());
        view.getSession().setOverrideUrl("read:http://novel.example/book/2.html");
        view.getSession().setOverrideTitle(title);
        String html = HtmlBuilder.buildScriptedHtml(title, "<p>The second chapter begins.</p>");
        String tap = "document.body.dispatchEvent(new MouseEvent('click',{bubbles:true,clientY:innerHeight*%s}));";
        JSONArray calls = run(JsBridge.class, new JSONObject(), html, UrlBuilder.getInstance().buildEntryData(view),
                new String[]{"do", String.format(tap, "0.9")},
                new String[]{"do", String.format(tap, "0.1")},
                new String[]{"eval", HtmlBuilder.buildPagedHtml("Chapter 3", "<p>The 'third' \"one\".</p>", false)},
                new String[]{"do", "metaProbe(document.title+'|'+document.querySelector('#metaContent .metaPage').textContent)"});
        // hideurl runs on every page the tab loads.
        assertEquals(calls.toString(), 4, calls.length());
        assertCall(calls, 0, "getAdbSelectorArray", 1);
        assertCall(calls, 1, "scroll", 1);
        assertEquals(Boolean.TRUE, calls.getJSONArray(1).get(1));
        assertCall(calls, 2, "scroll", 1);
        assertEquals(Boolean.FALSE, calls.getJSONArray(2).get(1));
        assertEquals("Chapter 3|The 'third' \"one\".", calls.getJSONArray(3).getString(1));
    }

    /**
     * Extraction in a hidden or reader view (TransHtmlBridge): buildSummary ends with transhtml,
     * which hands (url, title, html) to the bridge, whose listener gets them in that order.
     */
    @Test
    public void summaryHandsThePageToTransHtmlBridge() throws Exception {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Chapter 7 - Valley</title></head>"
                + "<body><h1>Chapter 7</h1><div id=\"content\"><p>Rain fell on the roofs.</p></div>"
                + "<a href=\"8.html\">Next chapter</a></body></html>";
        JSONArray calls = run(TransHtmlBridge.class, new JSONObject(), html, null,
                new String[]{"eval", UrlBuilder.getInstance().buildSummary("http://novel.example/book/7.html")});
        assertEquals(calls.toString(), 1, calls.length());
        assertCall(calls, 0, "transHtml", 3);
        final String[] got = new String[3];
        TransHtmlBridge bridge = new TransHtmlBridge();
        bridge.setTransListener((url, title, content) -> {
            got[0] = url;
            got[1] = title;
            got[2] = content;
        });
        JSONArray call = calls.getJSONArray(0);
        bridge.transHtml(call.getString(1), call.getString(2), call.getString(3));
        assertEquals(href(tmp.getRoot()), got[0]);
        assertEquals("Chapter 7 - Valley", got[1]);
        Document page = Jsoup.parse(got[2], got[0]);
        assertEquals("Rain fell on the roofs.", page.select("#content").text());
    }

    /**
     * The media tool loads transmedia as a javascript: URL in the tab; meta.transMedia gets
     * (pageUrl, title, html, links) with one absolute link per video or audio under #metaMedia.
     */
    @Test
    public void mediaToolHandsTheMediaLinksToTheTab() throws Exception {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Trailer</title></head><body>"
                + "<video controls><source src=\"v/movie.mp4\" type=\"video/mp4\"></video>"
                + "<p><a href=\"audio/theme.mp3?dl=1\">Theme song</a> <a href=\"about.html\">About</a></p></body></html>";
        JSONArray calls = run(JsBridge.class, new JSONObject(), html, null,
                new String[]{"url", ReaderScripts.getInstance().transMediaCode()});
        assertEquals(calls.toString(), 1, calls.length());
        assertCall(calls, 0, "transMedia", 4);
        String href = href(tmp.getRoot());
        JSONArray call = calls.getJSONArray(0);
        assertEquals(href, call.getString(1));
        assertEquals("Trailer", call.getString(2));
        assertTrue(call.getString(3).contains("Theme song"));
        Document links = Jsoup.parse(call.getString(4));
        assertEquals(href.replace("page.html", "v/movie.mp4") + " " + href.replace("page.html", "audio/theme.mp3?dl=1"),
                links.select("#metaMedia a").eachAttr("href").stream().reduce((a, b) -> a + " " + b).orElse(""));
    }

    /**
     * A worker page (JsWorkerBridge): onworkerfinished installs metax.worker, whose importScript
     * runs the asset text meta.importScript(path) returns and whose postMessage posts a string
     * through meta.postUiMessage.
     */
    @Test
    public void workerRuntimeImportsAndPostsThroughTheWorkerBridge() throws Exception {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Worker</title></head><body>"
                + "<ul><li>One</li><li>Two</li><li>Three</li></ul></body></html>";
        JSONObject answers = new JSONObject().put("importScript",
                "metax.worker.postMessage({count:document.querySelectorAll('li').length});");
        JSONArray calls = run(JsWorkerBridge.class, answers, html, null,
                new String[]{"eval", FileUtils.readRawResource(R.raw.onworkerfinished)},
                new String[]{"do", "metax.worker.importScript('worker/count.js');metax.worker.postMessage('done');"});
        assertEquals(calls.toString(), 3, calls.length());
        assertCall(calls, 0, "importScript", 1);
        assertEquals("worker/count.js", calls.getJSONArray(0).getString(1));
        assertCall(calls, 1, "postUiMessage", 1);
        assertEquals(3, new JSONObject(calls.getJSONArray(1).getString(1)).getInt("count"));
        assertEquals("done", calls.getJSONArray(2).getString(1));
    }
    /**
     * The built-in page html.json serves for address, as the tab gets it, run with the steps after
     * tap(row, label) (a row's button), prompt (answers "Renamed") and confirm (yes) are set.
     */
    private JSONArray runPage(String address, JSONObject answers, String... steps) throws Exception {
        ResourceResponse page = null;
        for (int i = 0; i < 50 && (page = SiteRuleDao.getInstance().getSource(address)) == null; i++) {
            Thread.sleep(100);
        }
        this.address = "#" + address;
        String[][] all = new String[steps.length + 1][];
        all[0] = new String[]{"do", "prompt=function(){return 'Renamed';};confirm=function(){return true;};"
                + "tap=function(r,t){[].filter.call(document.querySelectorAll('li')[r].children,"
                + "function(b){return b.textContent==t;})[0].click();};"};
        for (int i = 0; i < steps.length; i++) {
            all[i + 1] = new String[]{"do", steps[i]};
        }
        return run(JsBridge.class, answers, StreamUtils.readTextLines(page.stream), null, all);
    }

    /** The calls, one a line as name|arg|arg, leaving out those whose name starts with skip. */
    private static String lines(JSONArray calls, String skip) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < calls.length(); i++) {
            JSONArray call = calls.getJSONArray(i);
            if (!call.getString(0).startsWith(skip)) {
                for (int j = 0; j < call.length(); j++) {
                    sb.append(j == 0 ? "" : "|").append(call.get(j));
                }
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    /** meta:download shows each download's state and size; its buttons act on it by URL and mode. */
    @Test
    public void downloadsPageShowsProgressAndActsOnEachDownload() throws Exception {
        JSONObject answers = new JSONObject().put("getDownloadArray", "["
                + "{\"url\":\"http://dl.example/a.bin\",\"name\":\"a.bin\",\"type\":\"FILE\",\"path\":\"/dl/a.bin\",\"done\":false,\"length\":100},"
                + "{\"url\":\"http://dl.example/v.m3u8\",\"name\":\"movie\",\"type\":\"HLS\",\"path\":\"/dl/movie\",\"done\":true,\"length\":3000},"
                + "{\"url\":\"http://dl.example/c.bin\",\"name\":\"c.bin\",\"type\":\"FILE\",\"path\":\"/dl/c.bin\",\"done\":false,\"length\":10}]")
                .put("getDownloadStatusArray", "[{\"url\":\"http://dl.example/a.bin\",\"curLength\":100,\"maxLength\":400,\"downloading\":true}]");
        JSONArray calls = runPage("meta:download", answers,
                "metaProbe([].map.call(document.querySelectorAll('li span'),function(s){return s.textContent;}).join(','))",
                "tap(0,'Pause');tap(1,'Merge');tap(1,'Open');tap(2,'Resume');tap(0,'Rename');tap(1,'Remove');");
        assertEquals("probe|Downloading \u00b7 100 / 400 bytes,Done \u00b7 3000 bytes,Paused \u00b7 10 bytes\n"
                + "pauseDownload|http://dl.example/a.bin|FILE\nmergeDownload|http://dl.example/v.m3u8|HLS\n"
                + "openFile|file:///dl/movie.mp4\nstartDownload|http://dl.example/c.bin|FILE\n"
                + "renameDownload|http://dl.example/a.bin|FILE|Renamed\nremoveDownload|http://dl.example/v.m3u8|HLS\n", lines(calls, "get"));
    }

    /** meta:bookmark/<folder> lists that folder's rows; renaming puts the row back, removing a folder takes its contents. */
    @Test
    public void bookmarkFolderPageRenamesAndRemovesItsRows() throws Exception {
        JSONObject answers = new JSONObject().put("getBookmarkArray", "["
                + "{\"parent\":\"/News\",\"url\":\"https://a.example/\",\"title\":\"A\",\"time\":1,\"position\":0},"
                + "{\"parent\":\"/News\",\"url\":\"meta:bookmark/News/Old\",\"title\":\"Old\",\"time\":2,\"position\":1},"
                + "{\"parent\":\"/News/Old\",\"url\":\"https://b.example/\",\"title\":\"B\",\"time\":3,\"position\":0}]");
        JSONArray calls = runPage("meta:bookmark/News", answers,
                "metaProbe([].map.call(document.querySelectorAll('li a'),function(a){return a.firstChild.textContent;}).join(','))",
                "tap(0,'Rename');tap(1,'Remove');");
        String text = lines(calls, "-");
        assertTrue(text, text.startsWith("getBookmarkArray|/News\nprobe|A,Old\n"));
        assertTrue(text, text.contains("getBookmarkArray|/News/Old\n"));
        JSONObject renamed = new JSONArray(text.split("putBookmarkArray\\|")[1].split("\n")[0]).getJSONObject(0);
        assertEquals("Renamed https://a.example/ /News 1", renamed.getString("title") + " " + renamed.getString("url")
                + " " + renamed.getString("parent") + " " + renamed.getLong("time"));
        JSONArray removed = new JSONArray(text.split("removeBookmarkArray\\|")[1].split("\n")[0]);
        assertEquals("meta:bookmark/News/Old", removed.getJSONObject(0).getString("url"));
        assertEquals(4, removed.length());
    }

    /** History, searches, documents and saved pictures: each row's buttons call the bridge with the row's keys. */
    @Test
    public void otherListPagesActOnTheirRows() throws Exception {
        String[][] pages = {
                {"meta:history", "getHistoryArray", "[{\"url\":\"https://h.example/\",\"title\":\"H\"}]", "Remove",
                        "removeHistoryArray|[\"https://h.example/\"]\n"},
                {"meta:search", "getSearchArray", "[{\"string\":\"tea\",\"time\":1}]", "Remove", "removeSearchArray|[\"tea\"]\n"},
                {"meta:document", "getDocumentArray", "[{\"url\":\"file:///b/t.txt\",\"name\":\"T\",\"type\":\"TXT\"}]",
                        "Open,Rename,Remove", "openDocument|file:///b/t.txt|\nrenameDocument|file:///b/t.txt|TXT|Renamed\n"
                        + "removeDocument|file:///b/t.txt|TXT\n"},
                {"meta:picture", "getFileInfoArray", "[{\"path\":\"/p/a.jpg\",\"name\":\"a.jpg\"}]", "Open,Rename,Remove",
                        "openFile|file:///p/a.jpg\nrenameFile|/p/a.jpg|/p/Renamed\nremoveFile|/p/a.jpg\n"}};
        for (String[] page : pages) {
            String taps = "";
            for (String label : page[3].split(",")) {
                taps += "tap(0,'" + label + "');";
            }
            assertEquals(page[0], page[4], lines(runPage(page[0], new JSONObject().put(page[1], page[2]), taps), "get"));
        }
    }

    /**
     * meta:document (menu entry 26): Rename offers a TXT book's file name with its extension (its shown
     * name has none), the bridge renames the file to the edited name, and each renamed book still opens.
     */
    @Test
    public void documentsPageRenamesTxtBooksKeepingTheirExtension() throws Exception {
        BrowserActivity browser = (BrowserActivity) AppLauncher.launch();
        JsBridge meta = BrowserActivityTest.openFromMenu(browser, 26);
        File books = tmp.newFolder("books");
        for (String name : new String[]{"River", "Lake"}) {
            Files.write(new File(books, name + ".txt").toPath(), ("第1章 " + name + "\n　　" + name + " water.\n").getBytes(StandardCharsets.UTF_8));
            meta.putDocument(new JSONObject().put("url", "file://" + books + "/" + name + ".txt").put("name", name).put("type", "TXT").toString());
        }
        JSONArray calls = runPage("meta:document", new JSONObject().put("getDocumentArray", meta.getDocumentArray()),
                "prompt=function(m,t){return 'New '+t;};tap(0,'Rename');tap(1,'Rename');");
        for (String call : lines(calls, "get").split("\n")) {
            String[] args = call.split("\\|");
            meta.renameDocument(args[1], args[2], args[3]);
        }
        for (String name : new String[]{"River", "Lake"}) {
            assertTrue(name, new File(books, "New " + name + ".txt").exists());
            meta.openDocument("file://" + books + "/New " + name + ".txt", "");
            shadowOf(Looper.getMainLooper()).idle();
            Intent open = shadowOf(browser).getNextStartedActivity();
            TxtReadActivityTest.waitForPage(Robolectric.buildActivity(TxtReadActivity.class, open).setup().get());
        }
    }

    /** meta:page shows the HTML of the page it was opened from (its referrer), fetched again. */
    @Test
    public void sourcePageShowsTheReferringPagesHtml() throws Exception {
        JSONObject answers = new JSONObject().put("getSessionStorage", "https://a.example/p.html")
                .put("requestText", "<html><body><p>Hi</p></body></html>");
        JSONArray calls = runPage("meta:page", answers,
                "metaProbe(document.getElementById('title').textContent+' '+document.getElementById('source').textContent)");
        assertEquals("getSessionStorage|0|STRING|REFERER|\nrequestText|https://a.example/p.html|[]\n"
                + "probe|https://a.example/p.html <html><body><p>Hi</p></body></html>\n", lines(calls, "-"));
    }

    /** meta:add puts the typed address (http when it has no scheme) and title on the home grid. */
    @Test
    public void addPagePutsTheAddressOnTheHomeGrid() throws Exception {
        String type = "document.getElementById('url').value='%s';document.getElementById('name').value='%s';"
                + "document.getElementById('add').click();";
        JSONArray calls = runPage("meta:add", new JSONObject(), String.format(type, "news.example/today", ""),
                String.format(type, "https://b.example/", "B"));
        assertEquals("putHome|http://news.example/today|http://news.example/today||0\nputHome|https://b.example/|B||0\n",
                lines(calls, "-"));
    }

    /** meta:setting/player shows the player's switches as stored and stores a changed one. */
    @Test
    public void playerSettingsPageStoresTheSwitchesThePlayerReads() throws Exception {
        JSONArray calls = runPage("meta:setting/player", new JSONObject().put("getSharedPreferences", "true"),
                "document.getElementById('VIDEO_PLAY_BACKGROUND').click()");
        assertEquals("getSharedPreferences|VIDEO_PLAY_BACKGROUND|BOOLEAN|false\n"
                + "getSharedPreferences|VIDEO_AUTO_FULLSCREEN|BOOLEAN|false\ngetSharedPreferences|VIDEO_CACHE_ENABLED|BOOLEAN|true\n"
                + "putSharedPreferences|VIDEO_PLAY_BACKGROUND|BOOLEAN|false\n", lines(calls, "-"));
    }
}
