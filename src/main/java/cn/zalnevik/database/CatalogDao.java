/*
 * Keeps each book's chapter list in the catalog table, one row per chapter tagged with its book's
 * id, and maps rows to model2 Book objects. In those objects, id holds the book id, key the
 * chapter url, progress the chapter position and downloaded whether the chapter is saved.
 * replaceAll swaps a book's whole list, saveAll writes a batch in one transaction, and the getters
 * return single titles, lists or a JSON array.
 */
package cn.zalnevik.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.zalnevik.App;
import cn.zalnevik.model2.Book;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogDao {
    private static CatalogDao instance;
    private SQLiteDatabase db = App.getDatabase();

    private CatalogDao() {
    }

    /**
     * Consumes and closes the cursor, so callers pass a fresh query and must not use the cursor
     * afterwards.
     */
    private List<Book> toChapters(Cursor c) {
        List<Book> result = new ArrayList<>();

        while (c.moveToNext()) {
            Book book = new Book();
            book.setId(c.getInt(c.getColumnIndex("bookid")));
            book.setKey(c.getString(c.getColumnIndex("url")));
            book.setTitle(c.getString(c.getColumnIndex("title")));
            book.setProgress(c.getInt(c.getColumnIndex("position")));
            book.setDownloaded(c.getInt(c.getColumnIndex("save")) == 1);
            result.add(book);
        }

        c.close();
        return result;
    }

    /**
     * Writes position and isSaved under names the database columns don't use. On a JSONException,
     * the object is returned with whatever keys were already set.
     */
    private JSONObject toJson(Book book) {
        JSONObject object = new JSONObject();

        try {
            object.put("url", book.getKey());
            object.put("title", book.getTitle());
            object.put("position", book.getProgress());
            object.put("isSaved", book.isDownloaded());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return object;
    }

    public static CatalogDao getInstance() {
        if (instance == null) {
            synchronized (CatalogDao.class) {
                if (instance == null)
                    instance = new CatalogDao();
            }
        }
        return instance;
    }

    public String getTitle(int bookId, int position) {
        // Uses the first row for this book at this chapter position, or returns null when there is
        // none.
        Cursor c = db.rawQuery("select * from catalog where bookid=? and position=?",
                new String[]{String.valueOf(bookId), String.valueOf(position)});
        String title = c.moveToFirst() ? c.getString(c.getColumnIndex("title")) : null;
        c.close();
        return title;
    }

    public String getCatalogJson(String key, String md5) {
        JSONArray array = new JSONArray();
        // The key is hashed the same way BookDao.save builds a book id from its url, so a book's
        // url selects its chapters. A book with no chapters gives "[]".
        List<Book> chapters = getByBook(key.hashCode());
        for (Book chapter : chapters) {
            array.put(toJson(chapter));
        }
        return array.toString();
    }

    public void deleteAll() {
        db.execSQL("delete from catalog", new Object[]{});
    }

    public void deleteByBook(int bookId) {
        db.execSQL("delete from catalog where bookid=?", new Object[]{bookId});
    }

    public void replaceAll(int bookId, List<Book> chapters) {
        // Old rows are removed first, so chapters missing from the new list do not linger.
        deleteByBook(bookId);

        for (Book chapter : chapters) {
            // Each passed chapter object is changed in place to carry the book id before it is
            // saved.
            chapter.setId(bookId);
        }

        saveAll(chapters);
    }

    public void saveAll(List<Book> chapters) {
        // The batch runs in one transaction. A thrown exception is printed and swallowed, and the
        // whole batch is rolled back.
        db.beginTransaction();
        try {
            for (Book c : chapters) {
                int id = c.getId();
                String key = c.getKey();
                String title = c.getTitle();
                int position = c.getProgress();
                int save = c.isDownloaded() ? 1 : 0;
                db.execSQL("replace into catalog(bookid,url,title,save,position) values(?,?,?,?,?)",
                        new Object[]{id, key, title, save, position});
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public String getLastTitle(int bookId) {
        Cursor c = db.rawQuery("select * from catalog where bookid=?",
                new String[]{String.valueOf(bookId)});
        // Takes the last row the query returns, which has no explicit ordering. Returns null when
        // the book has no chapters.
        String title = c.moveToLast() ? c.getString(c.getColumnIndex("title")) : null;
        c.close();
        return title;
    }

    public List<Book> getAll() {
        Cursor c = db.rawQuery("select * from catalog", new String[]{});
        return toChapters(c);
    }

    public List<Book> getByBook(int bookId) {
        Cursor c = db.rawQuery("select * from catalog where bookid=?",
                new String[]{String.valueOf(bookId)});
        return toChapters(c);
    }
}
