/*
 * Tests PageLoader paging over a two-chapter GBK novel written in setUp, and over a web chapter
 * read from its cache file. A read position is {chapter, page start byte, page end byte}. Tests
 * move with loadNext or loadPrev, which stage a page, and turnPage, which commits it. The callback
 * records speech ranges, spoken text and chapter changes for the checks. Stores are reset before
 * each test, and the text file lives in a temporary folder.
 */
package cn.zalnevik.page;

import cn.zalnevik.sync.FreshStores;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;

import cn.zalnevik.model.BookInfo;
import cn.zalnevik.util.ScreenUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageLoaderTest {
    @Before
    public void freshStores() throws Exception {
        FreshStores.reset();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit builds a new instance for each test, so every test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private File file;
    private BookInfo book;
    /**
     * Each onSpeechRange call is kept as {range, index, length}, and the latest one is what a
     * reader would save.
     */
    private final List<int[]> ranges = new ArrayList<>();
    private final List<Integer> chapterChanges = new ArrayList<>();
    private final List<String> spoken = new ArrayList<>();

    private final PageCallback callback = new PageCallback() {
        @Override public void onPageReady() {}
        @Override public void onCenterTouch() {}
        @Override public void onSpeakContent(String content) { spoken.add(content); }
        @Override public void onSpeechRange(int range, int index, int length) { ranges.add(new int[] {range, index, length}); }
        @Override public void onPageSelected(int position) {}
        @Override public void onSeekProgress(int position) { chapterChanges.add(position); }
    };

    @Before
    public void setUp() throws IOException {
        StringBuilder text = new StringBuilder();
        // Two chapters, each a heading followed by 120 long paragraphs with ideographic-space
        // indents and CRLF endings. That is enough text for several pages per chapter.
        for (int c = 1; c <= 2; c++) {
            text.append("第").append(c).append("章 标题\n");
            for (int i = 0; i < 120; i++) {
                text.append("　　第").append(c).append("章的第").append(i).append("段，这一段文字足够长，需要在屏幕上折成好几行才能放下。\r\n");
            }
        }
        file = folder.newFile("novel.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Written as GBK. decode reads the bytes as GB18030, which is a superset of GBK, so
            // they decode to the same text.
            out.write(text.toString().getBytes("GBK"));
        }
        book = new BookInfo();
        book.setUrl("file://" + file.getPath());
        book.setType(4);
        // The chapter list comes from TxtChapterParser, so chapter keys are "start,end" byte
        // offsets into this file.
        book.setChapters(new TxtChapterParser(file.getPath()).getChapters());
    }

    private PageLoader newLoader() {
        PageLoader loader = new PageLoader(activity, book);
        loader.setCallback(callback);
        return loader;
    }

    /**
     * Decodes the file's bytes from start up to, but not including, end.
     */
    private String decode(int start, int end) throws IOException {
        byte[] data = new byte[end - start];
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(start);
            raf.readFully(data);
        }
        return new String(data, Charset.forName("GB18030"));
    }

    @Test
    public void pagesHoldWhatFitsAndEachStartsWhereTheLastStopped() throws IOException {
        PageLoader loader = newLoader();
        String[] key = book.getChapters().get(0).getKey().split(",");
        int chapterStart = Integer.parseInt(key[0]);
        int chapterEnd = Integer.parseInt(key[1]);
        // seekTo has to succeed on chapter 0 at offset 0.
        assertTrue(loader.seekTo(0, new int[] {0, 0}));

        List<int[]> pages = new ArrayList<>();
        StringBuilder shown = new StringBuilder();
        // Records each page, stages the next one with loadNext(false) and commits it with
        // turnPage. The loop runs until the position leaves chapter 0, so it collects every page
        // of chapter 0.
        do {
            pages.add(loader.getReadPosition());
            shown.append(loader.getCurrentText());
            assertEquals(PageLoadResult.LOAD_SUCCESS, loader.loadNext(false));
            loader.turnPage();
        } while (loader.getReadPosition()[0] == 0);

        assertTrue(pages.size() > 3);
        assertEquals(chapterStart, pages.get(0)[1]);
        for (int i = 1; i < pages.size(); i++) {
            // Each page has to start at the byte where the previous page ended, so pages leave no
            // gaps and do not overlap.
            assertEquals(pages.get(i - 1)[2], pages.get(i)[1]);
        }
        assertEquals(chapterEnd, pages.get(pages.size() - 1)[2]);
        // every character of the chapter is shown once, in order
        String source = decode(chapterStart, chapterEnd).replaceAll("[\\s\u3000]", "");
        assertEquals(source, shown.toString().replaceAll("[\\s\u3000]", ""));
        // the turn into chapter 2 is reported
        assertEquals(1, (int) chapterChanges.get(chapterChanges.size() - 1));

        // a page's lines fit the text width and the page height
        float textSize = ScreenUtil.dpToPx(20);
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        int width = ScreenUtil.getScreenWidth() - ScreenUtil.dpToPixelSize(16) * 2;
        int lineHeight = (int) (textSize * 1.7f);
        int height = ScreenUtil.getScreenHeight(activity, true);
        // Lays out the chapter again from bytes re-encoded as GB18030, passing chapterStart so the
        // pages carry file offsets.
        for (PageLoader.Page page : loader.layout(decode(chapterStart, chapterEnd).getBytes("GB18030"), chapterStart, Charset.forName("GB18030"))) {
            assertTrue(page.lines.size() * lineHeight <= height);
            for (PageLoader.Line line : page.lines) {
                assertTrue(paint.measureText(line.text) <= width);
            }
        }
    }

    @Test
    public void savedPageStartReopensTheSamePage() {
        PageLoader loader = newLoader();
        // Starts at chapter 1 and turns three pages forward.
        loader.seekTo(1, new int[] {0, 0});
        for (int i = 0; i < 3; i++) {
            loader.loadNext(false);
            loader.turnPage();
        }
        // The last reported speech range has to equal the read position, since that is the value
        // stored as the saved page.
        int[] saved = ranges.get(ranges.size() - 1);
        assertArrayEquals(loader.getReadPosition(), saved);

        // TxtReadActivity stores the chapter and the page start; the reader seeks to {start, start}
        PageLoader reopened = newLoader();
        // A saved page reopens by seeking to {start, start}, and it must come back with the same
        // end and the same text.
        assertTrue(reopened.seekTo(saved[0], new int[] {saved[1], saved[1]}));
        assertArrayEquals(saved, reopened.getReadPosition());
        assertEquals(loader.getCurrentText(), reopened.getCurrentText());
    }

    @Test
    public void stagedPageIsDrawnButOnlyTurnPageCommitsIt() {
        PageLoader loader = newLoader();
        loader.seekTo(0, new int[] {0, 0});
        int[] first = loader.getReadPosition();
        // Page one of chapter 0 has no page before it.
        assertEquals(PageLoadResult.NO_PRE_PAGE, loader.loadPrev());

        // loadNext(true) stages the next page, but the read position stays on the first page until
        // turnPage.
        assertEquals(PageLoadResult.LOAD_SUCCESS, loader.loadNext(true));
        assertArrayEquals(first, loader.getReadPosition());
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // Rendering draws the staged page onto a 100 by 100 bitmap without committing it.
        loader.renderTo(new Canvas(bitmap));
        loader.turnPage();
        // After the turn, the new page starts at the first page's end.
        assertEquals(first[2], loader.getReadPosition()[1]);
        // speech asked for the staged page, which is now the current one
        assertEquals(loader.getCurrentText(), spoken.get(0));

        // releasing the cache speaks the current page again
        loader.clearCache();
        // After clearCache the current page is spoken again as the second entry.
        assertEquals(loader.getCurrentText(), spoken.get(1));
        // Stepping back from the second page has to land on the first page exactly.
        assertEquals(PageLoadResult.LOAD_SUCCESS, loader.loadPrev());
        loader.turnPage();
        assertArrayEquals(first, loader.getReadPosition());
    }

    @Test
    public void webChapterIsReadFromItsCacheFile() throws IOException {
        BookInfo web = new BookInfo();
        // The source id 4242 names this book's cache directory under bookDir.
        web.setUrl("http://127.0.0.1/book/");
        web.setSourceId(4242);
        web.setType(3);
        List<cn.zalnevik.model2.Book> chapters = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            cn.zalnevik.model2.Book chapter = new cn.zalnevik.model2.Book();
            chapter.setKey("http://127.0.0.1/book/" + i + ".html");
            chapter.setTitle("第" + (i + 1) + "章");
            chapters.add(chapter);
        }
        web.setChapters(chapters);
        File dir = new File(cn.zalnevik.config.StoragePaths.bookDir + "/4242");
        dir.mkdirs();
        // A chapter's cache file is named by the String.hashCode of its URL. Only chapter 0 is
        // written, in UTF-8.
        try (FileOutputStream out = new FileOutputStream(new File(dir, String.valueOf(chapters.get(0).getKey().hashCode())))) {
            out.write("第1章\n正文第一段。\n".getBytes("UTF-8"));
        }

        PageLoader loader = new PageLoader(activity, web);
        assertTrue(loader.seekTo(0, new int[] {0, 0}));
        // The page text comes from the cache file, and the title from the file's heading.
        assertTrue(loader.getCurrentText().contains("正文第一段。"));
        assertEquals("第1章", loader.getCurrentTitle());
        // the second chapter is not cached: it cannot be opened or turned to
        assertEquals(PageLoadResult.NEXT_CHAPTER_LOAD_FAILURE, loader.loadNext(false));
        assertFalse(loader.seekTo(1, new int[] {0, 0}));
    }
}
