/*
 * Checks, through the app's shared database, that each table in TABLES accepts an insert of every
 * column its store writes, an update of its last column, and a delete by id. For each table the
 * test inserts a row with id 424242 and "1" in every other column, sets the last column to "2" and
 * counts the matching rows. It then deletes the row and checks that none is left with that id.
 */
package cn.zalnevik.helper;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zalnevik.App;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /** Each table with the columns its store writes; the last column is the one updated. */
    private static final String[][] TABLES = {
            {"storage", "id,time,host,keyword,value"}, {"bookmark", "id,time,parent,url,title,position"},
            {"history", "id,time,url,title"}, {"search", "id,time,string"},
            {"home", "id,time,url,title,icon,position"}, {"record", "id,time,type,url,title,icon"},
            {"menu", "id,type,itemid,position"}, {"task", "id,time,type,url,name,finish,thread,folder,ua"},
            {"catalog", "id,bookid,url,title,save,position"},
            {"book", "id,time,type,url,name,position,address,next,author,icon,refresh"},
            {"custom", "id,time,type,value,title"},
            {"manifest", "id,time,type,version,enable,host,name,home,brief,author,icon,js,html,system"},
            {"html", "id,time,appid,enable,keyword,regex,url,name,debug"},
            {"js", "id,time,appid,enable,keyword,regex,url,name,debug,runat"},
            {"res", "id,time,appid,enable,url,name,mime,encoding"},
            {"adb", "id,time,type,host,rule,origin,enable"}, {"adbsrc", "id,time,url,name,enable"},
            {"UA", "id,time,string,title,position,enabled"}, {"SE", "id,time,string,title,position,enabled"},
    };

    /**
     * Returns the single count(*) value for the table. The where text is pasted into the SQL as it
     * stands, so callers pass literal conditions. Try-with-resources closes the cursor even when
     * an assertion fails.
     */
    private static long count(SQLiteDatabase db, String table, String where) {
        try (Cursor c = db.rawQuery("select count(*) from " + table + " where " + where, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Test
    public void everyTableTakesInsertUpdateAndRemove() {
        SQLiteDatabase db = App.getDatabase();
        for (String[] table : TABLES) {
            String[] columns = table[1].split(",");
            Object[] values = new Object[columns.length];
            values[0] = 424242;
            for (int i = 1; i < columns.length; i++) {
                values[i] = "1";
            }
            // Builds one placeholder per column. With 5 columns, new char[4] is four NUL
            // characters, and each becomes ",?", which gives "?,?,?,?,?".
            String marks = "?" + new String(new char[columns.length - 1]).replace("\0", ",?");
            // The id goes in as the number 424242 and every other column as the text "1", bound in
            // the order the column list names them.
            db.execSQL("insert into " + table[0] + "(" + table[1] + ") values(" + marks + ")", values);
            String last = columns[columns.length - 1];
            db.execSQL("update " + table[0] + " set " + last + "=? where id=?", new Object[]{"2", 424242});
            // Matching both '2' and 2 finds the value whether the column's affinity stored the
            // bound "2" as text or as a number. The count has to be exactly 1, the row just
            // updated. The table name is the failure message, so a failing table is named.
            assertEquals(table[0], 1, count(db, table[0], last + "='2' or " + last + "=2"));
            db.execSQL("delete from " + table[0] + " where id=?", new Object[]{424242});
            // The delete must leave no row with the id, so the same id can be reused for the next
            // table and by later runs.
            assertEquals(table[0], 0, count(db, table[0], "id=424242"));
        }
    }
}
