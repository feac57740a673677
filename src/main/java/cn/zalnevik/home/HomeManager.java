/*
 * Stores shortcut entries (url, title, icon, position) in the home table and serves them for
 * display, lookup, JSON backup and restore. Each row's id is the url's hashCode, so saveItems,
 * which runs one "replace into" per item inside a single transaction, keeps one row per url, and
 * lookups and deletes find rows by that same hash. After a committed save the items can be handed
 * to BackupManager2, and a background thread downloads missing http icons into files named by the
 * icon url's hashCode. loadAll orders rows by position, which the four-argument HomeItem
 * constructor copies from time, so defaults added with rising times keep their array order.
 */
package cn.zalnevik.home;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.text.TextUtils;

import cn.zalnevik.App;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.sync.BackupManager2;
import cn.zalnevik.settings.HomeSettings;
import cn.zalnevik.util.AppFlavor;
import cn.zalnevik.util.Edition;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.StreamUtils;
import cn.zalnevik.util.UrlChecker;
import cn.zalnevik.util.UrlUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeManager {

    private static HomeManager instance;

    private SQLiteDatabase database;

    private HomeManager() {
        database = App.getDatabase();
    }

    /**
     * Each call starts one thread that walks the caller's list and downloads icons one after
     * another; non-http icons and icons already on disk are skipped, so repeated saves do not
     * fetch them again.
     */
    private void cacheIcons(final List<HomeItem> items) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (HomeItem item : items) {
                    String icon = item.icon;
                    if (!UrlChecker.isHttpUrl(icon)) {
                        continue;
                    }
                    // The file name comes from icon.hashCode(), so the same icon url maps to the
                    // same file on every call.
                    String filePath = String.format(StoragePaths.iconPathPattern, icon.hashCode());
                    File f = new File(filePath);
                    if (!f.exists()) {
                        downloadIcon(icon);
                    }
                }
            }
        }).start();
    }

    private void deleteItems(List<HomeItem> items) {
        database.beginTransaction();
        try {
            for (HomeItem item : items) {
                // Only url is read, so items built from a url alone, as remove and removeFromJson
                // build them, are enough.
                database.execSQL("delete from home where id=?", new Object[]{item.url.hashCode()});
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            // The finally block still runs before this return, ending the transaction and
            // discarding the deletes.
            return;
        } finally {
            database.endTransaction();
        }
        // Backup runs only when the deletes committed.
        BackupManager2.getInstance().backupHistory(items, false);
    }

    private boolean downloadIcon(String href) {
        boolean bool = false;
        HttpURLConnection urlConnection = null;
        InputStream in = null;
        try {
            URL url = new URL(href);
            urlConnection = (HttpURLConnection) url.openConnection();
            in = new BufferedInputStream(urlConnection.getInputStream());
            Bitmap tmp = BitmapFactory.decodeStream(in);
            // Crops and scales to 120 by 120 and recycles the decoded source; a null result saves
            // nothing and the method returns false.
            Bitmap image = ThumbnailUtils.extractThumbnail(tmp, 120, 120, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            if (image != null) {
                FileUtils.saveBitmapToCache(href, image);
                bool = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Stream and connection are released whether the download succeeded or threw.
            StreamUtils.closeQuietly(in);
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return bool;
    }

    /**
     * 单例模式
     */
    public static HomeManager getInstance() {
        // The outer check avoids the lock once the instance exists; the inner one keeps two
        // callers that both saw null from building two instances.
        if (instance == null) {
            synchronized (HomeManager.class) {
                if (instance == null) {
                    instance = new HomeManager();
                }
            }
        }
        return instance;
    }

    public HomeItem findByUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        HomeItem item = null;
        // Looks up by the hash id; the returned item carries the argument url rather than the
        // stored column, and null comes back when no row matches.
        Cursor cursor = database.rawQuery("select * from home where id=?", new String[]{String.valueOf(url.hashCode())});
        while (cursor.moveToNext()) {
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String icon = cursor.getString(cursor.getColumnIndex("icon"));
            long time = cursor.getLong(cursor.getColumnIndex("time"));
            long position = cursor.getLong(cursor.getColumnIndex("position"));
            item = new HomeItem(url, title, icon, time, position);
        }
        cursor.close();
        return item;
    }

    public JSONArray toJson() {
        List<HomeItem> items = loadAll();
        JSONArray result = new JSONArray();
        for (HomeItem item : items) {
            try {
                JSONObject jsonItem = new JSONObject();
                jsonItem.put("url", item.url);
                jsonItem.put("title", item.title);
                jsonItem.put("icon", item.icon);
                jsonItem.put("time", item.time);
                // Same keys restoreFromArray reads, and it needs all five.
                jsonItem.put("position", item.position);
                result.put(jsonItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public void add(String url, String title, String icon, long position) {
        // The value passed as position becomes both time and position through the four-argument
        // constructor.
        HomeItem item = new HomeItem(url, title, icon, position);
        this.save(new ArrayList<>(Collections.singletonList(item)));
    }

    public void save(List<HomeItem> items) {
        // Every save through here, restores included, is backed up; addDefaults and
        // addChineseDefaults call saveItems with false instead.
        saveItems(items, true);
    }

    public void saveItems(List<HomeItem> items, boolean isBackup) {
        database.beginTransaction();
        try {
            for (HomeItem item : items) {
                String url = item.url;
                // Items whose url UrlUtil.isAddMeta accepts are never written, and loadAll skips
                // them the same way when reading.
                if (UrlUtil.isAddMeta(url)) {
                    continue;
                }
                database.execSQL("replace into home(id,time,url,title,icon,position) values(?,?,?,?,?,?)", new Object[]{url.hashCode(), item.time, url, item.title, item.icon, item.position});
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            database.endTransaction();
        }
        // Backup and cacheIcons run only when the transaction committed.
        if (isBackup) {
            BackupManager2.getInstance().backupHistory(items, true);
        }
        cacheIcons(items);
    }

    public void restoreFromArray(JSONArray jsonArray) {
        try {
            List<HomeItem> items = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonItem = jsonArray.getJSONObject(i);
                String url = jsonItem.getString("url");
                String title = jsonItem.getString("title");
                String icon = jsonItem.getString("icon");
                long time = jsonItem.getLong("time");
                long position = jsonItem.getLong("position");
                items.add(new HomeItem(url, title, icon, time, position));
            }
            // Restored items go through save, so they are backed up and their icons cached like
            // new additions; an entry lacking any of the five keys throws before this, so nothing
            // is restored.
            this.save(items);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public List<HomeItem> loadAll() {
        List<HomeItem> result = new ArrayList<>();
        // Ascending position gives the display order.
        Cursor cursor = database.rawQuery("select * from home order by position", new String[]{});
        while (cursor.moveToNext()) {
            String url = cursor.getString(cursor.getColumnIndex("url"));
            if (UrlUtil.isAddMeta(url)) {
                continue;
            }
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String icon = cursor.getString(cursor.getColumnIndex("icon"));
            long time = cursor.getLong(cursor.getColumnIndex("time"));
            long position = cursor.getLong(cursor.getColumnIndex("position"));
            result.add(new HomeItem(url, title, icon, time, position));
        }
        cursor.close();
        return result;
    }

    /**
     * True when any row has the url's hash id; an empty or null url returns false without a query.
     */
    public boolean exists2(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Cursor cursor = database.rawQuery("select * from home where id=?", new String[]{String.valueOf(url.hashCode())});
        boolean result = cursor.moveToNext();
        cursor.close();
        return result;
    }

    public List<HomeItem> getDisplayList() {
        List<HomeItem> items = loadAll();
        // loadAll returns a fresh list, so appending the tile changes only the returned list,
        // never the table; the tile goes last with the current time.
        if (HomeSettings.getInstance().isShowAdd()) {
            HomeItem item = new HomeItem("meta:add", ResourceUtil.getStringById(2131820962), "file:///meta_asset/home/icon/add.png", System.currentTimeMillis(), System.currentTimeMillis());
            items.add(item);
        }
        return items;
    }

    /**
     * Malformed JSON is logged and nothing is restored.
     */
    public void restoreFromJson(String json) {
        try {
            JSONArray jsonArray = new JSONArray(json);
            restoreFromArray(jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String toJsonString() {
        return toJson().toString();
    }

    public void remove(String url) {
        // Title, icon and time are empty placeholders, because deleteItems reads only the url.
        HomeItem item = new HomeItem(url);
        this.deleteItems(new ArrayList<>(Collections.singletonList(item)));
    }

    public void addDefaults() {
        String defaultUrls[] = null;
        String defaultTitles[] = null;
        String defaultIcons[] = null;
        // Language and country choose among the resource arrays below, and the reader flavor takes
        // precedence over both.
        String code = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        if (AppFlavor.isReaderApp()) {
            defaultUrls = ResourceUtil.getStringArrayFromTypedArray(2130903096);
            defaultTitles = ResourceUtil.getStringArrayFromTypedArray(2130903095);
            defaultIcons = ResourceUtil.getStringArrayFromTypedArray(2130903094);
        } else if ("zh".equals(code)) {
            if ("CN".equals(country)) {
                if (Edition.isProEdition()) {
                    defaultUrls = ResourceUtil.getStringArrayFromTypedArray(2130903062);
                    defaultTitles = ResourceUtil.getStringArrayFromTypedArray(2130903058);
                    defaultIcons = ResourceUtil.getStringArrayFromTypedArray(2130903054);
                } else {
                    defaultUrls = ResourceUtil.getStringArrayFromTypedArray(2130903061);
                    defaultTitles = ResourceUtil.getStringArrayFromTypedArray(2130903057);
                    defaultIcons = ResourceUtil.getStringArrayFromTypedArray(2130903053);
                }
            } else {
                defaultUrls = ResourceUtil.getStringArrayFromTypedArray(2130903063);
                defaultTitles = ResourceUtil.getStringArrayFromTypedArray(2130903059);
                defaultIcons = ResourceUtil.getStringArrayFromTypedArray(2130903055);
            }
        } else {
            defaultUrls = ResourceUtil.getStringArrayFromTypedArray(2130903060);
            defaultTitles = ResourceUtil.getStringArrayFromTypedArray(2130903056);
            defaultIcons = ResourceUtil.getStringArrayFromTypedArray(2130903052);
        }
        // The three arrays are read in parallel by index, so titles and icons need at least as
        // many entries as urls.
        List<HomeItem> items = new ArrayList<>();
        // time rises by one per item: with now at 1000 the first three defaults get 1000, 1001 and
        // 1002 as time and position and load in array order.
        long time = System.currentTimeMillis();
        for (int i = 0; i < defaultUrls.length; i++) {
            items.add(new HomeItem(defaultUrls[i], defaultTitles[i], defaultIcons[i], time++));
        }
        // Saved without backup.
        saveItems(items, false);
    }

    /**
     * Expects a JSON array of url strings; malformed JSON aborts before deleteItems, so nothing is
     * deleted.
     */
    public void removeFromJson(String json) {
        try {
            JSONArray jsonArray = new JSONArray(json);
            List<HomeItem> items = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                String url = jsonArray.getString(i);
                items.add(new HomeItem(url));
            }
            deleteItems(items);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addChineseDefaults() {
        List<HomeItem> items = new ArrayList<>();
        String code = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        // Only the zh-CN locale gets these; every other locale returns before any resources are
        // read.
        if (!"zh".equals(code) || !"CN".equals(country)) {
            return;
        }
        String defaultUrls[] = ResourceUtil.getStringArrayFromTypedArray(2130903113);
        String defaultTitles[] = ResourceUtil.getStringArrayFromTypedArray(2130903112);
        String defaultIcons[] = ResourceUtil.getStringArrayFromTypedArray(2130903111);
        // Starting at half the current time puts these positions far below those addDefaults gives
        // at about the same moment: with now at 1000 they get 500, 501 and so on, so they load
        // ahead of items stamped 1000 or later.
        long time = System.currentTimeMillis() / 2;
        for (int i = 0; i < defaultUrls.length; i++) {
            items.add(new HomeItem(defaultUrls[i], defaultTitles[i], defaultIcons[i], time++));
        }
        saveItems(items, false);
    }

}
