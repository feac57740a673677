/*
 * Tests LiteActivity's shelf and the screens it opens under Robolectric, with freshly reset stores
 * for each test. The tests cover rows built from stored download records and books, opening,
 * deleting and renaming TXT books, search suggestions from a local server, sorting a URL sent to
 * the shelf into a file, an m3u8 video or a page, and the drawer entries. The store helper writes
 * a matching DownloadRecord and BookInfo keyed by the hash of the book's url, and the tests look
 * both up by that key. Where background work is involved, the tests poll in short sleeps while
 * idling the main looper.
 */
package cn.zalnevik.reader.activity;

import cn.zalnevik.sync.FreshStores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static cn.zalnevik.RemoteServicesTest.findText;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.zalnevik.database.BookDao;
import cn.zalnevik.database.TaskStore;
import cn.zalnevik.model.BookInfo;
import cn.zalnevik.model.DownloadRecord;
import cn.zalnevik.reader.view.lite.CacheDownloadView;
import cn.zalnevik.reader.view.lite.ReadingBookItemView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LiteActivityTest {
    /**
     * Runs before each test so records saved by one test never appear on another test's shelf.
     */
    @Before
    public void freshStores() throws Exception {
        FreshStores.reset();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Saves the task and the book the shelf reads. On the record, priority carries the key,
     * fileName the url, filePath the display name, retryCount the book type and url the folder;
     * later findById and getFilePath checks rely on this mapping.
     */
    private static void store(String url, String name, int type, String dir) {
        DownloadRecord task = new DownloadRecord();
        task.setPriority(url.hashCode());
        task.setFileName(url);
        task.setFilePath(name);
        // Type 4 gives a TXT row that opens TxtReadActivity and type 3 a CacheDownloadView row, as
        // the first test checks.
        task.setRetryCount(type);
        task.setUrl(dir);
        task.setPaused(true);
        TaskStore.getInstance().save(task);
        BookInfo book = new BookInfo();
        book.setSourceId(url.hashCode());
        book.setUrl(url);
        book.setName(name);
        book.setType(type);
        BookDao.getInstance().save(book);
    }

    @Test
    public void shelfShowsEachBookAndTxtRowsOpenAndDelete() throws Exception {
        File txt = folder.newFile("旅途.txt");
        try (FileOutputStream out = new FileOutputStream(txt)) {
            out.write("第一章 出发\n正文。\n".getBytes("UTF-8"));
        }
        String txtUrl = "file://" + txt.getPath();
        // The folder is the temp file's parent, so deleting and renaming act on the real file.
        store(txtUrl, "旅途.txt", 4, txt.getParent());
        store("http://127.0.0.1/book/index.html", "远方", 3, "/tmp");

        LiteActivity lite = Robolectric.buildActivity(LiteActivity.class).setup().get();
        // Idled so that rows added by posted work are present before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout shelf = lite.findViewById(cn.zalnevik.reader.R.id.lite_book_list);
        assertEquals(2, shelf.getChildCount());
        // Rows are tagged with the int key, here the hash of the file URL, and the TXT row is a
        // ReadingBookItemView.
        ReadingBookItemView txtRow = shelf.findViewWithTag(txtUrl.hashCode());
        assertTrue(shelf.findViewWithTag("http://127.0.0.1/book/index.html".hashCode()) instanceof CacheDownloadView);
        assertTrue(findText(txtRow, "旅途.txt") != null);

        // a tap opens the TXT reader on the book
        txtRow.performClick();
        // The started intent targets TxtReadActivity and passes the key as the id extra.
        Intent open = shadowOf(lite).getNextStartedActivity();
        assertEquals(TxtReadActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(txtUrl.hashCode(), open.getIntExtra("id", 0));

        // delete, confirmed: the row, its record and the TXT file are gone
        txtRow.confirmDelete();
        // The confirm dialog is the latest one shown; its button is found by the platform ok
        // string, not by an id.
        Dialog dialog = ShadowDialog.getLatestDialog();
        findText(dialog.getWindow().getDecorView(), lite.getString(android.R.string.ok)).performClick();
        // One row is left, the page book.
        assertEquals(1, shelf.getChildCount());
        assertNull(TaskStore.getInstance().findById(txtUrl.hashCode()));
        assertFalse(txt.exists());
    }

    @Test
    public void rowOfABookWithoutItsRecordRemovesItself() {
        // Only a DownloadRecord is saved, with no BookInfo, so no book exists for this key.
        DownloadRecord task = new DownloadRecord();
        String url = "file:///sdcard/gone.txt";
        task.setPriority(url.hashCode());
        task.setFileName(url);
        task.setFilePath("gone.txt");
        task.setRetryCount(4);
        task.setUrl("/sdcard");
        TaskStore.getInstance().save(task);

        LiteActivity lite = Robolectric.buildActivity(LiteActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout shelf = lite.findViewById(cn.zalnevik.reader.R.id.lite_book_list);
        // The row for the record without a book is dropped and the record is deleted from
        // TaskStore, which leaves the shelf empty.
        assertEquals(0, shelf.getChildCount());
        assertNull(TaskStore.getInstance().findById(url.hashCode()));
    }

    @Test
    public void searchSuggestionsComeFromTheEngineAndATapOpensOne() throws Exception {
        // The server starts on port 0 with its default data and a temporary store, and useAsProxy
        // is called before the activity is built; it is stopped in finally.
        StandInServer server = new StandInServer(0, StandInServer.defaultData(), Files.createTempDirectory("standin-store"));
        server.start();
        server.useAsProxy();
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            LiteActivity lite = Robolectric.buildActivity(LiteActivity.class).setup().get();
            // Tapping the title must show the suggestion view.
            lite.findViewById(cn.zalnevik.reader.R.id.top_title).performClick();
            View suggest = lite.findViewById(cn.zalnevik.reader.R.id.lite_suggest_view);
            assertEquals(View.VISIBLE, suggest.getVisibility());
            // The ListView is found by position, two levels inside the suggestion view, so a
            // layout change there breaks this lookup.
            ListView list = (ListView) ((ViewGroup) ((ViewGroup) suggest).getChildAt(0)).getChildAt(0);
            TextView input = lite.findViewById(cn.zalnevik.reader.R.id.search_input);
            // a query typed while the previous request runs is dropped, so the text is typed again
            for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
                // Up to 100 rounds of 50 ms; each round retypes the query and idles so a response
                // can reach the adapter.
                input.setText("wea");
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            View row = null;
            // Rows are built straight from the adapter because the ListView may not have laid them
            // out; the last row showing weather today is kept.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View view = list.getAdapter().getView(i, null, list);
                if (findText(view, "weather today") != null) row = view;
            }
            // If no row matched, row is still null and the test fails here.
            row.performClick();
            Intent open = shadowOf(lite).getNextStartedActivity();
            assertEquals(cn.zalnevik.OpenActivity.class.getName(), open.getComponent().getClassName());
            // The suggestion text itself is the data given to OpenActivity, and the suggestion
            // view closes afterwards.
            assertEquals("weather today", open.getDataString());
            assertEquals(View.GONE, suggest.getVisibility());
        } finally {
            server.stop();
        }
    }

    @Test
    public void urlSentToTheShelfIsSortedIntoFileM3u8OrPage() throws Exception {
        // The Content-Type depends only on the path suffix: .m3u8 gets the HLS type, .html gets
        // text/html and anything else gets application/zip, each with the 2-byte body ok.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".m3u8")
                    ? "application/vnd.apple.mpegurl" : path.endsWith(".html") ? "text/html" : "application/zip");
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        try {
            // One URL of each kind; an activity is built for each because the URL comes in as the
            // intent data.
            String[] urls = {base + "a.zip", base + "movie.m3u8", base + "page.html"};
            LiteActivity lite = null;
            for (String url : urls) {
                lite = Robolectric.buildActivity(LiteActivity.class,
                        new Intent().setData(android.net.Uri.parse(url)).putExtra("name", "film")).setup().get();
                // the add dialog shows the URL and name; saving resolves the URL
                Dialog dialog = cn.zalnevik.view.dialog.DialogDriver.latest();
                // Saving resolves the URL in the background; the loop waits at most 100 × 20 ms
                // for either a started activity or a record under the URL's hash.
                dialog.findViewById(cn.zalnevik.reader.R.id.md_save).performClick();
                for (int i = 0; i < 100 && shadowOf(lite).peekNextStartedActivity() == null
                        && TaskStore.getInstance().findById(url.hashCode()) == null; i++) {
                    Thread.sleep(20);
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
            DownloadRecord file = TaskStore.getInstance().findById(urls[0].hashCode());
            // The zip is stored as type 1 under the name extra, film, as given.
            assertEquals(1, file.getRetryCount());
            assertEquals("film", file.getFilePath());
            DownloadRecord video = TaskStore.getInstance().findById(urls[1].hashCode());
            assertEquals(2, video.getRetryCount());
            // The m3u8 is stored as type 2 and its name gains .ts, giving film.ts.
            assertEquals("film.ts", video.getFilePath());
            // a page not stored yet is opened in the browser instead
            assertNull(TaskStore.getInstance().findById(urls[2].hashCode()));
            // lite is the last activity built, the page one, so its started intent is the open in
            // the browser.
            Intent open = shadowOf(lite).getNextStartedActivity();
            assertEquals(cn.zalnevik.OpenActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(urls[2], open.getDataString());

            // an address that can't be resolved is reported and stored nowhere
            String gone = "http://127.0.0.1:1/gone.zip";
            lite = Robolectric.buildActivity(LiteActivity.class, new Intent().setData(android.net.Uri.parse(gone))).setup().get();
            cn.zalnevik.view.dialog.DialogDriver.latest().findViewById(cn.zalnevik.reader.R.id.md_save).performClick();
            String error = lite.getString(cn.zalnevik.reader.R.string.download_error);
            // Polls at most 100 × 20 ms until the latest toast is the download_error text.
            for (int i = 0; i < 100 && !error.equals(ShadowToast.getTextOfLatestToast()); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(error, ShadowToast.getTextOfLatestToast());
            assertNull(TaskStore.getInstance().findById(gone.hashCode()));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Advances the main looper 16 ms at a time for 60 steps, about one second, calling
     * computeScroll each step so the drawer's slide runs to its end.
     */
    private static void drawFrames(View view) {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            view.computeScroll();
        }
    }

    @Test
    public void drawerEntriesOpenTheirScreensOnceTheDrawerCloses() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LiteActivity lite = Robolectric.buildActivity(LiteActivity.class).setup().get();
        androidx.drawerlayout.widget.DrawerLayout drawer = lite.findViewById(cn.zalnevik.reader.R.id.lite_drawer);
        // screens[i] is the activity that entries[i] must start, checked in the same order.
        String[] screens = {SettingActivity.class.getName(), AddTxtActivity.class.getName()};
        int[] entries = {cn.zalnevik.reader.R.id.menu_setting, cn.zalnevik.reader.R.id.menu_add};
        for (int i = 0; i < entries.length; i++) {
            // The drawer is opened again with top_left on each round, because choosing an entry
            // closes it.
            lite.findViewById(cn.zalnevik.reader.R.id.top_left).performClick();
            drawFrames(drawer);
            assertTrue(drawer.isDrawerOpen(lite.findViewById(cn.zalnevik.reader.R.id.lite_left_view)));
            lite.findViewById(entries[i]).performClick();
            // Frames run again so the drawer finishes closing; only then is the screen expected to
            // have started.
            drawFrames(drawer);
            assertEquals(screens[i], shadowOf(lite).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void txtRowRenameRenamesTheFileAndReKeysItsRecords() throws Exception {
        File txt = folder.newFile("旅途.txt");
        Files.write(txt.toPath(), "第一章 出发\n正文。\n".getBytes("UTF-8"));
        String url = "file://" + txt.getPath();
        store(url, "旅途.txt", 4, txt.getParent());
        LiteActivity lite = Robolectric.buildActivity(LiteActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ReadingBookItemView row = ((LinearLayout) lite.findViewById(cn.zalnevik.reader.R.id.lite_book_list))
                .findViewWithTag(url.hashCode());

        // A long click shows a popup, and its second row, index 1, opens the rename dialog with a
        // single text input.
        row.performLongClick();
        cn.zalnevik.view.dialog.DialogDriver.tapRow(cn.zalnevik.view.dialog.DialogDriver.latestPopup().getContentView(), 1);
        Dialog rename = cn.zalnevik.view.dialog.DialogDriver.latest();
        cn.zalnevik.view.dialog.DialogDriver.inputs(rename).get(0).setText("归途.txt");
        cn.zalnevik.view.dialog.DialogDriver.tapOk(rename);

        // The file is renamed inside its folder. Because the key is the hash of the file URL, both
        // TaskStore and BookDao must hold the records under the new hash and no longer under the
        // old one.
        File renamed = new File(txt.getParent(), "归途.txt");
        assertTrue(renamed.exists() && !txt.exists());
        int newId = ("file://" + renamed.getPath()).hashCode();
        assertNull(TaskStore.getInstance().findById(url.hashCode()));
        // The record's filePath holds the new display name.
        assertEquals("归途.txt", TaskStore.getInstance().findById(newId).getFilePath());
        assertEquals("file://" + renamed.getPath(), BookDao.getInstance().getById(newId).getUrl());
        assertNull(BookDao.getInstance().getById(url.hashCode()));
    }
}
