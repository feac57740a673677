package cn.zalnevik.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.zalnevik.App;
import cn.zalnevik.model.BookInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton over the book table. Rows are keyed by the hash code of the book's url, which BookInfo
 * holds as author.
 */
public class BookDao {
    private static BookDao instance;
    private SQLiteDatabase db = App.getDatabase();

    private BookDao() {
    }

    public static BookDao getInstance() {
        if (instance == null) {
            synchronized (CatalogDao.class) {
                if (instance == null)
                    instance = new BookDao();
            }
        }
        return instance;
    }

    public List<BookInfo> loadAll() {
        List<BookInfo> result = new ArrayList<>();
        // Newest saves come first, because save() stamps time on every write. This column-to-field
        // mapping must stay in step with save() and getById().
        Cursor c = db.rawQuery("select * from book order by time desc", new String[]{});

        while (c.moveToNext()) {
            BookInfo book = new BookInfo();
            book.setSourceId(c.getInt(c.getColumnIndex("id")));
            book.setChapterCount(c.getInt(c.getColumnIndex("type")));
            book.setAuthor(c.getString(c.getColumnIndex("url")));
            book.setCover(c.getString(c.getColumnIndex("name")));
            book.setLastChapter(c.getInt(c.getColumnIndex("address")));
            book.setTag(c.getString(c.getColumnIndex("next")));
            book.setTitle(c.getString(c.getColumnIndex("author")));
            book.setCoverUrl(c.getString(c.getColumnIndex("icon")));
            book.setProgress(c.getInt(c.getColumnIndex("position")));
            book.setFinished(c.getInt(c.getColumnIndex("refresh")) == 1);
            result.add(book);
        }

        c.close();
        return result;
    }

    public void deleteById(int id) {
        db.execSQL("delete from book where id=?", new Object[]{id});
        // Chapter rows are keyed by the book id, so they are removed along with the book.
        CatalogDao.getInstance().deleteByBook(id);
    }

    public void updateProgress(int progress, int lastChapter, int id) {
        db.execSQL("update book set position=?,address=? where id=?",
                new Object[]{progress, lastChapter, id});
    }

    public void save(BookInfo book) {
        // The same url always yields the same id, so saving an existing book replaces its row. A
        // null author throws here.
        int id = book.getAuthor().hashCode();
        long time = System.currentTimeMillis();
        int type = book.getChapterCount();
        String url = book.getAuthor();
        String name = book.getCover();
        int position = book.getProgress();
        int address = book.getLastChapter();
        // A missing tag falls back to the url. A missing title or cover url is stored as an empty
        // string.
        String next = book.getTag() == null ? url : book.getTag();
        String author = book.getTitle() == null ? "" : book.getTitle();
        String icon = book.getCoverUrl() == null ? "" : book.getCoverUrl();
        int refresh = book.isFinished() ? 1 : 0;
        // replace overwrites every column, including position and address, with the values in the
        // passed object.
        db.execSQL("replace into book(" +
                        "id,time,type,url,name,position," +
                        "address,next,author,icon,refresh" +
                        ") values(?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{
                        id, time, type, url, name, position,
                        address, next, author, icon, refresh
                });
    }

    /**
     * All or nothing: any failure rolls back every row and is only printed, so the caller cannot
     * tell.
     */
    public void saveAll(List<BookInfo> books) {
        db.beginTransaction();
        try {
            for (BookInfo book : books) {
                save(book);
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns null when no row has this id.
     */
    public BookInfo getById(int id) {
        Cursor c = db.rawQuery("select * from book where id=?", new String[]{String.valueOf(id)});
        BookInfo book = null;
        if (c.moveToFirst()) {
            book = new BookInfo();
            book.setSourceId(id);
            book.setChapterCount(c.getInt(c.getColumnIndex("type")));
            book.setAuthor(c.getString(c.getColumnIndex("url")));
            book.setCover(c.getString(c.getColumnIndex("name")));
            book.setLastChapter(c.getInt(c.getColumnIndex("address")));
            book.setTag(c.getString(c.getColumnIndex("next")));
            book.setTitle(c.getString(c.getColumnIndex("author")));
            book.setCoverUrl(c.getString(c.getColumnIndex("icon")));
            book.setProgress(c.getInt(c.getColumnIndex("position")));
            book.setFinished(c.getInt(c.getColumnIndex("refresh")) == 1);
        }
        c.close();
        return book;
    }
}
