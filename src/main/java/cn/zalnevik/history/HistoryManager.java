/*
 * Records visited pages in the history table and reads them back for listing, searching and JSON
 * backup. Each row's id is the url's hashCode, and every insert is a "replace into", so a url
 * keeps one row whose time and title are overwritten on each revisit. All methods share the
 * database from App.getDatabase() through one lazily created instance. toJson and restoreFromArray
 * use the same url, title and time keys, so an exported array can be restored as is.
 */
package cn.zalnevik.history;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.zalnevik.App;
import cn.zalnevik.search.ui.ItemType;
import cn.zalnevik.search.ui.SearchItem;
import cn.zalnevik.settings.AppSettings;
import cn.zalnevik.settings.BrowserSettings;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.UrlUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryManager {

    private static HistoryManager instance;

    private final String internalPrefix = ResourceUtil.getStringById(2131821311);

    private final String altInternalPrefix = ResourceUtil.getStringById(2131821310);

    private SQLiteDatabase database;

    private HistoryManager() {
        database = App.getDatabase();
    }

    /**
     * Each string is a url, and its row is found by the same hashCode id used on insert. Any
     * exception rolls back every delete, because setTransactionSuccessful is then skipped.
     */
    private void deleteIds(List<String> links) {
        database.beginTransaction();
        try {
            for (String link : links) {
                database.execSQL("delete from history where id=?", new Object[]{link.hashCode()});
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * 单例模式
     */
    public static HistoryManager getInstance() {
        // The outer check skips the lock once the instance exists; the inner one stops two callers
        // that both saw null from each creating one.
        if (instance == null) {
            synchronized (HistoryManager.class) {
                if (instance == null) {
                    instance = new HistoryManager();
                }
            }
        }
        return instance;
    }

    public List<BrowseHistoryItem> loadAll() {
        // Newest visit first, since add stamps each row with the current time.
        Cursor cursor = database.rawQuery("select * from history order by time desc", new String[]{});
        List<BrowseHistoryItem> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            String url = cursor.getString(cursor.getColumnIndex("url"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            long time = cursor.getLong(cursor.getColumnIndex("time"));
            items.add(new BrowseHistoryItem(url, title, time));
        }
        cursor.close();
        return items;
    }

    public List<SearchItem> search(String key) {
        List<SearchItem> result = new ArrayList<>();
        // Returns no suggestions when recording is off or UrlUtil.isBareHostPrefix accepts the
        // key.
        if (!AppSettings.getInstance().isRecordEnabled() || UrlUtil.isBareHostPrefix(key)) {
            return result;
        }
        String pattern = "%" + key + "%";
        // At most the ten newest matches, so dropping an exact-url match below can leave nine.
        Cursor cursor = database.rawQuery("select * from history where url like ? or title like ? order by time desc limit 10", new String[]{pattern, pattern});
        while (cursor.moveToNext()) {
            String url = cursor.getString(cursor.getColumnIndex("url"));
            // the exact url being typed is not suggested again
            if (url.equals(key)) {
                continue;
            }
            String title = cursor.getString(cursor.getColumnIndex("title"));
            result.add(new SearchItem(url, title, ItemType.HISTORY));
        }
        cursor.close();
        return result;
    }

    public void clear() {
        // Removes every row in one statement, outside any transaction.
        database.execSQL("delete from history", new Object[]{});
    }

    public void add(String url, String title) {
        if (BrowserSettings.getInstance().isNoRecord()) {
            return;
        }
        // For urls matching isHttpPrefix, a page whose title starts with either internal prefix is
        // not recorded. WebView.getTitle() is null for a page without a title yet, and the title
        // column is NOT NULL, so such a page is not recorded either.
        if (title == null) {
            return;
        }
        if (UrlUtil.isHttpPrefix(url)) {
            if (title.startsWith(internalPrefix) || title.startsWith(altInternalPrefix)) {
                return;
            }
        }
        // The current time replaces any earlier visit's time, so a revisited url moves to the top
        // of loadAll.
        database.execSQL("replace into history(id,time,url,title) values(?,?,?,?)", new Object[]{url.hashCode(), System.currentTimeMillis(), url, title});
    }

    /**
     * Unlike add, keeps each item's own time and ignores the no-record setting; the batch commits
     * as a whole or, on any exception, not at all.
     */
    public void saveAll(List<BrowseHistoryItem> items) {
        database.beginTransaction();
        try {
            for (BrowseHistoryItem item : items) {
                database.execSQL("replace into history(id,time,url,title) values(?,?,?,?)", new Object[]{item.url.hashCode(), item.time, item.url, item.title});
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Parsing finishes before anything is written, so one entry lacking url, title or time throws
     * and none of the array is restored.
     */
    public void restoreFromArray(JSONArray jsonArray) {
        try {
            List<BrowseHistoryItem> items = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonItem = jsonArray.getJSONObject(i);
                String url = jsonItem.getString("url");
                String title = jsonItem.getString("title");
                long time = jsonItem.getLong("time");
                items.add(new BrowseHistoryItem(url, title, time));
            }
            saveAll(items);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONArray toJson() {
        // Exported newest first, in loadAll order; an item that fails to serialize is skipped
        // while the rest still export.
        List<BrowseHistoryItem> items = loadAll();
        JSONArray result = new JSONArray();
        for (BrowseHistoryItem item : items) {
            try {
                JSONObject jsonItem = new JSONObject();
                jsonItem.put("url", item.url);
                jsonItem.put("title", item.title);
                jsonItem.put("time", item.time);
                result.put(jsonItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Expects a JSON array of url strings; malformed JSON throws before deleteIds is reached, so
     * nothing is deleted.
     */
    public void deleteFromJson(String json) {
        try {
            JSONArray jsonArray = new JSONArray(json);
            List<String> links = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                links.add(jsonArray.getString(i));
            }
            deleteIds(links);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
