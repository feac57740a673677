package cn.zalnevik.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.webkit.JavascriptInterface;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.script.PageScripts;
import cn.zalnevik.script.ReaderScripts;
import cn.zalnevik.sync.FreshStores;
import cn.zalnevik.sync.UrlBuilder;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.HtmlBuilder;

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
                "--virtual-time-budget=4000", "--dump-dom", "file://" + file.getPath())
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
}
