/*
 * Stores per-host string settings in the storage table of the app database, one row per host and
 * keyword pair. The row id is the hash of the normalized host joined with the keyword, so
 * saveValue, readValue and deleteValue must derive it the same way for a value to be found again;
 * REPLACE makes a save overwrite any row with that id. Typed helpers sit on top: booleans are
 * stored as "true" or removed, ints as decimal text that reads back as 0 when absent. readRecords
 * turns cursors into Record lists, and saveAll writes such lists in one transaction.
 */
package cn.zalnevik.sync.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.zalnevik.App;
import cn.zalnevik.R;
import cn.zalnevik.model.Record;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.UrlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StorageDb {

    private static StorageDb instance;
    /**
     * Shared handle obtained from App once, on the first getInstance call.
     */
    private SQLiteDatabase database;

    private StorageDb() {
        database = App.getDatabase();
    }

    public static StorageDb getInstance() {
        if (instance == null) {
            synchronized (StorageDb.class) {
                if (instance == null) {
                    instance = new StorageDb();
                }
            }
        }
        return instance;
    }

    public List<Record> queryAll() {
        String sql = "select * from storage";
        Cursor cursor = database.rawQuery(sql, new String[0]);
        return readRecords(cursor);
    }

    /**
     * Reads host, keyword, value and time from every remaining row, then closes the cursor, so the
     * caller must not use it afterwards.
     */
    public List<Record> readRecords(Cursor cursor) {
        List<Record> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            int hostIndex = cursor.getColumnIndex("host");
            String host = cursor.getString(hostIndex);
            int keywordIndex = cursor.getColumnIndex("keyword");
            String keyword = cursor.getString(keywordIndex);
            int valueIndex = cursor.getColumnIndex("value");
            String value = cursor.getString(valueIndex);
            int timeIndex = cursor.getColumnIndex("time");
            long time = cursor.getLong(timeIndex);
            Record record = new Record(host, keyword, value, time);
            list.add(record);
        }
        cursor.close();
        return list;
    }

    /**
     * key is a column name placed into the SQL text, while value is bound as the parameter.
     */
    public void deleteByKey(String key, String value) {
        String sql = "delete from storage where " + key + "=?";
        database.execSQL(sql, new Object[]{value});
    }

    public void saveInt(String host, String keyword, int value) {
        String str = String.valueOf(value);
        saveValue(host, keyword, str);
    }

    /**
     * A null host becomes empty and a host containing ":" goes through UrlUtil.getHost2 first; a
     * null value is saved as an empty string, so hasValue then reports true. The time column
     * records the moment of saving.
     */
    public void saveValue(String host, String keyword, String value) {
        if (host == null) {
            host = "";
        } else if (host.contains(":")) {
            host = UrlUtil.getHost2(host);
        }
        String str = null == value ? "" : value;
        // Rows are keyed by the hash of host and keyword
        int key = (host + keyword).hashCode();
        long time = System.currentTimeMillis();
        String sql = "replace into storage(id,time,host,keyword,value) values(?,?,?,?,?)";
        database.execSQL(sql, new Object[]{key, time, host, keyword, str});
    }

    /**
     * True is stored as "true", while false deletes the row, so a false flag reads back as absent
     * rather than as "false".
     */
    public void saveBoolean(String host, String keyword, boolean value) {
        if (value) {
            String str = String.valueOf(value);
            saveValue(host, keyword, str);
        } else {
            deleteValue(host, keyword);
        }
    }

    /**
     * Writes every record in one transaction, using host and keyword exactly as given with no host
     * normalization, and stamps each row with the current time; any exception is logged and the
     * transaction ends without being marked successful, so none of the rows are kept.
     */
    public void saveAll(List<Record> list) {
        database.beginTransaction();
        try {
            for (Record record : list) {
                String host = record.host;
                String keyword = record.keyword;
                String value = record.value;
                int key = (host + keyword).hashCode();
                long time = System.currentTimeMillis();
                String sql = "replace into storage(id,time,host,keyword,value) values(?,?,?,?,?)";
                database.execSQL(sql, new Object[]{key, time, host, keyword, value});
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Normalizes the host as saveValue does and returns null when no row has the derived id; host
     * "h" with keyword "k" looks up "hk".hashCode().
     */
    public String readValue(String host, String keyword) {
        if (host == null) {
            host = "";
        } else if (host.contains(":")) {
            host = UrlUtil.getHost2(host);
        }
        host = host + keyword;
        int key = host.hashCode();
        String sql = "select * from storage where id=?";
        String value = null;
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(key)});
        if (cursor.moveToFirst()) {
            int index = cursor.getColumnIndex("value");
            value = cursor.getString(index);
        }
        cursor.close();
        return value;
    }

    /**
     * Builds default values for several config keys from string resources, read afresh on each
     * call.
     */
    public HashMap<String, String> getDefaults() {
        String ua = ResourceUtil.getStringById(R.string.config_user_agent);
        String forbid = ResourceUtil.getStringById(R.string.config_forbid_app);
        String catalog = ResourceUtil.getStringById(R.string.config_catalog_selector);
        String content = ResourceUtil.getStringById(R.string.config_content_selector);
        String next = ResourceUtil.getStringById(R.string.next_page_matchers);

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("user_agent", ua);
        hashMap.put("forbid_app", forbid);
        hashMap.put("CATALOG_SELECTOR", catalog);
        hashMap.put("CONTENT_SELECTOR", content);
        hashMap.put("", next);

        return hashMap;
    }

    public void storeValue(String host, String keyword, String value) {
        saveValue(host, keyword, value);
    }

    public boolean hasValue(String host, String keyword) {
        String value = readValue(host, keyword);
        return value != null;
    }

    /**
     * Absent values read as 0; stored text that is not an int throws NumberFormatException.
     */
    public int getIntValue(String host, String keyword) {
        String value = readValue(host, keyword);
        return value == null ? 0 : Integer.parseInt(value);
    }

    /**
     * As in deleteByKey, key names a column; rows whose keyword is 'visited' are always excluded
     * from the result.
     */
    public List<Record> queryByColumn(String key, String value) {
        String sql = "select * from storage where " + key + "=?";
        sql += " and keyword!='visited'";
        Cursor cursor = database.rawQuery(sql, new String[]{value});
        return readRecords(cursor);
    }

    public String getValue(String host, String keyword) {
        return readValue(host, keyword);
    }

    /**
     * Derives the id exactly as saveValue does, so it removes the row saveValue wrote for the same
     * pair.
     */
    public void deleteValue(String host, String keyword) {
        if (host == null) {
            host = "";
        } else if (host.contains(":")) {
            host = UrlUtil.getHost2(host);
        }
        host = host + keyword;
        int key = host.hashCode();
        String sql = "delete from storage where id=?";
        database.execSQL(sql, new Object[]{key});
    }
}
