package cn.zalnevik.reader.activity;

import cn.zalnevik.sync.FreshStores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.database.BookDao;
import cn.zalnevik.database.CatalogDao;
import cn.zalnevik.model2.Book;
import cn.zalnevik.sync.ReaderLauncher;
import cn.zalnevik.web.TransHtmlBridge;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * A web novel served from 127.0.0.1: its catalog is parsed in CatalogActivity, a chapter is cached
 * and read in WebReadActivity. The test plays the WebView's page script: it fetches the page the
 * WebView was asked to load and hands the HTML to the page's "meta" bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class WebBookTest {
    @Before
    public void freshStores() throws Exception {
        FreshStores.reset();
    }

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/book/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body;
            if (path.endsWith("index.html")) {
                StringBuilder links = new StringBuilder();
                for (int i = 1; i <= 15; i++) {
                    links.append("<div class='item'><a href='/book/").append(1000 + i).append(".html'>第")
                            .append(i).append("章 远方</a></div>\n");
                }
                body = "<html><head><title>远方 最新章节目录</title></head><body>"
                        + "<div class='nav'><a href='/'>首页</a><a href='/top'>排行</a></div>"
                        + "<div id='list'>" + links + "</div></body></html>";
            } else {
                String n = path.replaceAll("\\D", "");
                StringBuilder text = new StringBuilder();
                for (int i = 0; i < 30; i++) {
                    text.append("　　这是章节").append(n).append("的第").append(i).append("段正文，叙述路上的风景。<br>\n");
                }
                body = "<html><head><title>第" + (Integer.parseInt(n) - 1000) + "章 远方</title></head><body>"
                        + "<div id='content'>" + text + "</div></body></html>";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/book/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    /** What the injected page script does once the page has loaded: meta.transHtml(url, title, html). */
    private static void runPageScript(WebView webView) throws Exception {
        String url = shadowOf(webView).getLastLoadedUrl();
        String html = fetch(url);
        String title = html.replaceAll("(?s).*<title>(.*)</title>.*", "$1");
        TransHtmlBridge bridge = (TransHtmlBridge) shadowOf(webView).getJavascriptInterface("meta");
        bridge.transHtml(url, title, html);
    }

    private static WebView webView(Activity activity, String field) throws Exception {
        Field f = activity.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return (WebView) f.get(activity);
    }

    private static void settle(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void catalogIsParsedAndTappedChapterIsCachedAndRead() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        String url = base + "index.html";
        ReaderLauncher.getInstance().openCatalog(host, url, "远方", "佚名", "", null);
        Intent open = shadowOf(host).getNextStartedActivity();
        CatalogActivity catalog = Robolectric.buildActivity(CatalogActivity.class, open).setup().get();
        int bookId = url.hashCode();

        runPageScript(webView(catalog, "contentWebView"));
        ListView list = catalog.findViewById(cn.zalnevik.reader.R.id.chapter_list);
        settle(() -> CatalogDao.getInstance().getByBook(bookId).size() > 0);

        List<Book> stored = CatalogDao.getInstance().getByBook(bookId);
        assertEquals(15, stored.size());
        assertEquals("第1章 远方", stored.get(0).getTitle());
        assertEquals(base + "1001.html", stored.get(0).getKey());
        assertTrue(list.getAdapter().getCount() >= 15);

        // tapping the first chapter loads it in the page view; the cached chapter opens the reader
        list.performItemClick(null, 0, 0);
        runPageScript(webView(catalog, "metaWebView"));
        settle(() -> shadowOf(catalog).peekNextStartedActivity() != null);
        Intent read = shadowOf(catalog).getNextStartedActivity();
        assertNotNull(read);
        assertEquals(WebReadActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(bookId, read.getIntExtra("id", 0));
        File cache = new File(StoragePaths.bookDir + "/" + bookId + "/" + (base + "1001.html").hashCode());
        String cached = new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8);
        assertTrue(cached.contains("这是章节1001的第29段正文"));
        assertEquals("远方", BookDao.getInstance().getById(bookId).getCover());

        WebReadActivity reader = Robolectric.buildActivity(WebReadActivity.class, read).setup().get();
        settle(() -> reader.pageView != null && reader.pageView.isLoaded());
        assertTrue(reader.pageView.isLoaded());
        assertEquals(0, reader.pageView.getReadPos()[0]);
        assertEquals("第1章 远方", reader.pageView.getHeadLine());
    }

    @Test
    public void shelfRowCachesEveryChapterOfTheBook() throws Exception {
        String url = base + "index.html";
        int bookId = url.hashCode();
        cn.zalnevik.model.BookInfo book = new cn.zalnevik.model.BookInfo();
        book.setSourceId(bookId);
        book.setAuthor(url);
        book.setCover("远方");
        book.setChapterCount(3);
        BookDao.getInstance().save(book);
        java.util.List<Book> chapters = new java.util.ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            Book chapter = new Book();
            chapter.setKey(base + (1000 + i) + ".html");
            chapter.setTitle("第" + i + "章 远方");
            chapter.setProgress(i - 1);
            chapters.add(chapter);
        }
        CatalogDao.getInstance().replaceAll(bookId, chapters);
        cn.zalnevik.model.DownloadRecord task = new cn.zalnevik.model.DownloadRecord();
        task.setPriority(bookId);
        task.setFileName(url);
        task.setFilePath("远方");
        task.setRetryCount(3);
        task.setUrl(StoragePaths.bookDir);
        task.setPaused(true);
        cn.zalnevik.database.TaskStore.getInstance().save(task);

        LiteActivity lite = Robolectric.buildActivity(LiteActivity.class).setup().get();
        android.widget.LinearLayout shelf = lite.findViewById(cn.zalnevik.reader.R.id.lite_book_list);
        cn.zalnevik.reader.view.lite.CacheDownloadView row = shelf.findViewWithTag(bookId);
        row.startDownload();
        WebView webView = (WebView) field(row, "webView");
        for (int i = 0; i < 3; i++) {
            runPageScript(webView);
            settle(() -> false);
        }

        for (Book chapter : chapters) {
            assertTrue(new File(StoragePaths.bookDir + "/" + bookId + "/" + chapter.getKey().hashCode()).length() > 0);
        }
        assertTrue(cn.zalnevik.database.TaskStore.getInstance().findById(bookId).isPaused());
        assertEquals(false, field(row, "downloading"));
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
