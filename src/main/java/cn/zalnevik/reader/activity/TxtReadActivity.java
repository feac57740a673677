/*
 * Reads a plain-text book whose chapters are kept in CatalogDao and, when none are stored, found
 * by parsing the file in a background task. loadBook loads the stored catalog and then starts
 * ChapterLoadTask in both branches; the task either parses and saves chapters or only rebuilds the
 * offset-to-line and line-to-offset maps. onPageShown uses those maps and the current chapter's
 * "start,end" key to size the bottom seek bar and place its progress, and onSpeechRange saves the
 * reading position as it moves.
 */
package cn.zalnevik.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;

import cn.zalnevik.database.BookDao;
import cn.zalnevik.database.CatalogDao;
import cn.zalnevik.model2.Book;
import cn.zalnevik.page.TxtChapterParser;
import cn.zalnevik.reader.view.read.LeftView;

import java.util.HashMap;
import java.util.List;

public class TxtReadActivity extends BaseReadActivity {
    /**
     * Refresh and load-more do nothing here, getBookId returns null, and a selected index at or
     * past the chapter count is ignored.
     */
    private LeftView.ChapterListener chapterListener = new LeftView.ChapterListener() {
        @Override
        public String getBookId() {
            return null;
        }

        @Override
        public void onRefresh() {
        }

        @Override
        public void onLoadMore(boolean isForMulu) {
        }

        @Override
        public void onChapterSelected(int index) {
            if (index < book.getChapters().size()) {
                openCatalogChapter(index);
            }
        }
    };

    @Override
    protected void onSpeechRange(int offset, int pageStart, int pageEnd) {
        // A pageEnd of 0 is ignored. Otherwise offset and the page start are kept in memory and
        // saved under the book's source id, so a rebuilt page keeps its first line.
        if (pageEnd != 0) {
            book.setChapterIndex(offset);
            book.setChapterOffset(pageStart);
            BookDao.getInstance().updateProgress(offset, pageStart, book.getSourceId());
        }
    }

    @Override
    protected void onChapterSelected(int index) {
        super.onChapterSelected(index);
        controlListener.setLoading(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onReadExit() {
        super.onReadExit();
        // finish() runs after the base exit handling, so leaving the reader also closes this
        // activity.
        finish();
    }

    @Override
    public void loadBook() {
        super.loadBook();
        if (book == null) return;
        // The chapter list is filled from the database before the branch, so when chapters were
        // saved earlier the task sees a non-empty list and only rebuilds the line maps.
        book.setChapters(CatalogDao.getInstance().getByBook(book.getSourceId()));
        if (book.getChapters().size() == 0) {
            // With no stored chapters the loading state stays on until the task's onPostExecute
            // sets the parsed list.
            new ChapterLoadTask().execute();
        } else {
            book.setChapterIndex(helper.getValidChapterIndex(book));
            catalogView.setList(book.getChapters());
            catalogView.jumpTo(book.getChapterIndex());
            controlListener.setLoading(false);
            new ChapterLoadTask().execute();
        }
    }

    @Override
    protected void onPageShown() {
        super.onPageShown();
        // Until the background task has built the maps and the chapter list, the seek bar is left
        // untouched.
        if (chapterMap == null || chapterMap.size() == 0 || book.getChapters().size() == 0) {
            return;
        }
        int chapterIndex = book.getChapterIndex();
        int position = book.getChapterOffset();
        // the chapter key holds its "start,end" range
        String[] ranges = ((Book) book.getChapters().get(chapterIndex)).getKey().split(",");
        int start = Integer.parseInt(ranges[0]);
        int end = Integer.parseInt(ranges[1]);
        int startLine = chapterMap.get(start) != null ? chapterMap.get(start) : 0;
        int endLine = chapterMap.get(end) != null ? chapterMap.get(end) : chapterMap.size() - 1;
        chapterBase = startLine;
        int max = endLine - startLine;
        bottomView.setMax(max);
        // Positions outside the half-open range from start to end leave the seek bar at its old
        // progress, though its maximum is already updated.
        if (position < start || position >= end) {
            return;
        }
        int progress = end > start ? (int) ((long) (position - start) * max / (end - start)) : 0;
        bottomView.setProgress(progress);

    }

    @Override
    public void initListeners() {
        super.initListeners();
        catalogView.setListener(chapterListener);
        catalogView.onLoadEnd();
        topView.hideButtons();
    }

    /**
     * Runs the parsing off the main thread and assigns chapterMap and pageOffsets from there.
     */
    private class ChapterLoadTask extends AsyncTask<Void, Integer, List<Book>> {
        @Override
        protected List<Book> doInBackground(Void... params) {
            TxtChapterParser parser = new TxtChapterParser(book.getUrl());
            List<Book> chapters = null;
            if (book.getChapters().size() == 0) {
                chapters = parser.getChapters();
                CatalogDao.getInstance().replaceAll(book.getSourceId(), chapters);
            } else {
                parser.rebuildLineMaps();
            }
            // Both maps are read from the parser in either branch, so onPageShown can use them
            // once the task has run.
            chapterMap = parser.getOffsetToLine();
            pageOffsets = parser.getLineToOffset();
            return chapters;
        }

        @Override
        protected void onPostExecute(List<Book> bookChapters) {
            // The task returns null when chapters were already stored, so then only the maps
            // change and the catalog set by loadBook stays as it is.
            if (bookChapters == null || bookChapters.size() == 0) {
                return;
            }
            book.setChapters(bookChapters);
            int chapterIndex = helper.getValidChapterIndex(book);
            book.setChapterIndex(chapterIndex);
            catalogView.setList(bookChapters);
            catalogView.jumpTo(chapterIndex);
            controlListener.setLoading(false);
        }
    }
}
