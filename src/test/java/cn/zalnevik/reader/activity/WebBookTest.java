/*
 * Exercises the web-book flow against an in-process HttpServer on a free localhost port, which is
 * created before each test and stopped after it. The /book/ context serves a one-page catalog of
 * 15 chapters and chapter pages of 30 paragraphs. The /novel/ context serves its catalog ten
 * chapters per page, with next-page and full-catalog links on the first page and a 60-chapter full
 * list. Tests reach the activities' private WebViews by reflection, play their page script with
 * runPageScript, and poll with settle while background work posts to the main looper. Book ids are
 * hashes of catalog URLs and cached chapter files are named by hashes of chapter URLs; storeBook,
 * cached and offsetIn rebuild these to check the stores and files.
 */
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
import org.robolectric.shadows.ShadowDialog;

import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.database.BookDao;
import cn.zalnevik.database.CatalogDao;
import cn.zalnevik.model2.Book;
import cn.zalnevik.sync.ReaderLauncher;
import cn.zalnevik.view.dialog.DialogDriver;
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
        // Ids are hashes of the same local URLs in every test, so the stores are reset through
        // FreshStores first.
        FreshStores.reset();
    }

    /**
     * A new server for each test, started in startServer and stopped in stopServer.
     */
    private HttpServer server;
    /**
     * The /book/ root on the server's port; the /novel/ URLs are made by replacing that segment.
     */
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port and backlog 0 takes its default; the actual port
        // is read back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/book/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body;
            // A catalog page: 15 chapter links, 1001.html to 1015.html, plus two navigation links
            // that are not chapters; the tests expect exactly 15 stored chapters.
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
                // Any other path is a chapter page. Its digits give the page number, so
                // /book/1003.html gives "1003" and the title chapter 3. The body holds paragraphs
                // 0 to 29, each naming that page number, which the cache checks search for.
                String n = path.replaceAll("\\D", "");
                StringBuilder text = new StringBuilder();
                for (int i = 0; i < 30; i++) {
                    text.append("　　这是章节").append(n).append("的第").append(i).append("段正文，叙述路上的风景。<br>\n");
                }
                body = "<html><head><title>第" + (Integer.parseInt(n) - 1000) + "章 远方</title></head><body>"
                        + "<div id='content'>" + text + "</div></body></html>";
            }
            // The content length is the UTF-8 byte count, not the character count, because each
            // Chinese character takes three bytes.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.createContext("/novel/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The chapter range follows the path: index.html gives 1 to 10, index_2.html gives 11
            // to 20 and all.html gives 1 to 60. Any other path, chapter pages included, also gives
            // 1 to 10.
            int from = path.endsWith("index_2.html") ? 11 : 1;
            int to = path.endsWith("all.html") ? 60 : from + 9;
            StringBuilder body = new StringBuilder("<html><head><title>山河 目录</title></head><body><ul>");
            for (int i = from; i <= to; i++) {
                body.append("<li><a href='/novel/").append(3000 + i).append(".html'>第").append(i).append("章 山河</a></li>");
            }
            body.append("</ul>");
            // Only the first catalog page carries the next-page link and the full-catalog link.
            if (path.endsWith("index.html")) {
                body.append("<a href='/novel/index_2.html'>下一页</a><a href='/novel/all.html'>查看完整目录</a>");
            }
            byte[] bytes = body.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The ephemeral port is known only once the server is bound.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/book/";
    }

    @After
    public void stopServer() {
        // Stops at once with no grace delay, releasing the port.
        server.stop(0);
    }

    /**
     * Reads the whole response and decodes it as UTF-8, the charset the handlers declare.
     */
    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    /** What the injected page script does once the page has loaded: meta.transHtml(url, title, html). */
    private static void runPageScript(WebView webView) throws Exception {
        // The URL is whatever the activity last asked this WebView to load; nothing is rendered,
        // so the test fetches the page itself.
        String url = shadowOf(webView).getLastLoadedUrl();
        String html = fetch(url);
        // (?s) lets .* cross line breaks, so the whole document is replaced by the title text;
        // with no title element the string comes back unchanged.
        String title = html.replaceAll("(?s).*<title>(.*)</title>.*", "$1");
        // The bridge is the object the activity registered under the name "meta"; its transHtml
        // runs on the test thread.
        TransHtmlBridge bridge = (TransHtmlBridge) shadowOf(webView).getJavascriptInterface("meta");
        bridge.transHtml(url, title, html);
    }

    private static WebView webView(Activity activity, String field) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the WebView field must be
        // declared there and not in a superclass.
        Field f = activity.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return (WebView) f.get(activity);
    }

    /**
     * At most 100 rounds of a 20 ms sleep plus a main-looper idle, about 2 s; it returns quietly
     * on timeout and leaves the check to the caller. With () -> false it always runs all 100
     * rounds, a fixed wait for background writes.
     */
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
        // The launcher starts CatalogActivity from a plain host activity; the started intent is
        // replayed to build it.
        ReaderLauncher.getInstance().openCatalog(host, url, "远方", "佚名", "", null);
        Intent open = shadowOf(host).getNextStartedActivity();
        CatalogActivity catalog = Robolectric.buildActivity(CatalogActivity.class, open).setup().get();
        // The book id is the hash of the catalog URL.
        int bookId = url.hashCode();

        // Serving the catalog page to the content WebView makes the activity parse and store the
        // chapter list, which arrives asynchronously.
        runPageScript(webView(catalog, "contentWebView"));
        ListView list = catalog.findViewById(cn.zalnevik.reader.R.id.chapter_list);
        settle(() -> CatalogDao.getInstance().getByBook(bookId).size() > 0);

        List<Book> stored = CatalogDao.getInstance().getByBook(bookId);
        assertEquals(15, stored.size());
        assertEquals("第1章 远方", stored.get(0).getTitle());
        assertEquals(base + "1001.html", stored.get(0).getKey());
        // At least 15 rows, since the list may hold rows besides the chapters.
        assertTrue(list.getAdapter().getCount() >= 15);

        // tapping the first chapter loads it in the page view; the cached chapter opens the reader
        list.performItemClick(null, 0, 0);
        // The tapped chapter is loaded into the meta WebView; serving it caches the chapter, after
        // which the reader is started.
        runPageScript(webView(catalog, "metaWebView"));
        settle(() -> shadowOf(catalog).peekNextStartedActivity() != null);
        Intent read = shadowOf(catalog).getNextStartedActivity();
        assertNotNull(read);
        assertEquals(WebReadActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(bookId, read.getIntExtra("id", 0));
        // Cache files sit at bookDir/<book id>/<hash of chapter URL>; paragraph 29 is the last
        // one, so the whole chapter text was written.
        File cache = new File(StoragePaths.bookDir + "/" + bookId + "/" + (base + "1001.html").hashCode());
        String cached = new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8);
        assertTrue(cached.contains("这是章节1001的第29段正文"));
        // The book record takes its name from the openCatalog argument.
        assertEquals("远方", BookDao.getInstance().getById(bookId).getName());

        WebReadActivity reader = Robolectric.buildActivity(WebReadActivity.class, read).setup().get();
        // The reader opens at chapter index 0 from the cached file, with no further page served.
        settle(() -> reader.pageView != null && reader.pageView.isLoaded());
        assertTrue(reader.pageView.isLoaded());
        assertEquals(0, reader.pageView.getReadPos()[0]);
        assertEquals("第1章 远方", reader.pageView.getHeadLine());

        // chapter 2 is preloaded and turned to; saved on exit, the book opens from its shelf row there
        runPageScript(webView(reader, "loaderWebView"));
        // The loader was served chapter 2 just above, so the next-chapter click turns to a chapter
        // that is already fetched.
        reader.findViewById(cn.zalnevik.reader.R.id.reader_menu_next_chapter).performClick();
        // Back on a book not yet on the shelf raises the exit dialog; OK saves the book, as
        // savingOnExitPutsTheBookOnTheShelf checks in detail.
        reader.findViewById(cn.zalnevik.reader.R.id.back).performClick();
        DialogDriver.tapOk(DialogDriver.latest());
        // Shelf rows are tagged with the book id; clicking this book's row starts WebReadActivity
        // at the saved chapter.
        LiteActivity lite = Robolectric.buildActivity(LiteActivity.class).setup().get();
        ((android.widget.LinearLayout) lite.findViewById(cn.zalnevik.reader.R.id.lite_book_list)).findViewWithTag(bookId).performClick();
        WebReadActivity again = Robolectric.buildActivity(WebReadActivity.class, shadowOf(lite).getNextStartedActivity()).setup().get();
        settle(() -> again.pageView != null && again.pageView.isLoaded());
        assertEquals("第2章 远方", again.pageView.getHeadLine());
    }

    @Test
    public void shelfRowCachesEveryChapterOfTheBook() throws Exception {
        String url = base + "index.html";
        // Only three chapters, so three served pages complete the download.
        int bookId = storeBook(3);
        // A paused shelf task for the web book: id from the catalog URL hash, that URL as file
        // name, the name as path, 3 where a TXT task has 4, and the book folder as url.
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
        // startDownload loads chapter pages into the row's private WebView, which is served three
        // times below.
        row.startDownload();
        WebView webView = (WebView) field(row, "webView");
        for (int i = 0; i < 3; i++) {
            runPageScript(webView);
            // A fixed wait of about 2 s, so each chapter's write and the next load happen before
            // the next round.
            settle(() -> false);
        }

        for (int i = 1; i <= 3; i++) {
            assertTrue(cached(bookId, i).length() > 0);
        }
        // Once every chapter is cached, the task is paused again and the row's downloading flag is
        // false.
        assertTrue(cn.zalnevik.database.TaskStore.getInstance().findById(bookId).isPaused());
        assertEquals(false, field(row, "downloading"));
    }

    private static Object field(Object owner, String name) throws Exception {
        // Reads a private field declared on the owner's runtime class; inherited fields are not
        // found.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void catalogFollowsNextPagesSortsSelectsRenamesAndSwitchesToTheFullCatalog() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The /novel/ catalog: ten chapters on its first page, plus a next-page link and a
        // full-catalog link.
        String url = base.replace("/book/", "/novel/") + "index.html";
        ReaderLauncher.getInstance().openCatalog(host, url, "山河", "佚名", "", null);
        Intent open = shadowOf(host).getNextStartedActivity();
        CatalogActivity catalog = Robolectric.buildActivity(CatalogActivity.class, open).setup().get();
        WebView page = webView(catalog, "contentWebView");
        ListView list = catalog.findViewById(cn.zalnevik.reader.R.id.chapter_list);
        runPageScript(page);
        // Waiting for more than 10 rows means the ten chapters and the row at position 10 are
        // listed.
        settle(() -> list.getAdapter() != null && list.getAdapter().getCount() > 10);
        // fewer than 50 chapters: switching to the "full catalog" link is offered; not now
        DialogDriver.tap(DialogDriver.latest(), android.R.string.cancel);

        // the footer row asks before following the next catalog page; confirming follows it
        list.performItemClick(null, 10, 10);
        // Position 10 follows chapter rows 0 to 9; OK sends the content WebView to index_2.html,
        // which is served next.
        DialogDriver.tapOk(DialogDriver.latest());
        runPageScript(page);
        settle(() -> list.getAdapter().getCount() > 20);
        // The second page is added to the first: 10 + 10 = 20 chapters stored under the first
        // page's id.
        assertEquals(20, CatalogDao.getInstance().getByBook(url.hashCode()).size());

        // sort menu: newest first, and back to load order
        catalog.findViewById(cn.zalnevik.reader.R.id.catalog_menu).performClick();
        // Menu row 0 toggles the order: the first press puts chapter 20 on top and the second
        // restores chapter 1.
        DialogDriver.tapRow(DialogDriver.latestPopup().getContentView(), 0);
        assertEquals("第20章 山河", ((Book) list.getAdapter().getItem(0)).getTitle());
        catalog.findViewById(cn.zalnevik.reader.R.id.catalog_menu).performClick();
        DialogDriver.tapRow(DialogDriver.latestPopup().getContentView(), 0);
        assertEquals("第1章 山河", ((Book) list.getAdapter().getItem(0)).getTitle());

        // long press: select from here checks the rest of the list in edit mode
        list.getOnItemLongClickListener().onItemLongClick(list, list, 15, 15);
        // Menu row 0 on long-pressed row 15 checks rows 15 to 19 and not row 14. Entries never set
        // can be absent, so row 14 is checked through Boolean.TRUE.equals.
        DialogDriver.tapRow(DialogDriver.latestPopup().getContentView(), 0);
        // The list wraps the adapter for header and footer rows, so the BookSelectAdapter is
        // unwrapped to read its state.
        cn.zalnevik.adapter2.BookSelectAdapter adapter = (cn.zalnevik.adapter2.BookSelectAdapter)
                ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertTrue(adapter.isEditMode());
        assertTrue(adapter.getChecked().get(19) && !Boolean.TRUE.equals(adapter.getChecked().get(14)));
        // the select button, reading "Deselect all", clears the selection and leaves edit mode
        android.widget.TextView left = catalog.findViewById(cn.zalnevik.reader.R.id.catalog_bottom_left_btn);
        assertEquals(catalog.getString(cn.zalnevik.reader.R.string.de_select_all), left.getText().toString());
        left.performClick();
        assertTrue(!adapter.isEditMode() && !adapter.getChecked().get(19));
        // "Manage", then "Select all" checks every chapter; "Deselect all" again; rename a chapter
        left.performClick();
        // The first press from Manage enters edit mode and relabels the button Select all; the
        // next press checks chapters 0 to 19, and the one after clears them.
        assertEquals(catalog.getString(cn.zalnevik.reader.R.string.select_all), left.getText().toString());
        left.performClick();
        assertTrue(adapter.getChecked().get(0) && adapter.getChecked().get(19));
        left.performClick();
        // Menu row 1 on a long-pressed row is rename; the new title shows on that same row 2.
        list.getOnItemLongClickListener().onItemLongClick(list, list, 2, 2);
        DialogDriver.tapRow(DialogDriver.latestPopup().getContentView(), 1);
        android.app.Dialog rename = DialogDriver.latest();
        DialogDriver.inputs(rename).get(0).setText("序章");
        DialogDriver.tapOk(rename);
        assertEquals("序章", ((Book) list.getAdapter().getItem(2)).getTitle());

        // opened again, the offered switch is confirmed: the full catalog is stored under its own id
        CatalogActivity again = Robolectric.buildActivity(CatalogActivity.class, open).setup().get();
        // A new activity from the same intent fetches index.html again, and this time the offer
        // dialog is confirmed.
        runPageScript(webView(again, "contentWebView"));
        settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        DialogDriver.tapOk(DialogDriver.latest());
        // After confirming, the content WebView is sent to all.html, served here.
        runPageScript(webView(again, "contentWebView"));
        String all = base.replace("/book/", "/novel/") + "all.html";
        // The full catalog is stored under the hash of the all.html URL: 60 chapters, with a book
        // record whose url is that address.
        settle(() -> CatalogDao.getInstance().getByBook(all.hashCode()).size() == 60);
        assertEquals(60, CatalogDao.getInstance().getByBook(all.hashCode()).size());
        assertEquals(all, BookDao.getInstance().getById(all.hashCode()).getUrl());
    }

    /** The two books: their site folder, name and first chapter's page. */
    private static final String[][] BOOKS = {{"/book/", "远方", "1001.html"}, {"/novel/", "山河", "3001.html"}};

    /** A book's catalog opened as from its page, its chapters parsed and listed (the offer of a full catalog declined). */
    private CatalogActivity openCatalog(String[] book) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        String url = base.replace("/book/", book[0]) + "index.html";
        ReaderLauncher.getInstance().openCatalog(host, url, book[1], "佚名", "", null);
        CatalogActivity catalog = Robolectric.buildActivity(CatalogActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        runPageScript(webView(catalog, "contentWebView"));
        settle(() -> CatalogDao.getInstance().getByBook(url.hashCode()).size() > 0);
        // A showing dialog is cancelled, and otherwise the helper moves on, so one helper serves
        // both the one-page and the paged catalog.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            DialogDriver.tap(DialogDriver.latest(), android.R.string.cancel);
        }
        return catalog;
    }

    @Test
    public void chapterRenamedInTheSortedListIsTheOnlyOneRenamed() throws Exception {
        // Only the first catalog page is loaded, so there are 10 chapters and newest-first puts
        // chapter 10 at row 0.
        CatalogActivity catalog = openCatalog(BOOKS[1]);
        ListView list = catalog.findViewById(cn.zalnevik.reader.R.id.chapter_list);
        // newest first, the top row (chapter 10) is renamed; then load order is shown again
        catalog.findViewById(cn.zalnevik.reader.R.id.catalog_menu).performClick();
        DialogDriver.tapRow(DialogDriver.latestPopup().getContentView(), 0);
        list.getOnItemLongClickListener().onItemLongClick(list, list, 0, 0);
        DialogDriver.tapRow(DialogDriver.latestPopup().getContentView(), 1);
        android.app.Dialog rename = DialogDriver.latest();
        DialogDriver.inputs(rename).get(0).setText("终章");
        DialogDriver.tapOk(rename);
        catalog.findViewById(cn.zalnevik.reader.R.id.catalog_menu).performClick();
        DialogDriver.tapRow(DialogDriver.latestPopup().getContentView(), 0);
        assertEquals("第1章 山河", ((Book) list.getAdapter().getItem(0)).getTitle());
        // Back in load order, chapter 10 is row 9: the rename followed the chapter, not the row
        // position.
        assertEquals("终章", ((Book) list.getAdapter().getItem(9)).getTitle());
    }

    @Test
    public void freshCatalogShowsItsLabelsAndManageSelectsAllAndNoneFromTheFirstPress() throws Exception {
        // The same checks run on both books, the one-page /book/ catalog and the paged /novel/
        // one.
        for (String[] book : BOOKS) {
            CatalogActivity catalog = openCatalog(book);
            android.widget.TextView left = catalog.findViewById(cn.zalnevik.reader.R.id.catalog_bottom_left_btn);
            assertEquals(catalog.getString(cn.zalnevik.reader.R.string.manage), left.getText().toString());
            assertEquals(catalog.getString(cn.zalnevik.reader.R.string.catalog_archive_empty),
                    ((android.widget.TextView) catalog.findViewById(cn.zalnevik.reader.R.id.catalog_bottom_middle_btn)).getText().toString());
            assertEquals(catalog.getString(cn.zalnevik.reader.R.string.read_all),
                    ((android.widget.TextView) catalog.findViewById(cn.zalnevik.reader.R.id.catalog_bottom_right_btn)).getText().toString());
            ListView list = catalog.findViewById(cn.zalnevik.reader.R.id.chapter_list);
            cn.zalnevik.adapter2.BookSelectAdapter adapter = (cn.zalnevik.adapter2.BookSelectAdapter)
                    ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
            // Last row of the wrapped adapter, i.e. the last chapter, not counting header or
            // footer rows.
            int last = adapter.getCount() - 1;
            // Two presses from Manage: edit mode first, then every chapter checked, first and last
            // included.
            left.performClick();
            left.performClick();
            assertTrue(adapter.isEditMode() && adapter.getChecked().get(0) && adapter.getChecked().get(last));
            // A third press clears the checks, leaves edit mode and restores the Manage label.
            left.performClick();
            assertTrue(!adapter.isEditMode() && !adapter.getChecked().get(0));
            assertEquals(catalog.getString(cn.zalnevik.reader.R.string.manage), left.getText().toString());
        }
    }

    @Test
    public void startReadingAfterACancelledAddDownloadOpensChapterOneWithTheListIntact() throws Exception {
        for (String[] book : BOOKS) {
            CatalogActivity catalog = openCatalog(book);
            ListView list = catalog.findViewById(cn.zalnevik.reader.R.id.chapter_list);
            int rows = list.getAdapter().getCount();
            // The middle button asks about adding the book; cancelling must leave the list as it
            // was.
            catalog.findViewById(cn.zalnevik.reader.R.id.catalog_bottom_middle_btn).performClick();
            DialogDriver.tap(DialogDriver.latest(), android.R.string.cancel);
            // The right button reads from chapter 1: the meta WebView is sent to the first chapter
            // page, e.g. /novel/3001.html, and the row count stays the same.
            catalog.findViewById(cn.zalnevik.reader.R.id.catalog_bottom_right_btn).performClick();
            assertEquals(rows, list.getAdapter().getCount());
            assertEquals(base.replace("/book/", book[0]) + book[2], shadowOf(webView(catalog, "metaWebView")).getLastLoadedUrl());
            // Serving that page caches it and starts the reader.
            runPageScript(webView(catalog, "metaWebView"));
            settle(() -> shadowOf(catalog).peekNextStartedActivity() != null);
            assertEquals(WebReadActivity.class.getName(), shadowOf(catalog).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void rowTapAfterACancelledAddOrAReadSelectionOpensTheTappedChapterWithTheWholeList() throws Exception {
        for (String[] book : BOOKS) {
            CatalogActivity catalog = openCatalog(book);
            // The catalog URL hash, as for any book opened through openCatalog.
            int bookId = (base.replace("/book/", book[0]) + "index.html").hashCode();
            ListView list = catalog.findViewById(cn.zalnevik.reader.R.id.chapter_list);
            catalog.findViewById(cn.zalnevik.reader.R.id.catalog_bottom_middle_btn).performClick();
            DialogDriver.tap(DialogDriver.latest(), android.R.string.cancel);
            // Only the /novel/ book has a second catalog page; loading it makes the checks below
            // run over 20 chapters.
            if (book[0].equals("/novel/")) {
                // its second catalog page, through the footer row
                list.performItemClick(null, 10, 10);
                DialogDriver.tapOk(DialogDriver.latest());
                runPageScript(webView(catalog, "contentWebView"));
                settle(() -> list.getAdapter().getCount() > 20);
            }
            int rows = CatalogDao.getInstance().getByBook(bookId).size();
            // Tapping row 9 after a cancelled add must hand the reader the whole list, so the
            // stored catalog size is still rows.
            assertEquals(rows, readRow(catalog, 9, bookId));
            // Manage, check chapters 3 and 4, Start reading: the reader gets those two, from chapter 3
            android.widget.TextView left = catalog.findViewById(cn.zalnevik.reader.R.id.catalog_bottom_left_btn);
            left.performClick();
            // In edit mode a row click toggles its check; rows 2 and 3 are the third and fourth
            // chapters.
            list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
            list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
            String third = ((Book) list.getAdapter().getItem(2)).getKey();
            // Start reading with a selection stores just those two chapters and points the book's
            // chapter index at the third chapter's key.
            assertEquals(2, readRow(catalog, -1, bookId));
            assertEquals(third, CatalogDao.getInstance().getByBook(bookId).get(BookDao.getInstance().getById(bookId).getChapterIndex()).getKey());
            // round to Manage again: the long-press menu acts on its own row, and a tapped row reads the catalog as listed
            left.performClick();
            left.performClick();
            // Rename from the long-press menu must change row 3, the row that was pressed.
            list.getOnItemLongClickListener().onItemLongClick(list, list, 3, 3);
            DialogDriver.tapRow(DialogDriver.latestPopup().getContentView(), 1);
            DialogDriver.inputs(DialogDriver.latest()).get(0).setText("Renamed");
            DialogDriver.tapOk(DialogDriver.latest());
            assertEquals("Renamed", ((Book) list.getAdapter().getItem(3)).getTitle());
            // Select from here on row 2 checks rows 2 through the last one and leaves row 1
            // unchecked.
            list.getOnItemLongClickListener().onItemLongClick(list, list, 2, 2);
            DialogDriver.tapRow(DialogDriver.latestPopup().getContentView(), 0);
            cn.zalnevik.adapter2.BookSelectAdapter adapter = (cn.zalnevik.adapter2.BookSelectAdapter)
                    ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
            assertTrue(!Boolean.TRUE.equals(adapter.getChecked().get(1)) && adapter.getChecked().get(2) && adapter.getChecked().get(rows - 1));
            // After the selection is cleared, tapping rows 5 and 2 must each store the whole list
            // again and open at the tapped row's chapter.
            left.performClick();
            assertEquals(rows, readRow(catalog, 5, bookId));
            assertEquals(rows, readRow(catalog, 2, bookId));
        }
    }

    /**
     * Taps a row (or, for -1, the right button), plays the chapter page if it is not cached and
     * returns how many chapters the reader got; a row's chapter must be the one it opens at.
     */
    private int readRow(CatalogActivity catalog, int row, int bookId) throws Exception {
        ListView list = catalog.findViewById(cn.zalnevik.reader.R.id.chapter_list);
        if (row < 0) {
            catalog.findViewById(cn.zalnevik.reader.R.id.catalog_bottom_right_btn).performClick();
        } else {
            list.performItemClick(null, row, row);
        }
        // When the chapter is already cached the reader starts at once; otherwise the meta
        // WebView's page is served first.
        if (shadowOf(catalog).peekNextStartedActivity() == null) {
            runPageScript(webView(catalog, "metaWebView"));
            settle(() -> shadowOf(catalog).peekNextStartedActivity() != null);
        }
        // getNextStartedActivity consumes the intent, so the next call's peek starts clean.
        assertEquals(WebReadActivity.class.getName(), shadowOf(catalog).getNextStartedActivity().getComponent().getClassName());
        List<Book> stored = CatalogDao.getInstance().getByBook(bookId);
        // For a row tap, the book's chapter index must point at the tapped row's key in the stored
        // list; the right button has no row to compare.
        if (row >= 0) {
            assertEquals(((Book) list.getAdapter().getItem(row)).getKey(),
                    stored.get(BookDao.getInstance().getById(bookId).getChapterIndex()).getKey());
        }
        return stored.size();
    }

    /** A web book of count chapters on the shelf of the reader only (no task record), at chapter 0. */
    private int storeBook(int count) {
        // Always the /book/ catalog URL, so repeated calls in one test target the same id.
        String url = base + "index.html";
        cn.zalnevik.model.BookInfo book = new cn.zalnevik.model.BookInfo();
        // sourceId is the catalog URL hash, which showChapter reads back to find the cache folder.
        book.setSourceId(url.hashCode());
        book.setUrl(url);
        book.setName("远方");
        // Type 3 is used for a web book, against 4 for the TXT books in TxtReadActivityTest.
        book.setType(3);
        BookDao.getInstance().save(book);
        java.util.List<Book> chapters = new java.util.ArrayList<>();
        for (int i = 1; i <= count; i++) {
            Book chapter = new Book();
            chapter.setKey(base + (1000 + i) + ".html");
            chapter.setTitle("第" + i + "章 远方");
            // progress holds the zero-based position, so chapter 3 gets 2.
            chapter.setProgress(i - 1);
            chapters.add(chapter);
        }
        // The whole chapter list is stored under the book id in one call.
        CatalogDao.getInstance().replaceAll(url.hashCode(), chapters);
        return url.hashCode();
    }

    private File cached(int bookId, int chapter) {
        // Chapter numbers are 1-based: cached(id, 2) is the file named by the hash of base +
        // "1002.html".
        return new File(StoragePaths.bookDir + "/" + bookId + "/" + (base + (1000 + chapter) + ".html").hashCode());
    }

    /** Plays the loader WebView's page script for each chapter it is asked to load. */
    private static void serveLoader(Activity reader, int pages) throws Exception {
        // Each round serves whatever URL the loader WebView last loaded, then waits a fixed 2 s or
        // so; if the loader has not moved on, the same page is served again.
        for (int i = 0; i < pages; i++) {
            runPageScript(webView(reader, "loaderWebView"));
            settle(() -> false);
        }
    }

    @Test
    public void readerCachesPreloadsRangesReloadsClearsAndDeletesOnExit() throws Exception {
        // Fifteen chapters and no task record, so the book is not on the shelf.
        int bookId = storeBook(15);
        WebReadActivity reader = Robolectric.buildActivity(WebReadActivity.class,
                new Intent().putExtra("id", bookId)).setup().get();
        // the chapter is cached through the page WebView, then the next two and the previous one
        serveLoader(reader, 3);
        settle(() -> reader.pageView != null && reader.pageView.isLoaded());
        assertTrue(reader.pageView.isLoaded());
        // Three served pages leave chapters 1 to 3 cached and chapter 4 absent.
        assertTrue(cached(bookId, 1).length() > 0 && cached(bookId, 2).length() > 0 && cached(bookId, 3).length() > 0);
        assertTrue(!cached(bookId, 4).exists());

        // top bar cache button: "next 10" caches chapters up to the 11th
        reader.topView.getCacheView().performClick();
        // Dialog row 0 is next 10; from chapter 1 that reaches chapter 11, so eight more pages (4
        // to 11) are served.
        DialogDriver.tapRow(DialogDriver.latest().getWindow().getDecorView(), 0);
        serveLoader(reader, 8);
        assertTrue(cached(bookId, 11).length() > 0);
        assertTrue(!cached(bookId, 12).exists());

        // reload deletes the chapter's cache and fetches it again
        reader.topView.getReloadView().performClick();
        // The cache file is already gone before any page is served, so the click deletes it
        // directly.
        assertTrue(!cached(bookId, 1).exists());
        serveLoader(reader, 1);
        assertTrue(cached(bookId, 1).length() > 0);

        // more menu, "clear cache", confirmed
        reader.topView.getMoreView().performClick();
        // More menu row 2 is clear cache; after OK the chapter 1 file is gone.
        DialogDriver.tapRow(DialogDriver.latestPopup().getContentView(), 2);
        DialogDriver.tapOk(DialogDriver.latest());
        assertTrue(!cached(bookId, 1).exists());

        // leaving a book that is not on the shelf offers save / stay / remove; remove drops it
        reader.findViewById(cn.zalnevik.reader.R.id.back).performClick();
        // neutral_remove finishes the reader and removes both the book and its catalog.
        DialogDriver.tap(DialogDriver.latest(), cn.zalnevik.reader.R.string.neutral_remove);
        assertTrue(reader.isFinishing());
        assertEquals(null, BookDao.getInstance().getById(bookId));
        assertEquals(0, CatalogDao.getInstance().getByBook(bookId).size());
    }

    @Test
    public void savingOnExitPutsTheBookOnTheShelf() throws Exception {
        int bookId = storeBook(15);
        // Chapter 1 is written to the cache by hand, so the reader opens without any page being
        // served.
        cached(bookId, 1).getParentFile().mkdirs();
        Files.write(cached(bookId, 1).toPath(), "第1章 远方\n正文。".getBytes(StandardCharsets.UTF_8));
        WebReadActivity reader = Robolectric.buildActivity(WebReadActivity.class,
                new Intent().putExtra("id", bookId)).setup().get();
        settle(() -> reader.pageView != null && reader.pageView.isLoaded());
        reader.findViewById(cn.zalnevik.reader.R.id.back).performClick();
        // OK on the exit dialog saves the book: a task record appears with 3 and the catalog URL
        // as its file name.
        DialogDriver.tapOk(DialogDriver.latest());
        // Waits until the activity is finishing.
        settle(reader::isFinishing);
        cn.zalnevik.model.DownloadRecord task = cn.zalnevik.database.TaskStore.getInstance().findById(bookId);
        assertEquals(3, task.getRetryCount());
        assertEquals(base + "index.html", task.getFileName());
        assertTrue(reader.isFinishing());
    }

    @Test
    public void shelfDownloadPausesResumesCountsAndExportsTxt() throws Exception {
        int bookId = storeBook(15);
        // The same paused shelf task as in shelfRowCachesEveryChapterOfTheBook, here for 15
        // chapters.
        cn.zalnevik.model.DownloadRecord task = new cn.zalnevik.model.DownloadRecord();
        task.setPriority(bookId);
        task.setFileName(base + "index.html");
        task.setFilePath("远方");
        task.setRetryCount(3);
        task.setUrl(StoragePaths.bookDir);
        task.setPaused(true);
        cn.zalnevik.database.TaskStore.getInstance().save(task);
        LiteActivity lite = Robolectric.buildActivity(LiteActivity.class).setup().get();
        cn.zalnevik.reader.view.lite.CacheDownloadView row = ((android.widget.LinearLayout)
                lite.findViewById(cn.zalnevik.reader.R.id.lite_book_list)).findViewWithTag(bookId);
        android.view.View more = row.findViewById(cn.zalnevik.reader.R.id.book_more);
        android.widget.ProgressBar progress = row.findViewById(cn.zalnevik.reader.R.id.task_process);

        // menu "download": two chapters arrive, then the button pauses
        more.performClick();
        // More menu row 0 starts the download; the row's WebView is then served two chapters.
        DialogDriver.tapRow(DialogDriver.latestPopup().getContentView(), 0);
        WebView webView = (WebView) field(row, "webView");
        runPageScript(webView);
        runPageScript(webView);
        settle(() -> false);
        // Progress counts cached chapters: 2 after two pages.
        assertEquals(2, progress.getProgress());
        // While a download runs, the more button pauses it instead of opening the menu.
        more.performClick();
        assertEquals(false, field(row, "downloading"));

        // the button resumes; cached chapters are counted again and the rest are fetched
        more.performClick();
        // Pressing again resumes: the two cached chapters are counted at once, and 13 more pages
        // bring progress to 2 + 13 = 15.
        assertEquals(2, progress.getProgress());
        for (int i = 0; i < 13; i++) {
            runPageScript(webView);
            settle(() -> false);
        }
        assertEquals(15, progress.getProgress());
        // With all 15 chapters cached, the task is paused again.
        assertTrue(cn.zalnevik.database.TaskStore.getInstance().findById(bookId).isPaused());

        // a member's export merges the cached chapters into a TXT book on the shelf
        cn.zalnevik.settings.AppSettings2.getInstance().setDeadline(System.currentTimeMillis() + 86400000L);
        // The deadline is set 86400000 ms (one day) ahead and READ_PHONE_STATE is granted before
        // the export is started.
        shadowOf(lite.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        // The export writes into the download folder, which must exist.
        new File(StoragePaths.downloadDir).mkdirs();
        more.performClick();
        // More menu row 5 is export; OK confirms it, and the file appears asynchronously.
        DialogDriver.tapRow(DialogDriver.latestPopup().getContentView(), 5);
        DialogDriver.tapOk(DialogDriver.latest());
        String txt = StoragePaths.downloadDir + "/远方.txt";
        settle(() -> new File(txt).exists());
        String text = new String(Files.readAllBytes(new File(txt).toPath()), StandardCharsets.UTF_8);
        // The text holds the first paragraph of page 1001 and the last of page 1015, so the first
        // and last of the 15 chapters were merged.
        assertTrue(text.contains("这是章节1001的第0段") && text.contains("这是章节1015的第29段"));
        assertEquals(4, cn.zalnevik.database.TaskStore.getInstance().findById(("file://" + txt).hashCode()).getRetryCount());
    }

    @Test
    public void catalogUrlTypedInTheShelfMenuIsParsedAndNamedFromThePage() throws Exception {
        LiteActivity lite = Robolectric.buildActivity(LiteActivity.class).setup().get();
        // Top menu row 0 asks for a catalog URL; OK starts CatalogActivity with it.
        lite.findViewById(cn.zalnevik.reader.R.id.top_menu).performClick();
        DialogDriver.tapRow(DialogDriver.latestPopup().getContentView(), 0);
        android.app.Dialog input = DialogDriver.latest();
        String url = base.replace("/book/", "/novel/") + "index.html";
        DialogDriver.inputs(input).get(0).setText(url);
        DialogDriver.tapOk(input);

        // the book has no name yet: the page's title names it before it is stored
        CatalogActivity catalog = Robolectric.buildActivity(CatalogActivity.class,
                shadowOf(lite).getNextStartedActivity()).setup().get();
        runPageScript(webView(catalog, "contentWebView"));
        settle(() -> CatalogDao.getInstance().getByBook(url.hashCode()).size() > 0);
        // Only the first page's ten chapters are stored; the next-page URL is kept on the book
        // record.
        assertEquals(10, CatalogDao.getInstance().getByBook(url.hashCode()).size());
        cn.zalnevik.model.BookInfo book = BookDao.getInstance().getById(url.hashCode());
        // No name was typed, so the stored name comes from the page title.
        assertEquals("山河", book.getName());
        assertEquals(base.replace("/book/", "/novel/") + "index_2.html", book.getNextPageUrl());
        // deleteByKey on the catalog URL is expected to start WebReadActivity from the shelf
        // activity.
        new cn.zalnevik.cache.net.JsBridge(lite, null, null).deleteByKey(url);
        assertEquals(WebReadActivity.class.getName(), shadowOf(lite).getNextStartedActivity().getComponent().getClassName());
    }

    /** Serves the chapter the loader was asked for unless it is cached, then waits for it on the page. */
    private void showChapter(WebReadActivity reader, int index) throws Exception {
        // index is zero-based and cached is 1-based, hence index + 1; a cached chapter is shown
        // without serving the loader.
        if (!cached(reader.book.getSourceId(), index + 1).exists()) runPageScript(webView(reader, "loaderWebView"));
        // Waits until the page shows that chapter index, then checks the headline against the
        // 1-based title.
        settle(() -> reader.pageView.isLoaded() && reader.pageView.getReadPos()[0] == index);
        assertEquals("第" + (index + 1) + "章 远方", reader.pageView.getHeadLine());
    }

    @Test
    public void nextAndPreviousByButtonAndTapFetchChaptersNotCached() throws Exception {
        int bookId = storeBook(15);
        WebReadActivity reader = Robolectric.buildActivity(WebReadActivity.class,
                new Intent().putExtra("id", bookId)).setup().get();
        // The first chapter and its preloads are served.
        serveLoader(reader, 3);
        // chapters 2 and 3 are preloaded; 4 to 6 are fetched when "next" reaches them
        for (int c = 1; c <= 5; c++) {
            // Next by button moves to indexes 1 to 5; showChapter serves the loader for any that
            // are not cached.
            reader.findViewById(cn.zalnevik.reader.R.id.reader_menu_next_chapter).performClick();
            showChapter(reader, c);
        }
        float width = cn.zalnevik.util.ScreenUtil.getScreenWidth(), middle = cn.zalnevik.util.ScreenUtil.getScreenHeight() / 2f;
        // At most 30 right-side taps page through index 5 until the reader crosses into index 6.
        for (int i = 0; i < 30 && reader.book.getChapterIndex() == 5; i++) {
            TxtReadActivityTest.tap(reader.pageView, width * 0.9f, middle);
        }
        showChapter(reader, 6);
        // previous, by tap and by button, into chapters no longer cached: a tap back from the first
        // page opens the chapter at its last page (it holds paragraph 29), the button at its start
        cached(bookId, 6).delete();
        // Chapter 6 (index 5) is deleted so going back must fetch it; a tap at 10% of the width
        // turns back from the first page of index 6 into index 5.
        TxtReadActivityTest.tap(reader.pageView, width * 0.1f, middle);
        showChapter(reader, 5);
        // The page opened is the chapter's last: its end lies past the byte offset of paragraph
        // 29.
        assertTrue(reader.pageView.getReadPos()[2] > offsetIn(bookId, 6, "第29段"));
        cached(bookId, 5).delete();
        // The previous-chapter button opens index 4 at its start, so that page ends before
        // paragraph 29.
        reader.findViewById(cn.zalnevik.reader.R.id.reader_menu_prev_chapter).performClick();
        showChapter(reader, 4);
        assertTrue(reader.pageView.getReadPos()[2] < offsetIn(bookId, 5, "第29段"));
    }

    /** Byte offset of text in the cached chapter's file. */
    private int offsetIn(int bookId, int chapter, String text) throws Exception {
        // The result is the UTF-8 byte length of everything before text, the unit the page
        // positions are compared in; a prefix of two ASCII letters and one Chinese character is 5
        // bytes. If text is absent, indexOf gives -1 and substring throws.
        String cached = new String(Files.readAllBytes(cached(bookId, chapter).toPath()), StandardCharsets.UTF_8);
        return cached.substring(0, cached.indexOf(text)).getBytes(StandardCharsets.UTF_8).length;
    }

    @Test
    public void fontSizeAndSpacingKeepTheFirstLineOfTheWebPage() throws Exception {
        WebReadActivity reader = Robolectric.buildActivity(WebReadActivity.class,
                new Intent().putExtra("id", storeBook(15))).setup().get();
        // Chapter 1 is shown first; then the same size and spacing checks as for the TXT reader
        // run on the web page.
        showChapter(reader, 0);
        TxtReadActivityTest.relayoutKeepsTheFirstLine(reader, "A+");
        TxtReadActivityTest.relayoutKeepsTheFirstLine(reader, "行距+");
    }
}
