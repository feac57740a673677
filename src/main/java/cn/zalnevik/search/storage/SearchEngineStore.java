/*
 * Stores the search engine list in the SE table of the app database and exchanges it as JSON
 * arrays of objects with time, string, title, position and enabled fields. getEnginesJson reads
 * all rows and, when none come back, builds locale-based defaults, queues them for a background
 * write and returns them at once. importEngines and removeEngines each run in one transaction and
 * use the URL string's hashCode as the row id, so the same URL always maps to the same row.
 * getInstance hands out one shared instance holding the database from App.
 */
package cn.zalnevik.search.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.zalnevik.App;
import cn.zalnevik.util.ResourceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchEngineStore {
    private SQLiteDatabase db;
    private static SearchEngineStore instance;


    private SearchEngineStore() {
        new HashMap<>();
        db = App.getDatabase();
    }

    /**
     * The zh language with CN country gets seven entries and every other locale gets two. Each
     * position is the list size just before its add, so positions run 0 to 6 or 0 to 1, with time
     * 0 and enabled true throughout.
     */
    private List<SearchEngine> buildDefaults() {
        String baidu = ResourceUtil.getStringById(2131821447);
        String sogou = ResourceUtil.getStringById(2131821455);
        String so = ResourceUtil.getStringById(2131821454);
        String sm = ResourceUtil.getStringById(2131821453);
        String bing = ResourceUtil.getStringById(2131821448);
        String google = ResourceUtil.getStringById(2131821451);
        String toutiao = ResourceUtil.getStringById(2131821456);
        ResourceUtil.getStringById(2131821449);

        List<SearchEngine> list = new ArrayList<>();

        Locale locale = Locale.getDefault();
        String lan = locale.getLanguage();
        String country = locale.getCountry();

        if ("zh".equals(lan) && "CN".equals(country)) {
            list.add(new SearchEngine(0, "https://m.baidu.com/s?word=%s", baidu, list.size(), true));
            list.add(new SearchEngine(0, "https://www.sogou.com/web?query=%s", sogou, list.size(), true));
            list.add(new SearchEngine(0, "https://www.so.com/s?q=%s", so, list.size(), true));
            list.add(new SearchEngine(0, "https://m.sm.cn/s?q=%s", sm, list.size(), true));
            list.add(new SearchEngine(0, "https://www.bing.com/search?q=%s", bing, list.size(), true));
            list.add(new SearchEngine(0, "https://www.google.com/search?q=%s", google, list.size(), true));
            list.add(new SearchEngine(0, "https://m.toutiao.com/search?keyword=%s", toutiao, list.size(), true));
        } else {
            list.add(new SearchEngine(0, "https://www.google.com/search?q=%s", google, list.size(), true));
            list.add(new SearchEngine(0, "https://www.bing.com/search?q=%s", bing, list.size(), true));
        }


        // Defaults are written to the table in the background; the list is returned right away
        final List<SearchEngine> engines = list;
        // Because ids come from url.hashCode(), repeated default writes replace earlier rows
        // instead of adding copies. A read made before this thread commits still sees an empty
        // table and builds the defaults again.
        new Thread(new Runnable() {
            @Override
            public void run() {
                db.beginTransaction();
                try {
                    for (int i = 0; i < engines.size(); i++) {
                        SearchEngine engine = engines.get(i);
                        int key = engine.url.hashCode();
                        db.execSQL("replace into SE(id,time,string,title,position,enabled) values(?,?,?,?,?,?)",
                                new Object[]{key, engine.time, engine.url, engine.title, engine.position, engine.enabled});
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }

            }
        }).start();

        return list;
    }

    /**
     * Gives the defaults in the same shape getEnginesJson reads from rows. Each call also queues a
     * table write through buildDefaults, and an exception partway returns the objects added so
     * far.
     */
    private String defaultsToJson() {
        JSONArray array = new JSONArray();

        try {
            List<SearchEngine> defaults = buildDefaults();

            for (int i = 0; i < defaults.size(); i++) {
                SearchEngine engine = defaults.get(i);
                JSONObject object = new JSONObject();
                object.put("time", engine.time);
                object.put("string", engine.url);
                object.put("title", engine.title);
                object.put("position", engine.position);
                object.put("enabled", engine.enabled);

                array.put(object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return array.toString();
    }

    public static SearchEngineStore getInstance() {
        if (instance == null) {
            synchronized (SearchEngineStore.class) {
                // The second check under the lock stops two threads that both saw null from each
                // creating an instance.
                if (instance == null) {
                    instance = new SearchEngineStore();
                }
            }
        }

        return instance;
    }

    /**
     * Rows come out in cursor order, with enabled true only for a stored 1, so 0 gives false. A
     * read error is printed and swallowed, and whenever the array ends up empty the defaults are
     * returned instead.
     */
    public String getEnginesJson() {
        JSONArray array = new JSONArray();

        try {
            Cursor cursor = db.rawQuery("select * from SE", new String[]{});
            while (cursor.moveToNext()) {
                JSONObject object = new JSONObject();
                object.put("time", cursor.getLong(cursor.getColumnIndex("time")));
                object.put("string", cursor.getString(cursor.getColumnIndex("string")));
                object.put("title", cursor.getString(cursor.getColumnIndex("title")));
                object.put("position", cursor.getLong(cursor.getColumnIndex("position")));
                object.put("enabled", cursor.getInt(cursor.getColumnIndex("enabled")) == 1 ? true : false);

                array.put(object);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (array.length() == 0) {
            return defaultsToJson();
        }

        return array.toString();
    }

    /**
     * Upserts each object, storing enabled as 1 or 0, so importing an already stored URL
     * overwrites its row. Every object needs all five keys. A missing key or bad JSON throws,
     * which leaves the transaction unmarked, so nothing from the call is kept.
     */
    public void importEngines(final String engines) {
        db.beginTransaction();
        try {
            JSONArray array = new JSONArray(engines);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                long time = object.getLong("time");
                String string = object.getString("string");
                String title = object.getString("title");
                long position = object.getLong("position");
                boolean enabled = object.getBoolean("enabled");

                int id = string.hashCode();
                db.execSQL("replace into SE(id,time,string,title,position,enabled) values(?,?,?,?,?,?)",
                        new Object[]{id, time, string, title, position, enabled ? 1 : 0});
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Takes a JSON array of URL strings and deletes the row whose id is each string's hashCode. A
     * URL with no row deletes nothing, and one bad element rolls back the whole call.
     */
    public void removeEngines(final String urls) {
        db.beginTransaction();
        try {
            JSONArray array = new JSONArray(urls);
            for (int i = 0; i < array.length(); i++) {
                String string = array.getString(i);
                int id = string.hashCode();
                db.execSQL("delete from SE where id=?", new Object[]{id});
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }
}
