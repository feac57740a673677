package cn.zalnevik.reader.activity;

import cn.zalnevik.sync.FreshStores;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static cn.zalnevik.RemoteServicesTest.findText;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.database.BookDao;
import cn.zalnevik.database.CatalogDao;
import cn.zalnevik.database.TaskStore;
import cn.zalnevik.model.BookInfo;
import cn.zalnevik.model.DownloadRecord;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.settings.ReadSettings;
import cn.zalnevik.tts.SpeechService;
import cn.zalnevik.util.ScreenUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class TxtReadActivityTest {
    @Before
    public void freshStores() throws Exception {
        FreshStores.reset();
    }

    /**
     * JUnit gives each test a new temporary folder and deletes it afterwards, so writeBook's fixed
     * file name is free again in every test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes three chapters into the temporary folder and returns the file; each chapter is a
     * heading line followed by 80 indented paragraphs long enough to wrap. The catalog count of 3
     * and the chapter-3 heading check rely on those three headings. It can run only once per test,
     * because TemporaryFolder.newFile fails when the name already exists.
     */
    private File writeBook() throws IOException {
        StringBuilder text = new StringBuilder();
        for (int c = 1; c <= 3; c++) {
            text.append("第").append(c).append("章 远行\n");
            for (int i = 0; i < 80; i++) {
                // Each paragraph is tagged with its chapter and paragraph numbers as c-i, so 1-0
                // marks the very first paragraph of the book; the speech test searches for that
                // tag.
                text.append("　　这是一段写得足够长以便折行的文字，编号").append(c).append("-").append(i).append("。\n");
            }
        }
        File file = folder.newFile("远行.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bytes are GBK rather than UTF-8, so the import and the reader are given a file
            // in that Chinese encoding.
            out.write(text.toString().getBytes("GBK"));
        }
        return file;
    }

    /** Runs background tasks and the main looper until the reader shows a page. */
    public static void waitForPage(BaseReadActivity reader) throws InterruptedException {
        // Polls at most 200 times: each round sleeps 20 ms so background threads can progress,
        // then runs whatever they posted to the main looper, about 4 s of sleep in all. pageView
        // is checked for null first because it may not exist yet.
        for (int i = 0; i < 200 && (reader.pageView == null || !reader.pageView.isLoaded()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // On a timeout the loop simply ends; these assertions are what fail the test.
        assertNotNull(reader.pageView);
        assertTrue(reader.pageView.isLoaded());
    }

    /** Stands in for the frames Android draws: the drawer slides only while computeScroll runs. */
    private static void drawFrames(View view) {
        // Advances the main looper 16 ms at a time for 60 frames, about 0.96 s, and calls
        // computeScroll after each step so the scroll-driven drawer, panel and page-turn motions
        // these tests wait on can run to their end.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            view.computeScroll();
        }
    }

    /**
     * Sends a down and an up at the same point straight to the view's dispatchTouchEvent, the up
     * stamped 50 ms after the down; with no move in between, the reader receives a short tap at
     * (x, y).
     */
    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void importedTxtOpensPagesTurnAndProgressIsRestored() throws Exception {
        File source = writeBook();
        AddTxtActivity addTxt = Robolectric.buildActivity(AddTxtActivity.class).setup().get();
        // The import copies the picked file into this folder, so the folder has to exist first.
        new File(StoragePaths.bookDir).mkdirs();

        // the picker returns the file; it is copied into the book folder and stored as a TXT book
        addTxt.onActivityResult(10001, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
        String url = "file://" + StoragePaths.bookDir + "/远行.txt";
        int id = url.hashCode();
        DownloadRecord task = TaskStore.getInstance().findById(id);
        // Both the task's retry count and the book's type carry 4, the same value openStoredBook
        // sets for a TXT book; the task keeps only the bare file name as its path.
        assertEquals(4, task.getRetryCount());
        assertEquals("远行.txt", task.getFilePath());
        assertEquals(4, BookDao.getInstance().getById(id).getType());

        // tapping the row opens the reader on that book
        ListView list = addTxt.findViewById(cn.zalnevik.reader.R.id.book_list);
        // The list's first child is the imported book's row; clicking it must start
        // TxtReadActivity with the book id in the int extra "id".
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = shadowOf(addTxt).getNextStartedActivity();
        assertEquals(TxtReadActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(id, open.getIntExtra("id", 0));

        // setup() takes the activity through create, start and resume; the page is built
        // asynchronously, hence waitForPage.
        TxtReadActivity reader = Robolectric.buildActivity(TxtReadActivity.class, open).setup().get();
        waitForPage(reader);
        // One catalog entry for each chapter heading writeBook wrote.
        assertEquals(3, CatalogDao.getInstance().getByBook(id).size());
        // getReadPos is read here as chapter index, page start offset and page end offset; a newly
        // opened book starts at chapter 0.
        int[] first = reader.pageView.getReadPos();
        assertEquals(0, first[0]);

        // a tap on the right side turns to the next page, and the position is stored
        View page = reader.pageView;
        // A tap at 90% of the width and half the height falls on the right side of the page, which
        // turns forward.
        tap(page, ScreenUtil.getScreenWidth() * 0.9f, ScreenUtil.getScreenHeight() / 2f);
        int[] second = reader.pageView.getReadPos();
        // The new page begins exactly where the first one ended; a first page ending at offset
        // 1200 gives a second page starting at 1200.
        assertEquals(first[2], second[1]);
        // The turn saves progress at once: chapter 0 and the new page's start offset are already
        // in the book record, with no exit in between.
        BookInfo saved = BookDao.getInstance().getById(id);
        assertEquals(0, saved.getChapterIndex());
        assertEquals(second[1], saved.getChapterOffset());

        // opening the book again shows the same page
        TxtReadActivity again = Robolectric.buildActivity(TxtReadActivity.class, open).setup().get();
        waitForPage(again);
        assertArrayEquals(second, again.pageView.getReadPos());
    }

    /** The book file stored as a TXT book (type 4) and opened in the reader, its first page shown. */
    private static TxtReadActivity openStoredBook(File file) throws Exception {
        String url = "file://" + file.getPath();
        BookInfo book = new BookInfo();
        book.setUrl(url);
        book.setName("远行");
        book.setType(4);
        BookDao.getInstance().save(book);
        TxtReadActivity reader = Robolectric.buildActivity(TxtReadActivity.class,
                new Intent().putExtra("id", url.hashCode())).setup().get();
        waitForPage(reader);
        return reader;
    }

    /** A page on, a font panel button rebuilds the page, which still holds the old first line. */
    static void relayoutKeepsTheFirstLine(BaseReadActivity reader, String button) throws Exception {
        // Turning one page first puts the first line inside the chapter rather than at offset 0,
        // so keeping that line is a real check.
        tap(reader.pageView, ScreenUtil.getScreenWidth() * 0.9f, ScreenUtil.getScreenHeight() / 2f);
        int start = reader.pageView.getReadPos()[1];
        // findText finds the button by its label inside the font panel; the click rebuilds the
        // page, so the reader is waited on again.
        findText(reader.fontView, button).performClick();
        waitForPage(reader);
        int[] now = reader.pageView.getReadPos();
        // The rebuilt page's range [start, end) must contain the old first line's offset; on
        // failure the message prints the new start, the old start and the new end.
        assertTrue(now[1] + " " + start + " " + now[2], now[1] <= start && start < now[2]);
    }

    @Test
    public void fontPanelAndNightButtonRebuildThePage() throws Exception {
        TxtReadActivity reader = openStoredBook(writeBook());
        // The size is read before the click so the check below can expect exactly one step up.
        int size = ReadSettings.getInstance().getFontSize();
        View before = reader.pageView;

        relayoutKeepsTheFirstLine(reader, "A+");
        assertEquals(size + 1, ReadSettings.getInstance().getFontSize());
        // A different page view object shows that the page was rebuilt, not redrawn in place.
        assertNotSame(before, reader.pageView);
        relayoutKeepsTheFirstLine(reader, "行距+");

        // The night switch must keep the exact position triple, a stricter check than the font
        // buttons get.
        before = reader.pageView;
        int[] position = reader.pageView.getReadPos();
        reader.findViewById(cn.zalnevik.reader.R.id.bottom_night_button).performClick();
        try {
            assertTrue(ThemeSettings.isNightMode());
            assertNotSame(before, reader.pageView);
            assertArrayEquals(position, reader.pageView.getReadPos());
        } finally {
            // Night mode is switched off in finally so the setting does not reach later tests,
            // even when an assertion above fails.
            ThemeSettings.setNightMode(false);
        }
    }

    @Test
    public void bottomBarStartsSpeechOpensTheCatalogAndSeeksInTheChapter() throws Exception {
        TxtReadActivity reader = openStoredBook(writeBook());

        // a centre tap shows the controls; the listen button starts speech with the page's text
        tap(reader.pageView, ScreenUtil.getScreenWidth() / 2f, ScreenUtil.getScreenHeight() / 2f);
        // A tap at the centre of the page brings up the controls instead of turning the page.
        assertTrue(reader.topView.isShowing());
        // A real SpeechService is created and registered with the shadow application, so a
        // bindService call for that component receives this service's binder.
        SpeechService service = Robolectric.buildService(SpeechService.class).create().get();
        shadowOf(reader.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(reader, SpeechService.class), service.onBind(new Intent()));
        // The listen button has the id reader_menu_more; clicking it must start SpeechService with
        // the page text in the "content" extra.
        reader.findViewById(cn.zalnevik.reader.R.id.reader_menu_more).performClick();
        Intent speech = shadowOf(reader).getNextStartedService();
        assertEquals(SpeechService.class.getName(), speech.getComponent().getClassName());
        // The reader shows the book's first page, so the text holds the 1-0 tag of the first
        // paragraph.
        assertTrue(speech.getStringExtra("content").contains("编号1-0"));

        // the catalog label opens the drawer; picking chapter 3 opens it once the drawer is closed
        tap(reader.pageView, ScreenUtil.getScreenWidth() / 2f, ScreenUtil.getScreenHeight() / 2f);
        reader.findViewById(cn.zalnevik.reader.R.id.bottom_catalog_button).performClick();
        // The drawer moves only while computeScroll runs, so frames are pumped before checking
        // that it is open.
        drawFrames(reader.drawerLayout);
        assertTrue(reader.drawerLayout.isDrawerOpen(reader.catalogView));
        // Child 1 of the catalog view is taken as the chapter ListView; position 2 is the third
        // chapter, clicked with no row view.
        ListView chapters = (ListView) ((android.view.ViewGroup) reader.catalogView).getChildAt(1);
        chapters.performItemClick(null, 2, 2);
        // More frames let the closing slide finish before the test waits for the new page.
        drawFrames(reader.drawerLayout);
        assertFalse(reader.drawerLayout.isDrawerOpen(reader.catalogView));
        waitForPage(reader);
        // Chapter index 2 is the third chapter, and its heading starts the page.
        assertEquals(2, reader.pageView.getReadPos()[0]);
        assertTrue(reader.pageView.getHeadLine().startsWith("第3章"));

        // dragging the bottom seek bar to line 40 of the chapter opens the page holding that line
        tap(reader.pageView, ScreenUtil.getScreenWidth() / 2f, ScreenUtil.getScreenHeight() / 2f);
        android.widget.SeekBar bar = reader.findViewById(cn.zalnevik.reader.R.id.bottom_progress_bar);
        android.widget.SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // fromUser is true, as for a real drag; the jump is made in onStopTrackingTouch, when the
        // thumb is released.
        drag.onProgressChanged(bar, 40, true);
        drag.onStopTrackingTouch(bar);
        waitForPage(reader);
        int offset = reader.pageOffsets.get(reader.chapterBase + 40);
        int[] position = reader.pageView.getReadPos();
        assertEquals(2, position[0]);
        // The opened page must hold that offset and must not be the chapter's first page, which
        // starts at 0.
        assertTrue(position[1] <= offset && offset <= position[2] && position[1] > 0);
    }

    /** Stands in for the media index: every row of {@link #files} as _id, _data, _size. */
    public static class MediaIndex extends android.content.ContentProvider {
        /**
         * Static, so the test can fill it before the provider is set up and every query sees the
         * same list; the test clears it before filling it.
         */
        static final java.util.List<File> files = new java.util.ArrayList<>();
        @Override public boolean onCreate() { return true; }
        /**
         * Every query returns every file, whatever the URI, selection or order. The cursor takes
         * the caller's projection, so the projection must name exactly three columns, in the order
         * _id, _data, _size, to fit each row. Each row's id is the file's list index.
         */
        @Override public android.database.Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(columns);
            for (int i = 0; i < files.size(); i++) {
                cursor.addRow(new Object[]{i, files.get(i).getPath(), files.get(i).length()});
            }
            return cursor;
        }
        /**
         * Type lookups and writes do nothing; only query is served.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void addTxtListsBooksMarksAddedOnesAndAddsOrOpensTheOthers() throws Exception {
        // Three files: the book, a byte-for-byte copy under another name, and an empty file that
        // the size filter leaves out.
        File stored = writeBook();
        File fresh = folder.newFile("新书.txt");
        java.nio.file.Files.write(fresh.toPath(), java.nio.file.Files.readAllBytes(stored.toPath()));
        File tiny = folder.newFile("小.txt");
        MediaIndex.files.clear();
        java.util.Collections.addAll(MediaIndex.files, stored, fresh, tiny);
        // Registers the provider under the authority "media", so the activity's media listing
        // reads these three rows.
        Robolectric.setupContentProvider(MediaIndex.class, "media");
        String storedUrl = "file://" + stored.getPath();
        DownloadRecord task = new DownloadRecord();
        task.setPriority(storedUrl.hashCode());
        task.setFileName(storedUrl);
        task.setFilePath(stored.getName());
        task.setRetryCount(4);
        task.setUrl(stored.getParent());
        TaskStore.getInstance().save(task);

        AddTxtActivity addTxt = Robolectric.buildActivity(AddTxtActivity.class).setup().get();
        ListView list = addTxt.findViewById(cn.zalnevik.reader.R.id.book_list);
        // files of 1 KB or less are left out; the book already on the shelf shows as added
        assertEquals(2, list.getAdapter().getCount());
        // The edit string is the label a row shows once its book has been added.
        String added = addTxt.getString(cn.zalnevik.reader.R.string.edit);
        // Rows are built fresh with no convert view; row 0 is the stored book and row 1 is the
        // copy, in the provider's order.
        android.widget.TextView status0 = list.getAdapter().getView(0, null, list).findViewById(cn.zalnevik.reader.R.id.status);
        android.widget.TextView status1 = list.getAdapter().getView(1, null, list).findViewById(cn.zalnevik.reader.R.id.status);
        assertEquals(added, status0.getText().toString());
        assertFalse(added.equals(status1.getText().toString()));

        // tapping the status label adds the book without opening it
        status1.performClick();
        // The added copy gets the same TXT markers as an import: retry count 4 on the task and
        // type 4 on the book.
        int freshId = ("file://" + fresh.getPath()).hashCode();
        assertEquals(4, TaskStore.getInstance().findById(freshId).getRetryCount());
        assertEquals(4, BookDao.getInstance().getById(freshId).getType());
        assertEquals(null, shadowOf(addTxt).getNextStartedActivity());
        // A row built afterwards shows the added label for the copy as well.
        android.widget.TextView again = list.getAdapter().getView(1, null, list).findViewById(cn.zalnevik.reader.R.id.status);
        assertEquals(added, again.getText().toString());
    }

    @Test
    public void volumeKeysTurnPagesWhenTheSettingIsOn() throws Exception {
        // Volume-key turning is switched on before the reader opens.
        cn.zalnevik.settings.AppSettings.getInstance().setVoiceTurn(true);
        File file = writeBook();
        TxtReadActivity reader = openStoredBook(file);
        int[] first = reader.pageView.getReadPos();

        // The key event is null; only the key code is passed.
        reader.onKeyDown(android.view.KeyEvent.KEYCODE_VOLUME_DOWN, null);
        // Frames let the page turn run before the position is read.
        drawFrames(reader.pageView);
        int[] second = reader.pageView.getReadPos();
        assertEquals(first[2], second[1]);
        reader.onKeyDown(android.view.KeyEvent.KEYCODE_VOLUME_DOWN, null);
        drawFrames(reader.pageView);
        assertEquals(second[2], reader.pageView.getReadPos()[1]);
        // Volume up turns back, returning exactly to the second page's triple.
        reader.onKeyDown(android.view.KeyEvent.KEYCODE_VOLUME_UP, null);
        drawFrames(reader.pageView);
        assertArrayEquals(second, reader.pageView.getReadPos());
        // The stored offset follows the backward turn, so it is the second page's start.
        assertEquals(second[1], BookDao.getInstance().getById(("file://" + file.getPath()).hashCode()).getChapterOffset());
    }

    @Test
    public void brightnessPanelKeepsTheScreenOnAndSetsColourOrCroppedImageAsBackground() throws Exception {
        File file = writeBook();
        TxtReadActivity reader = openStoredBook(file);
        // A centre tap shows the menus; the brightness button then slides the settings panel in,
        // which needs frames to finish.
        tap(reader.pageView, ScreenUtil.getScreenWidth() / 2f, ScreenUtil.getScreenHeight() / 2f);
        reader.findViewById(cn.zalnevik.reader.R.id.reader_menu_brightness).performClick();
        drawFrames(reader.pageView);
        View panel = reader.findViewById(cn.zalnevik.reader.R.id.settingView);
        assertEquals(View.VISIBLE, panel.getVisibility());

        // The keep-screen-on option, found by its label, must set FLAG_KEEP_SCREEN_ON on the
        // window.
        findText(panel, "屏幕常亮").performClick();
        assertTrue((reader.getWindow().getAttributes().flags
                & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // a colour swatch becomes the page background and rebuilds the page
        View before = reader.pageView;
        ((android.view.ViewGroup) ((android.view.ViewGroup) panel).getChildAt(2)).getChildAt(1).performClick();
        // The swatch clicked above is child 1 of panel child 2; its colour becomes the stored
        // background and the page is rebuilt.
        assertEquals("#F5EDDC", ReadSettings.getInstance().getBackgroundColor());
        assertNotSame(before, reader.pageView);

        // a picked image goes to the cropper; the crop result becomes the background image
        findText(panel, "选择背景图片").performClick();
        // Choosing a background image, found by its label, starts a picker for result with request
        // code 10001.
        assertEquals(10001, shadowOf(reader).getNextStartedActivityForResult().requestCode);
        // A picked URI returned under 10001 is sent on to the system crop action, and the crop
        // result comes back under 10004.
        reader.onActivityResult(10001, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals("com.android.camera.action.CROP", shadowOf(reader).getNextStartedActivity().getAction());
        reader.onActivityResult(10004, Activity.RESULT_OK, new Intent());
        // After the crop result an image is stored and the background colour reads #FFFFFF.
        assertNotNull(ReadSettings.getInstance().getBackgroundImage());
        assertEquals("#FFFFFF", ReadSettings.getInstance().getBackgroundColor());
    }
}
