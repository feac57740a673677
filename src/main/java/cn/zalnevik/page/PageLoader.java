/*
 * Reads one chapter's raw bytes, either a byte range of a TXT file or a cached chapter file. It
 * lays them out into lines and pages, each tagged with absolute byte offsets, and caches the pages
 * per chapter index. seekTo must succeed first to set the current chapter. Then loadNext or
 * loadPrev stages a neighbouring page, renderTo draws it, and turnPage makes it current and trims
 * the cache. Position changes are reported through PageCallback with the chapter and the page's
 * start and end offsets. Font or margin changes rebuild the layout and keep the page holding the
 * old start offset.
 */
package cn.zalnevik.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.model.BookInfo;
import cn.zalnevik.model2.Book;
import cn.zalnevik.settings.ReadSettings;
import cn.zalnevik.sync.EncodingDetector;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.ScreenUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 分页加载器。TXT书籍（类型4）按章节的"起始,结束"字节范围读取原文件，网络书籍读取缓存的章节文件
 * (bookDir/书籍id/章节key的hashCode)。章节按字体、行距、边距排成页，页的位置用字节偏移表示：
 * TXT为文件内偏移，网络章节为缓存文件内偏移。
 * <p>
 * loadNext/loadPrev只暂存相邻页，renderTo画出暂存页（没有时画当前页），turnPage才把暂存页变为当前页。
 */
public class PageLoader {
    /** 一行文字及其在文件中的字节范围 */
    static class Line {
        /**
         * start and end are absolute offsets: the chapter's base plus the line's byte position in
         * the chapter data. end is exclusive.
         */
        String text;
        int start, end;

        Line(String text, int start, int end) {
            this.text = text;
            this.start = start;
            this.end = end;
        }
    }

    /** 一页：若干行，start到end为字节范围 */
    static class Page {
        /**
         * start is the first line's start and end is the last line's end. An empty chapter's
         * single page has no lines and spans all its bytes.
         */
        List<Line> lines = new ArrayList<>();
        int start, end;

        /**
         * Lines are joined without separators. Paragraphs show only through the two full-width
         * spaces that begin each paragraph's first line.
         */
        String getText() {
            StringBuilder builder = new StringBuilder();
            for (Line line : lines) {
                builder.append(line.text);
            }
            return builder.toString();
        }
    }

    private final Context context;
    private final BookInfo book;
    /**
     * Type 4 books are read from their own file by key ranges. Every other type is read from
     * cached chapter files.
     */
    private final boolean isTxt;
    private PageCallback callback;

    /**
     * Stays null until the first TXT chapter is read, then the detected encoding is reused for
     * every chapter. Network chapters set it to UTF-8.
     */
    private String charset;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int textSize;
    private float lineSpace;
    private int marginLeft, marginTop;
    /**
     * Taken once from the screen in the constructor, so they stay fixed for the loader's lifetime.
     */
    private final int width, height;

    private Bitmap background;
    private int battery = 100;
    private String info, time;

    /** 已排版的章节 */
    private final HashMap<Integer, List<Page>> chapterPages = new HashMap<>();
    /**
     * currentChapter is -1 until a seekTo succeeds. stagedChapter -1 means nothing is staged, and
     * stagedPage is only meaningful when stagedChapter is 0 or more.
     */
    private int currentChapter = -1, currentPage;
    // 暂存的相邻页，-1表示没有
    private int stagedChapter = -1, stagedPage;

    public PageLoader(Context context, BookInfo book) {
        this.context = context;
        this.book = book;
        this.isTxt = book.getType() == 4;
        width = ScreenUtil.getScreenWidth();
        height = ScreenUtil.getScreenHeight(context, true);
        // The initial font size, line height and color come from ReadSettings. Color.parseColor
        // throws IllegalArgumentException if the stored color text can't be parsed.
        textSize = ReadSettings.getInstance().getFontSize();
        lineSpace = ReadSettings.getInstance().getLineHeight();
        marginLeft = ScreenUtil.dpToPixelSize(16);
        marginTop = ScreenUtil.dpToPixelSize(12);
        int color = Color.parseColor(ReadSettings.getInstance().getFontColor());
        textPaint.setColor(color);
        textPaint.setTextSize(ScreenUtil.dpToPx(textSize));
        infoPaint.setColor(color);
        infoPaint.setTextSize(ScreenUtil.dpToPx(12));
    }

    public void setCallback(PageCallback callback) {
        this.callback = callback;
    }

    private List<Book> getChapters() {
        // An empty list when the book has no chapters, so index checks elsewhere simply fail.
        return book.getChapters() == null ? new ArrayList<Book>() : book.getChapters();
    }

    /////////////////////////////////////////////////////////////////////////
    // 章节内容与排版

    /** 读取章节的原始字节，返回{文件内起始偏移}与内容；失败返回null */
    private byte[] readChapter(int chapter, int[] startOut) {
        List<Book> chapters = getChapters();
        if (chapter < 0 || chapter >= chapters.size()) {
            return null;
        }
        Book item = chapters.get(chapter);
        File file;
        long start, end;
        if (isTxt) {
            file = new File(FileUtils.cleanPath(book.getUrl()));
            // A TXT key must be "start,end" with both parts numeric, e.g. "1024,5120". end is
            // clipped to the file length, so with a 4000-byte file this reads 2976 bytes and
            // reports start 1024.
            String[] range = item.getKey() == null ? new String[0] : item.getKey().split(",");
            if (range.length != 2) {
                return null;
            }
            start = Long.parseLong(range[0].trim());
            end = Math.min(Long.parseLong(range[1].trim()), file.length());
            if (charset == null) {
                charset = EncodingDetector.getInstance().detect(file);
            }
        } else {
            // The cached file is named by the chapter key's hashCode under the book's source id,
            // so the key must be non-null here.
            file = new File(StoragePaths.bookDir + "/" + book.getSourceId() + "/" + item.getKey().hashCode());
            start = 0;
            end = file.length();
            charset = "UTF-8";
        }
        // A missing file or an empty or inverted range yields null, which getPages passes on as a
        // load failure.
        if (!file.exists() || end <= start || (!isTxt && end == 0)) {
            return null;
        }
        byte[] data = new byte[(int) (end - start)];
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(start);
            // readFully throws if the file ends early, and that is returned as null like any other
            // read error.
            raf.readFully(data);
        } catch (IOException e) {
            return null;
        }
        startOut[0] = (int) start;
        return data;
    }

    /** 章节分页，失败返回null */
    private List<Page> getPages(int chapter) {
        // Only successful layouts are cached, so a chapter that failed is read again on the next
        // call.
        List<Page> pages = chapterPages.get(chapter);
        if (pages != null) {
            return pages;
        }
        int[] base = new int[1];
        byte[] data = readChapter(chapter, base);
        if (data == null) {
            return null;
        }
        // charset was set by the readChapter call just above.
        pages = layout(data, base[0], Charset.forName(charset));
        chapterPages.put(chapter, pages);
        return pages;
    }

    private int getLineHeight() {
        // Line height in pixels, e.g. 48 px text at 1.5 spacing gives 72.
        return (int) (textPaint.getTextSize() * lineSpace);
    }

    private int getContentTop() {
        // The header band is two info-text heights below the top margin, e.g. 36 + 36 * 2 = 108.
        return marginTop + (int) infoPaint.getTextSize() * 2;
    }

    private int getContentBottom() {
        // Mirrors getContentTop: the footer band takes two info-text heights above the bottom
        // margin.
        return height - marginTop - (int) infoPaint.getTextSize() * 2;
    }

    /** 把字节按换行拆成段落，再按宽度拆成行，按高度分页 */
    List<Page> layout(byte[] data, int base, Charset cs) {
        // Wraps at the screen width minus both side margins.
        float maxWidth = width - marginLeft * 2;
        List<Line> lines = new ArrayList<>();
        int pos = 0;
        // Paragraphs are split on the 0x0A byte before decoding, so each paragraph's byte position
        // is exact.
        while (pos < data.length) {
            int next = pos;
            while (next < data.length && data[next] != '\n') {
                next++;
            }
            // paraEnd includes the newline, so a paragraph's last line owns its trailing
            // whitespace and the newline byte.
            int paraEnd = next < data.length ? next + 1 : next;
            String raw = new String(data, pos, next - pos, cs);
            // 去掉段首空白和行尾的\r，段首缩进两个全角空格
            int skip = 0;
            while (skip < raw.length() && (Character.isWhitespace(raw.charAt(skip)) || raw.charAt(skip) == '\u3000')) {
                skip++;
            }
            int rawEnd = raw.length();
            while (rawEnd > skip && Character.isWhitespace(raw.charAt(rawEnd - 1))) {
                rawEnd--;
            }
            // Blank paragraphs add no lines, so their bytes belong to no line. Page ranges can
            // have gaps there, and findPage maps an offset in a gap to the next page.
            if (rawEnd > skip) {
                String indent = "\u3000\u3000";
                String text = indent + raw.substring(skip, rawEnd);
                int lineStart = 0;
                // The first line's range begins at the paragraph start, so it also covers the
                // leading whitespace that was dropped from the text.
                int byteStart = base + pos;
                int rawIndex = 0;
                while (lineStart < text.length()) {
                    int count = textPaint.breakText(text, lineStart, text.length(), true, maxWidth, null);
                    // Forcing at least one character guarantees the loop advances even when
                    // nothing fits the width.
                    if (count <= 0) {
                        count = 1;
                    }
                    int lineEnd = lineStart + count;
                    boolean last = lineEnd >= text.length();
                    int byteEnd;
                    if (last) {
                        byteEnd = base + paraEnd;
                    } else {
                        // Maps the text index back to the raw string by removing the two-char
                        // indent and adding the skipped prefix. E.g. skip 0 with a first line of
                        // 20 chars gives rawNext 18, which is 54 bytes of Chinese in UTF-8. The
                        // max keeps rawNext from moving backwards when the first line holds only
                        // part of the indent.
                        int rawNext = Math.max(rawIndex, skip + (lineEnd - indent.length()));
                        byteEnd = byteStart + raw.substring(rawIndex, rawNext).getBytes(cs).length;
                        rawIndex = rawNext;
                    }
                    lines.add(new Line(text.substring(lineStart, lineEnd), byteStart, byteEnd));
                    byteStart = byteEnd;
                    lineStart = lineEnd;
                }
            }
            pos = paraEnd;
        }
        // Lines per page, e.g. height 2400 with top 108 and bottom 2292 at 72 px per line gives
        // 2184 / 72 = 30. Both max calls keep the result at least 1 and avoid dividing by zero.
        int perPage = Math.max(1, (getContentBottom() - getContentTop()) / Math.max(1, getLineHeight()));
        List<Page> pages = new ArrayList<>();
        Page page = null;
        for (Line line : lines) {
            // A new page starts when the current one is full and takes its start from the line
            // that opens it.
            if (page == null || page.lines.size() >= perPage) {
                page = new Page();
                page.start = line.start;
                pages.add(page);
            }
            page.lines.add(line);
            page.end = line.end;
        }
        if (pages.isEmpty()) {
            // 空章节也给一页，便于翻过
            page = new Page();
            page.start = base;
            page.end = base + data.length;
            pages.add(page);
        }
        return pages;
    }

    /** 第一个结束在offset之后的页（页首偏移属于该页而非上一页），在章节之前时为第一页，之后时为最后一页 */
    private static int findPage(List<Page> pages, int offset) {
        // Picks the first page whose exclusive end is past the offset. With ends 300, 600 and 900,
        // offset 300 gives page 1 and offset 950 gives the last page. layout always returns at
        // least one page, so the result is never -1.
        for (int i = 0; i < pages.size(); i++) {
            Page page = pages.get(i);
            if (offset < page.end) {
                return i;
            }
        }
        return pages.size() - 1;
    }

    private Page getPage(int chapter, int page) {
        List<Page> pages = getPages(chapter);
        // Null when the chapter can't be loaded or the index is out of range.
        return pages == null || page < 0 || page >= pages.size() ? null : pages.get(page);
    }

    private void reportPosition() {
        Page page = getPage(currentChapter, currentPage);
        if (callback != null && page != null) {
            // Passes the chapter index and the page's start and end offsets.
            callback.onSpeechRange(currentChapter, page.start, page.end);
        }
    }

    /** 重新排版，保持当前页的起始偏移 */
    private void relayout() {
        // The current page is taken before the cache is cleared, so its start offset can pick the
        // matching page in the new layout. If there is no current page, the cache stays empty and
        // currentPage is left as it was.
        Page page = getPage(currentChapter, currentPage);
        chapterPages.clear();
        stagedChapter = -1;
        if (page != null) {
            List<Page> pages = getPages(currentChapter);
            currentPage = pages == null ? 0 : findPage(pages, page.start);
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // 翻页

    /** 打开指定章节，position为{起始偏移, 结束偏移} */
    public boolean seekTo(int chapter, int[] position) {
        // Only position[0] is read. On failure the current and staged pages are left unchanged.
        List<Page> pages = getPages(chapter);
        if (pages == null) {
            return false;
        }
        currentChapter = chapter;
        currentPage = findPage(pages, position[0]);
        stagedChapter = -1;
        reportPosition();
        return true;
    }

    /** 暂存下一页；speak为true时朗读该页 */
    public PageLoadResult loadNext(boolean speak) {
        List<Page> pages = getPages(currentChapter);
        if (pages == null) {
            return PageLoadResult.NO_NEXT_PAGE;
        }
        // The next page comes from the same chapter or is the first page of the next chapter.
        // Nothing current changes until turnPage.
        if (currentPage + 1 < pages.size()) {
            stagedChapter = currentChapter;
            stagedPage = currentPage + 1;
        } else if (currentChapter + 1 < getChapters().size()) {
            if (getPages(currentChapter + 1) == null) {
                // A chapter that can't be read is reported through onPageSelected with its index.
                if (callback != null) callback.onPageSelected(currentChapter + 1);
                return PageLoadResult.NEXT_CHAPTER_LOAD_FAILURE;
            }
            stagedChapter = currentChapter + 1;
            stagedPage = 0;
        } else {
            return PageLoadResult.NO_NEXT_PAGE;
        }
        if (speak && callback != null) {
            // getPage can't be null here, since the staged chapter's pages were just loaded.
            callback.onSpeakContent(getPage(stagedChapter, stagedPage).getText());
        }
        return PageLoadResult.LOAD_SUCCESS;
    }

    /** 暂存上一页 */
    public PageLoadResult loadPrev() {
        if (getPages(currentChapter) == null) {
            return PageLoadResult.NO_PRE_PAGE;
        }
        // Moving back across a chapter stages that chapter's last page.
        if (currentPage > 0) {
            stagedChapter = currentChapter;
            stagedPage = currentPage - 1;
        } else if (currentChapter > 0) {
            List<Page> pages = getPages(currentChapter - 1);
            if (pages == null) {
                if (callback != null) callback.onPageSelected(currentChapter - 1);
                return PageLoadResult.PRE_CHAPTER_LOAD_FAILURE;
            }
            stagedChapter = currentChapter - 1;
            stagedPage = pages.size() - 1;
        } else {
            return PageLoadResult.NO_PRE_PAGE;
        }
        return PageLoadResult.LOAD_SUCCESS;
    }

    /** 暂存页成为当前页 */
    public void turnPage() {
        // Without a staged page this does nothing, so a second call with no new load is ignored.
        if (stagedChapter < 0) {
            return;
        }
        boolean chapterChanged = stagedChapter != currentChapter;
        currentChapter = stagedChapter;
        currentPage = stagedPage;
        stagedChapter = -1;
        if (chapterChanged) {
            // 只保留相邻章节的排版
            for (Integer key : new ArrayList<>(chapterPages.keySet())) {
                if (Math.abs(key - currentChapter) > 1) {
                    chapterPages.remove(key);
                }
            }
            if (callback != null) {
                callback.onSeekProgress(currentChapter);
            }
        }
        reportPosition();
    }

    /** 滚动模式：暂存下一页 */
    public boolean loadNextPage() {
        // Scroll mode never speaks, and every failure kind collapses to false.
        return loadNext(false) == PageLoadResult.LOAD_SUCCESS;
    }

    /** 滚动模式：暂存上一页 */
    public boolean loadPrevPage() {
        return loadPrev() == PageLoadResult.LOAD_SUCCESS;
    }

    /** 滚动模式：旧页移出屏幕后，暂存页成为当前页 */
    public void onPageRecycled() {
        turnPage();
    }

    /////////////////////////////////////////////////////////////////////////
    // 绘制

    public void renderTo(Canvas canvas) {
        // The staged page is drawn when there is one, so the incoming page shows during a turn.
        // Pages are read only from the cache here, so nothing is loaded from disk while drawing.
        int chapter = stagedChapter >= 0 ? stagedChapter : currentChapter;
        int index = stagedChapter >= 0 ? stagedPage : currentPage;
        if (background != null && !background.isRecycled()) {
            // The background bitmap is stretched over the whole canvas. Without one, the
            // background color from ReadSettings is used.
            canvas.drawBitmap(background, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
        } else {
            canvas.drawColor(Color.parseColor(ReadSettings.getInstance().getBackgroundColor()));
        }
        List<Page> pages = chapter < 0 ? null : chapterPages.get(chapter);
        // If the page isn't laid out, only the background is drawn.
        if (pages == null || index >= pages.size()) {
            return;
        }
        Page page = pages.get(index);
        // 页眉：章节标题
        float infoSize = infoPaint.getTextSize();
        String title = getTitle(chapter);
        if (title != null) {
            // The chapter title is cut to the number of characters that fit the content width.
            int count = infoPaint.breakText(title, true, width - marginLeft * 2, null);
            canvas.drawText(title, 0, count, marginLeft, marginTop + infoSize, infoPaint);
        }
        // 正文
        int lineHeight = getLineHeight();
        // The first baseline sits one text size below the content top, and later lines step down
        // by the line height.
        float y = getContentTop() + textPaint.getTextSize();
        for (Line line : page.lines) {
            canvas.drawText(line.text, marginLeft, y, textPaint);
            y += lineHeight;
        }
        // 页脚：时间、电量、提示信息、页码
        float footerY = height - marginTop;
        // The left footer shows the time, if set, and the battery, e.g. "12:30  85%". The right
        // footer shows the page number, e.g. "3/12".
        String left = (time == null ? "" : time + "  ") + battery + "%";
        canvas.drawText(left, marginLeft, footerY, infoPaint);
        String right = (index + 1) + "/" + pages.size();
        canvas.drawText(right, width - marginLeft - infoPaint.measureText(right), footerY, infoPaint);
        if (info != null) {
            // The info text is centred one and a half info heights above the footer line.
            canvas.drawText(info, (width - infoPaint.measureText(info)) / 2, footerY - infoSize * 1.5f, infoPaint);
        }
    }

    private String getTitle(int chapter) {
        List<Book> chapters = getChapters();
        // Null outside the chapter list, including -1 before any seekTo.
        return chapter >= 0 && chapter < chapters.size() ? chapters.get(chapter).getTitle() : null;
    }

    public void setBackground(Bitmap background) {
        this.background = background;
    }

    public void setFontParams(int textSize, float lineSpace) {
        // Rebuilding the layout is skipped when both values are unchanged.
        if (this.textSize == textSize && this.lineSpace == lineSpace) {
            return;
        }
        this.textSize = textSize;
        this.lineSpace = lineSpace;
        textPaint.setTextSize(ScreenUtil.dpToPx(textSize));
        relayout();
    }

    public void setMargins(int left, int top) {
        // The top margin also moves the header and footer, so the layout is always rebuilt.
        marginLeft = left;
        marginTop = top;
        relayout();
    }

    public void setColors(int textColor, int titleColor) {
        // Colors don't change the line metrics, so no relayout is needed. They take effect on the
        // next renderTo.
        textPaint.setColor(textColor);
        infoPaint.setColor(titleColor);
    }

    public void setBattery(int battery) {
        // These values are only stored here and are drawn by the next renderTo.
        this.battery = battery;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getCurrentTitle() {
        String title = getTitle(currentChapter);
        return title == null ? "" : title;
    }

    /** {章节, 当前页起始偏移, 当前页结束偏移} */
    public int[] getReadPosition() {
        Page page = getPage(currentChapter, currentPage);
        // Before any page exists this gives {currentChapter, 0, 0}, e.g. {-1, 0, 0} before seekTo.
        return page == null ? new int[] {currentChapter, 0, 0} : new int[] {currentChapter, page.start, page.end};
    }

    /** 当前页的文字 */
    public String getCurrentText() {
        Page page = getPage(currentChapter, currentPage);
        // Loads and lays out the current chapter if it isn't cached, and gives "" if that fails.
        return page == null ? "" : page.getText();
    }

    public void close() {
        // The current indexes are kept, so a later getPages call rebuilds the layout on demand.
        chapterPages.clear();
        stagedChapter = -1;
    }

    /** 释放其他章节的排版，并朗读当前页 */
    public void clearCache() {
        // Keeps only the current chapter's layout and drops the staged page. It then speaks the
        // current page, which re-reads the chapter if it had no layout.
        List<Page> pages = chapterPages.get(currentChapter);
        chapterPages.clear();
        if (pages != null) {
            chapterPages.put(currentChapter, pages);
        }
        stagedChapter = -1;
        if (callback != null) {
            callback.onSpeakContent(getCurrentText());
        }
    }
}
