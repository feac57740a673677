/*
 * Reads and writes saved books in the book table of the app's shared SQLite database, mapping each
 * row to a BookInfo. save and saveAll write whole rows stamped with the current time,
 * updateProgress changes only the reading position, and loadAll lists books with the most recently
 * saved first. Deleting a book also deletes its chapters through CatalogDao, whose bookid values
 * use the same url-hash id.
 */
package cn.zalnevik.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.zalnevik.App;
import cn.zalnevik.model.BookInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton over the book table. Rows are keyed by the hash code of the book's url.
 */
public class BookDao {
    private static BookDao instance;
    /**
     * Taken from App once, when the singleton is built; every query in this class runs on this
     * handle.
     */
    private SQLiteDatabase db = App.getDatabase();

    private BookDao() {
    }

    /**
     * Builds the single instance lazily on the first call; later calls return the same object.
     */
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
        // Ordered by the time column that save stamps, so the most recently saved book comes
        // first; updateProgress leaves time alone and does not reorder the list. An empty table
        // yields an empty list.
        Cursor c = db.rawQuery("select * from book order by time desc", new String[]{});

        while (c.moveToNext()) {
            BookInfo book = new BookInfo();
            // Column names differ from the model: id is the source id, address the chapter offset,
            // position the chapter index, icon the cover url, and refresh holds 1 for a finished
            // book.
            book.setSourceId(c.getInt(c.getColumnIndex("id")));
            book.setType(c.getInt(c.getColumnIndex("type")));
            book.setUrl(c.getString(c.getColumnIndex("url")));
            book.setName(c.getString(c.getColumnIndex("name")));
            book.setChapterOffset(c.getInt(c.getColumnIndex("address")));
            book.setNextPageUrl(c.getString(c.getColumnIndex("next")));
            book.setAuthor(c.getString(c.getColumnIndex("author")));
            book.setCoverUrl(c.getString(c.getColumnIndex("icon")));
            book.setChapterIndex(c.getInt(c.getColumnIndex("position")));
            book.setFinished(c.getInt(c.getColumnIndex("refresh")) == 1);
            result.add(book);
        }

        c.close();
        return result;
    }

    public void deleteById(int id) {
        db.execSQL("delete from book where id=?", new Object[]{id});
        // Catalog rows carry the book id as bookid, so the same id also removes this book's
        // chapters.
        CatalogDao.getInstance().deleteByBook(id);
    }

    public void updateProgress(int chapterIndex, int chapterOffset, int id) {
        // position holds the chapter index and address holds the offset within that chapter,
        // matching the mapping in loadAll and getById.
        db.execSQL("update book set position=?,address=? where id=?",
                new Object[]{chapterIndex, chapterOffset, id});
    }

    public void save(BookInfo book) {
        // The same url always yields the same id, so saving an existing book replaces its row. A
        // null url throws here.
        int id = book.getUrl().hashCode();
        // Stamping the current time moves this book to the top of loadAll.
        long time = System.currentTimeMillis();
        int type = book.getType();
        String url = book.getUrl();
        String name = book.getName();
        int position = book.getChapterIndex();
        int address = book.getChapterOffset();
        // A missing next page url falls back to the url. A missing author or cover url is stored as
        // an empty string.
        String next = book.getNextPageUrl() == null ? url : book.getNextPageUrl();
        String author = book.getAuthor() == null ? "" : book.getAuthor();
        String icon = book.getCoverUrl() == null ? "" : book.getCoverUrl();
        int refresh = book.isFinished() ? 1 : 0;
        db.execSQL("replace into book(" +
                        "id,time,type,url,name,position," +
                        "address,next,author,icon,refresh" +
                        ") values(?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{
                        id, time, type, url, name, position,
                        address, next, author, icon, refresh
                });
    }

    public void saveAll(List<BookInfo> books) {
        // All rows go in one transaction. If any save throws, for example on a null url, the
        // exception is printed, setTransactionSuccessful is skipped, and endTransaction rolls back
        // every row of the batch. The caller gets no signal of the failure.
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

    public BookInfo getById(int id) {
        // Returns null when no row has this id. The source id is set from the argument, which
        // equals the stored id column.
        Cursor c = db.rawQuery("select * from book where id=?", new String[]{String.valueOf(id)});
        BookInfo book = null;
        if (c.moveToFirst()) {
            book = new BookInfo();
            book.setSourceId(id);
            book.setType(c.getInt(c.getColumnIndex("type")));
            book.setUrl(c.getString(c.getColumnIndex("url")));
            book.setName(c.getString(c.getColumnIndex("name")));
            book.setChapterOffset(c.getInt(c.getColumnIndex("address")));
            book.setNextPageUrl(c.getString(c.getColumnIndex("next")));
            book.setAuthor(c.getString(c.getColumnIndex("author")));
            book.setCoverUrl(c.getString(c.getColumnIndex("icon")));
            book.setChapterIndex(c.getInt(c.getColumnIndex("position")));
            book.setFinished(c.getInt(c.getColumnIndex("refresh")) == 1);
        }
        c.close();
        return book;
    }
}
