/*
 * Joins a book's cached chapter files into one output file off the UI thread, then reports success
 * to the callback on the UI thread. dir, path, books and callback must be set before execute.
 * Chapters are appended in list order, and a chapter with no cache file is skipped without failing
 * the merge.
 */
package cn.zalnevik.task;

import android.os.AsyncTask;

import cn.zalnevik.model2.Book;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * 合并所有章节到一个文件
 *
 */
public class BookMergeTask extends AsyncTask<Void, Void, Boolean> {

    private String dir;
    private String path;
    private Callback callback;
    private List<Book> books;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        callback.onResult(aBoolean);
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setBooks(List<Book> books) {
        this.books = books;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {

        // Any existing file at path is deleted first so the appends start from an empty file. If
        // the file cannot be recreated, the task returns false.
        File saveFile = new File(this.path);
        saveFile.delete();
        if (!saveFile.exists()) {
            try {
                saveFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saveFile.exists()) {
            return false;
        }

        for (Book book : books) {

            File cacheFile = new File(dir + "/" + book.getKey().hashCode());
            if (!cacheFile.exists()) {
                continue;
            }
            // The output is opened in append mode for each chapter. A read or write error deletes
            // the partial output and returns false.
            try (FileInputStream fis = new FileInputStream(cacheFile);
                 FileOutputStream fos = new FileOutputStream(path, true)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = fis.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }
                fos.flush();
            } catch (IOException e) {
                e.printStackTrace();
                saveFile.delete();
                return false;
            }
        }

        // An output of 100 bytes or less, such as when every cache file was missing, is deleted
        // and counted as a failure.
        if (saveFile.length() <= 100) {
            saveFile.delete();
            return false;
        }
        return true;
    }

    public interface Callback {
        void onResult(boolean success);
    }
}
