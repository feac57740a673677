/*
 * Creates and upgrades the app's SQLite schema through SQLiteOpenHelper. A fresh database gets
 * every table from seven create steps run in a fixed order. An upgrade either wipes and rebuilds
 * (book-downloader flavor below version 5) or runs only the steps the old version lacks, plus two
 * one-off migrations tied to exact old versions. All tables but book use an integer id as primary
 * key.
 */
package cn.zalnevik.helper;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.zalnevik.App;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.util.AppFlavor;
import cn.zalnevik.util.PathBuilder;

import java.io.File;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper() {
        // The database file is named data and the schema is at version 11. Raising this number
        // makes the framework call onUpgrade with the stored old version on next open. The null
        // factory selects the default cursor.
        super(App.getAppContext(), "data", null, 11);
    }

    /**
     * Drops history only if present but drops rule, record, catalog, info and site
     * unconditionally, so those five must exist or execSQL throws. It then runs the same seven
     * create steps as onCreate, in the same order.
     */
    private void dropAllTables(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS history");
        sqLiteDatabase.execSQL("DROP TABLE rule");
        sqLiteDatabase.execSQL("DROP TABLE record");
        sqLiteDatabase.execSQL("DROP TABLE catalog");
        sqLiteDatabase.execSQL("DROP TABLE info");
        sqLiteDatabase.execSQL("DROP TABLE site");
        createRecordTables(sqLiteDatabase);
        createTaskTables(sqLiteDatabase);
        createCustomTable(sqLiteDatabase);
        createManifestTables(sqLiteDatabase);
        createAdbTables(sqLiteDatabase);
        createUaSeTables(sqLiteDatabase);
        createHistoryTables(sqLiteDatabase);
    }

    /**
     * UA and SE have identical column sets.
     */
    private void createUaSeTables(SQLiteDatabase sqLiteDatabase) {
        String ua = "CREATE TABLE UA(" +
                "id integer NOT NULL," +
                "time integer NOT NULL," +
                "string varchar NOT NULL," +
                "title varchar NOT NULL," +
                "position varchar NOT NULL," +
                "enabled integer NOT NULL," +
                "PRIMARY KEY(id))";
        sqLiteDatabase.execSQL(ua);
        String se = "CREATE TABLE SE(" +
                "id integer NOT NULL," +
                "time integer NOT NULL," +
                "string varchar NOT NULL," +
                "title varchar NOT NULL," +
                "position varchar NOT NULL," +
                "enabled integer NOT NULL," +
                "PRIMARY KEY(id))";
        sqLiteDatabase.execSQL(se);
    }

    private void createHistoryTables(SQLiteDatabase sqLiteDatabase) {
        String history = "CREATE TABLE history(" +
                "id integer NOT NULL," +
                "time integer NOT NULL," +
                "url varchar NOT NULL," +
                "title varchar NOT NULL," +
                "PRIMARY KEY(id))";
        sqLiteDatabase.execSQL(history);
        String search = "CREATE TABLE search(" +
                "id integer NOT NULL," +
                "time integer NOT NULL," +
                "string varchar NOT NULL," +
                "PRIMARY KEY(id))";
        sqLiteDatabase.execSQL(search);
        String bookmark = "CREATE TABLE bookmark(" +
                "id integer NOT NULL," +
                "time integer NOT NULL," +
                "parent varchar NOT NULL," +
                "url varchar NOT NULL," +
                "title varchar NOT NULL," +
                "position varchar NOT NULL," +
                "PRIMARY KEY(id))";
        sqLiteDatabase.execSQL(bookmark);
        String home = "CREATE TABLE home(" +
                "id integer NOT NULL," +
                "time integer NOT NULL," +
                "url varchar NOT NULL," +
                "title varchar NOT NULL," +
                "icon varchar NOT NULL," +
                "position varchar NOT NULL," +
                "PRIMARY KEY(id))";
        sqLiteDatabase.execSQL(home);
    }

    private void createRecordTables(SQLiteDatabase sqLiteDatabase) {
        // Declaring id as integer with PRIMARY KEY(id) makes it SQLite's rowid alias, so an insert
        // that leaves id out gets the next free number. The same holds for every other table here
        // whose id is integer.
        String record = "CREATE TABLE record(" +
                "id integer NOT NULL," +
                "time integer NOT NULL," +
                "type integer NOT NULL," +
                "url varchar NOT NULL," +
                "title varchar NOT NULL," +
                "icon varchar NOT NULL," +
                "PRIMARY KEY(id))";
        sqLiteDatabase.execSQL(record);
        // Unlike record, menu has no time column and stores position as an integer.
        String menu = "CREATE TABLE menu(" +
                "id integer NOT NULL," +
                "type integer NOT NULL," +
                "itemid integer NOT NULL," +
                "position integer NOT NULL," +
                "PRIMARY KEY(id))";
        sqLiteDatabase.execSQL(menu);
    }

    /**
     * SQLite only lets ALTER TABLE add a NOT NULL column that has a non-null default, so DEFAULT 0
     * is required and every existing book row gets refresh = 0.
     */
    private void addBookRefreshColumn(SQLiteDatabase sqLiteDatabase) {
        String sql = "ALTER TABLE book ADD COLUMN refresh " +
                "integer NOT NULL DEFAULT 0";
        sqLiteDatabase.execSQL(sql);
    }

    /**
     * Creates storage, task, catalog and book. Book is created with refresh already present, which
     * is why the upgrade alters book only when coming from exactly version 4.
     */
    private void createTaskTables(SQLiteDatabase sqLiteDatabase) {
        String storage = "CREATE TABLE storage(" +
                "id integer NOT NULL," +
                "time integer NOT NULL," +
                "host varchar NOT NULL," +
                "keyword varchar NOT NULL," +
                "value varchar NOT NULL," +
                "PRIMARY KEY(id))";
        sqLiteDatabase.execSQL(storage);
        String create = "CREATE TABLE task(" +
                "id integer NOT NULL," +
                "time integer NOT NULL," +
                "type integer NOT NULL," +
                "url varchar NOT NULL," +
                "name varchar NOT NULL," +
                "finish integer NOT NULL," +
                "thread integer NOT NULL," +
                "folder varchar NOT NULL," +
                "ua varchar NOT NULL," +
                "PRIMARY KEY(id))";
        sqLiteDatabase.execSQL(create);
        // AUTOINCREMENT keeps SQLite from reusing ids of deleted catalog rows, at the cost of
        // tracking the highest id in sqlite_sequence.
        String catalog = "CREATE TABLE catalog(" +
                "id integer NOT NULL PRIMARY KEY AUTOINCREMENT," +
                "bookid integer NOT NULL," +
                "url varchar NOT NULL," +
                "title varchar NOT NULL," +
                "save integer NOT NULL," +
                "position integer NOT NULL)";
        sqLiteDatabase.execSQL(catalog);
        // Book's id is varchar, so it is not a rowid alias and every insert must supply the id
        // itself. NOT NULL rejects a missing one.
        String book = "CREATE TABLE book(" +
                "id varchar NOT NULL," +
                "time integer NOT NULL," +
                "type integer NOT NULL," +
                "url varchar NOT NULL," +
                "name varchar NOT NULL," +
                "position integer NOT NULL," +
                "address integer NOT NULL," +
                "next varchar NOT NULL," +
                "author varchar NOT NULL," +
                "icon varchar NOT NULL," +
                "refresh integer NOT NULL," +
                "PRIMARY KEY(id))";
        sqLiteDatabase.execSQL(book);
    }

    private void createCustomTable(SQLiteDatabase sqLiteDatabase) {
        String custom = "CREATE TABLE custom(" +
                "id integer NOT NULL," +
                "time integer NOT NULL," +
                "type integer NOT NULL," +
                "value varchar NOT NULL," +
                "title varchar NOT NULL," +
                "PRIMARY KEY(id))";
        sqLiteDatabase.execSQL(custom);
    }

    private void createManifestTables(SQLiteDatabase sqLiteDatabase) {
        // Manifest is created with js, html and system already included, so migrateToVersion7,
        // which adds those three columns, must not run on a table made here.
        String manifest = "CREATE TABLE manifest(" +
                "id integer NOT NULL," +
                "time integer NOT NULL," +
                "type integer NOT NULL," +
                "version integer NOT NULL," +
                "enable integer NOT NULL," +
                "host varchar NOT NULL," +
                "name varchar NOT NULL," +
                "home varchar NOT NULL," +
                "brief varchar NOT NULL," +
                "author varchar NOT NULL," +
                "icon varchar NOT NULL," +
                "js integer NOT NULL," +
                "html integer NOT NULL," +
                "system integer NOT NULL," +
                "PRIMARY KEY(id))";
        sqLiteDatabase.execSQL(manifest);
        String html = "CREATE TABLE html(" +
                "id integer NOT NULL," +
                "time integer NOT NULL," +
                "appid integer NOT NULL," +
                "enable integer NOT NULL," +
                "keyword varchar NOT NULL," +
                "regex varchar NOT NULL," +
                "url varchar NOT NULL," +
                "name varchar NOT NULL," +
                "debug varchar NOT NULL," +
                "PRIMARY KEY(id))";
        sqLiteDatabase.execSQL(html);
        // The js table repeats html's columns and adds runat.
        String js = "CREATE TABLE js(" +
                "id integer NOT NULL," +
                "time integer NOT NULL," +
                "appid integer NOT NULL," +
                "enable integer NOT NULL," +
                "keyword varchar NOT NULL," +
                "regex varchar NOT NULL," +
                "url varchar NOT NULL," +
                "name varchar NOT NULL," +
                "debug varchar NOT NULL," +
                "runat varchar NOT NULL," +
                "PRIMARY KEY(id))";
        sqLiteDatabase.execSQL(js);
        String res = "CREATE TABLE res(" +
                "id integer NOT NULL," +
                "time integer NOT NULL," +
                "appid integer NOT NULL," +
                "enable integer NOT NULL," +
                "url varchar NOT NULL," +
                "name varchar NOT NULL," +
                "mime varchar NOT NULL," +
                "encoding varchar NOT NULL," +
                "PRIMARY KEY(id))";
        sqLiteDatabase.execSQL(res);
    }

    // Adds the new manifest columns, rewrites stored patterns and asset urls,
    // and moves resource files from hash-named paths to their new location.
    private void migrateToVersion7(SQLiteDatabase sqLiteDatabase) {
        // Each ALTER gives existing manifest rows 0 through DEFAULT 0.
        String sql1 = "ALTER TABLE manifest ADD COLUMN js " +
                "integer NOT NULL DEFAULT 0";
        sqLiteDatabase.execSQL(sql1);
        String sql2 = "ALTER TABLE manifest ADD COLUMN html " +
                "integer NOT NULL DEFAULT 0";
        sqLiteDatabase.execSQL(sql2);
        String sql3 = "ALTER TABLE manifest ADD COLUMN system " +
                "integer NOT NULL DEFAULT 0";
        sqLiteDatabase.execSQL(sql3);
        // In Java source "\\?" becomes the SQL literal '\?', so replace() turns each
        // backslash-question pair into a bare question mark. The next statement turns each '.*'
        // into '*'. Traced: a\?b.* becomes a?b.* and then a?b*.
        String sql4 = "update " + "html" + " set regex=replace(regex,'\\?','?')";
        sqLiteDatabase.execSQL(sql4);
        String sql5 = "update " + "html" + " set regex=replace(regex,'.*','*')";
        sqLiteDatabase.execSQL(sql5);
        // Regex values in js get the same two rewrites as html.
        String sql6 = "update " + "js" + " set regex=replace(regex,'\\?','?')";
        sqLiteDatabase.execSQL(sql6);
        String sql7 = "update " + "js" + " set regex=replace(regex,'.*','*')";
        sqLiteDatabase.execSQL(sql7);
        // replace() rewrites every occurrence in each url and icon, not just a leading one.
        String sql8 = "update " + "record" + " " +
                "set url=replace(url,'android_asset','meta_asset')";
        sqLiteDatabase.execSQL(sql8);
        String sql9 = "update " + "record" + " " +
                "set icon=replace(icon,'android_asset','meta_asset')";
        sqLiteDatabase.execSQL(sql9);
        String select = "select url from res";
        Cursor cursor = sqLiteDatabase.rawQuery(select, new String[]{});
        while (cursor.moveToNext()) {
            String url = cursor.getString(cursor.getColumnIndex("url"));
            // The old location is resDir plus the decimal String.hashCode of the url, which can
            // carry a minus sign. The new one comes from PathBuilder.buildPath.
            String from = StoragePaths.resDir + "/" + url.hashCode();
            String to = PathBuilder.buildPath(url);
            File file = new File(from);
            // Rows whose old file is missing are skipped without error.
            if (file.exists()) {
                file.renameTo(new File(to));
            }
        }
        cursor.close();
    }

    private void createAdbTables(SQLiteDatabase sqLiteDatabase) {
        String filter = "CREATE TABLE adb(" +
                "id integer NOT NULL," +
                "time integer NOT NULL," +
                "type varchar NOT NULL," +
                "host varchar NOT NULL," +
                "rule varchar NOT NULL," +
                "origin varchar NOT NULL," +
                "enable integer NOT NULL," +
                "PRIMARY KEY(id))";
        sqLiteDatabase.execSQL(filter);
        String source = "CREATE TABLE adbsrc(" +
                "id integer NOT NULL," +
                "time integer NOT NULL," +
                "url varchar NOT NULL," +
                "name varchar NOT NULL," +
                "enable integer NOT NULL," +
                "PRIMARY KEY(id))";
        sqLiteDatabase.execSQL(source);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        createRecordTables(sqLiteDatabase);
        createTaskTables(sqLiteDatabase);
        createCustomTable(sqLiteDatabase);
        createManifestTables(sqLiteDatabase);
        createAdbTables(sqLiteDatabase);
        createUaSeTables(sqLiteDatabase);
        createHistoryTables(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // For the book-downloader flavor, any version below 5 is wiped and rebuilt instead of
        // stepped through.
        if (oldVersion < 5 && AppFlavor.isBookDownloader()) {
            dropAllTables(sqLiteDatabase);
        } else {
            if (oldVersion < 4) createTaskTables(sqLiteDatabase);
            if (oldVersion < 6) createCustomTable(sqLiteDatabase);
            if (oldVersion < 7) createManifestTables(sqLiteDatabase);
            // Only an old version of exactly 4 gets the ALTER. Below 4, book was just created with
            // refresh, and adding it again would fail as a duplicate column.
            if (oldVersion == 4) addBookRefreshColumn(sqLiteDatabase);
            // Only an old version of exactly 7 is migrated. Below 7, the manifest, html, js and
            // res tables were just created with the new columns, which the ALTERs would duplicate.
            if (oldVersion == 7) migrateToVersion7(sqLiteDatabase);
            if (oldVersion < 9) createAdbTables(sqLiteDatabase);
            if (oldVersion < 10) createUaSeTables(sqLiteDatabase);
            if (oldVersion < 11) createHistoryTables(sqLiteDatabase);
        }
    }
}
