/*
 * Walks a chapter list in the background, asks the shared ChapterDownloader to cache each chapter,
 * stores the result on the Book and publishes it to the UI thread. Before execute, set the source
 * id, the books handed to the downloader and the listener. The list to walk is the first execute
 * argument.
 */
package cn.zalnevik.task;

import android.os.AsyncTask;

import cn.zalnevik.model2.Book;
import cn.zalnevik.chapter.ChapterDownloader;

import java.util.List;

/**
 * 本地缓存的检查
 *
 */

public class BookCheckTask extends AsyncTask<List<Book>, Book, Boolean> {

    private int sourceId;
    private Listener listener;
    private List<Book> books;

    public void setSourceId(int bookId) {
        this.sourceId = bookId;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setBooks(List<Book> books) {
        this.books = books;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        listener.onCheckDone(aBoolean);
    }

    @Override
    protected void onProgressUpdate(Book... values) {
        listener.onBookChecked(values[0]);
    }

    protected final Boolean doInBackground(List<Book>... urls) {

        ChapterDownloader.getInstance().setBookId(sourceId);
        ChapterDownloader.getInstance().setChapters(books);

        int errorCount = 0;
        for (int i = 0; i < urls[0].size(); i++) {
            Book book = urls[0].get(i);
            boolean success = ChapterDownloader.getInstance().cacheChapter(book);
            boolean temp = success;
            book.setDownloaded(temp);
            publishProgress(book);
            if (!success) {
                errorCount++;
            }

            // Both limits must be exceeded. With 200 chapters the 61st failure stops the run; with
            // 100 or fewer it takes 31 failures.
            if (errorCount > urls[0].size() * 0.3 && errorCount > 30) {
                return false;
            }
            // A cancelled task returns null. AsyncTask then calls onCancelled instead of
            // onPostExecute, so onCheckDone is not called.
            if (isCancelled()) {
                return null;
            }
        }
        return true;
    }

    public interface Listener {
        void onBookChecked(Book book);

        void onCheckDone(boolean success);
    }
}
