package cn.zalnevik.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.zalnevik.App;
import cn.zalnevik.model3.BookInfo;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.PathBuilder;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.StreamUtils;
import cn.zalnevik.util.UrlUtil;
import cn.zalnevik.web.ResourceResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton over the "res" table with an in-memory cache keyed by url. The cache
 * is filled from enabled rows and from every save.
 */
public class ResourceStore {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed store.
     */
    private static volatile ResourceStore instance;
    /**
     * Database handle fetched once when the singleton is created; all queries and writes go
     * through it.
     */
    private SQLiteDatabase db = App.getDatabase();
    /**
     * Keyed by url only, so two apps saving the same url share one cache slot and the later put
     * wins. Every access synchronizes on this map.
     */
    private HashMap<String, BookInfo> cache = new HashMap<>();

    /**
     * The cache starts empty and is filled by the thread started in reload, so lookups made right
     * after construction can miss entries.
     */
    private ResourceStore() {
        reload();
    }

    /**
     * Maps one res row to an entry; enable is stored as an integer and only 1 counts as enabled.
     * The time column is not read.
     */
    private BookInfo cursorToEntry(Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndex("id"));
        int appId = cursor.getInt(cursor.getColumnIndex("appid"));
        String url = cursor.getString(cursor.getColumnIndex("url"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String mime = cursor.getString(cursor.getColumnIndex("mime"));
        String encoding = cursor.getString(cursor.getColumnIndex("encoding"));
        boolean enabled = cursor.getInt(cursor.getColumnIndex("enable")) == 1;
        return new BookInfo(id, appId, url, name, mime, encoding, enabled);
    }

    /**
     * Lazily creates the single store; the second null check inside the lock stops two threads
     * that both saw null from each building one.
     */
    public static ResourceStore getInstance() {
        if (instance == null) {
            synchronized (ResourceStore.class) {
                if (instance == null) {
                    instance = new ResourceStore();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null on JSONException, and listJsonByApp skips such entries.
     */
    private JSONObject toJson(BookInfo entry) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", entry.id);
            jsonObject.put("appid", entry.appId);
            jsonObject.put("enable", entry.enabled);
            jsonObject.put("url", entry.url);
            jsonObject.put("name", entry.name);
            jsonObject.put("mime", entry.mime);
            jsonObject.put("encoding", entry.encoding);
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Also called from reload while its thread already holds the cache lock; Java monitors are
     * reentrant, so the nested synchronized does not block.
     */
    private void put(BookInfo entry) {
        synchronized (cache) {
            cache.put(entry.url, entry);
        }
    }

    private InputStream openMetaAsset(String url) {
        InputStream inputStream = null;
        try {
            String assetName = url.substring("file:///meta_asset/".length());
            inputStream = App.getAppContext().getAssets().open(assetName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return inputStream;
    }

    private InputStream openMetaAssets(String url) {
        InputStream inputStream = null;
        try {
            String assetName = url.substring("file:///meta/assets/".length());
            inputStream = App.getAppContext().getAssets().open(assetName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return inputStream;
    }

    private InputStream openMetaRes(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        int firstDot = url.indexOf(".");
        int end = firstDot > 0 ? firstDot : url.length();
        String cut = url.substring("file:///meta/res/".length(), end);
        int pos = cut.indexOf("/");
        if (pos <= 0) {
            return null;
        }
        String appName = cut.substring(0, pos);
        String filename = cut.substring(pos + 1);
        InputStream inputStream = ResourceUtil.openResourceStream(appName, filename);
        return inputStream;
    }

    private InputStream openAssetUrl(String url) {
        InputStream inputStream = null;
        try {
            String assetName = pathOf(url).substring("assets/".length());
            inputStream = App.getAppContext().getAssets().open(assetName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return inputStream;
    }

    /**
     * Path after the scheme and host, without the leading "/".
     */
    private static String pathOf(String url) {
        int schemeEnd = url.indexOf("://");
        String rest = schemeEnd >= 0 ? url.substring(schemeEnd + 3) : url;
        return rest.substring(rest.indexOf("/") + 1);
    }

    /**
     * Same split as openMetaRes, but on the url path: substring(4) skips "res/", and the first dot
     * is searched in the path so the host's dots do not count. For example, path
     * "res/demo/icon.png" gives "demo/icon", app "demo" and file "icon".
     */
    private InputStream openResUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String path = pathOf(url);
        int firstDot = path.indexOf(".");
        int end = firstDot > 0 ? firstDot : path.length();
        String cut = path.substring(4, end);
        int pos = cut.indexOf("/");
        if (pos <= 0) {
            return null;
        }
        String appName = cut.substring(0, pos);
        String filename = cut.substring(pos + 1);
        InputStream inputStream = ResourceUtil.openResourceStream(appName, filename);
        return inputStream;
    }

    private InputStream openMetaResource(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        int firstDot = url.indexOf(".");
        int end = firstDot > 0 ? firstDot : url.length();
        String cut = url.substring("file:///meta_res/".length(), end);
        int pos = cut.indexOf("/");
        if (pos <= 0) {
            return null;
        }
        String appName = cut.substring(0, pos);
        String filename = cut.substring(pos + 1);
        InputStream inputStream = ResourceUtil.openResourceStream(appName, filename);
        return inputStream;
    }

    /**
     * Resolves a url to a stream plus mime and encoding, or returns null for an empty url and for
     * any url no branch can open. Only the cached-entry path carries mime and encoding; bundled
     * asset and resource streams have both set to null. A cached entry whose local file cannot be
     * opened does not end the lookup; it falls through to the url-pattern branches.
     */
    public ResourceResponse open2(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        InputStream inputStream = null;
        //本地优先
        BookInfo entry;
        synchronized (cache) {
            entry = cache.get(url);
        }
        // save also caches disabled entries, so enabled must be checked here.
        if (entry != null && entry.enabled) {
            String target = PathBuilder.buildPath(url);
            inputStream = FileUtils.openFileStream(target);
            if (inputStream != null) {
                return new ResourceResponse(inputStream, entry.mime, entry.encoding);
            }
        }
        // The prefixes are tested in a fixed order and do not overlap, so at most one opener is
        // tried per meta url; a meta url matching none returns null.
        if (UrlUtil.isMetaFileUrl(url)) {
            if (url.startsWith("file:///meta_asset/")) {
                inputStream = openMetaAsset(url);
                if (inputStream != null) {
                    return new ResourceResponse(inputStream, null, null);
                }
            } else if (url.startsWith("file:///meta/assets/")) {
                inputStream = openMetaAssets(url);
                if (inputStream != null) {
                    return new ResourceResponse(inputStream, null, null);
                }
            } else if (url.startsWith("file:///meta_res/")) {
                inputStream = openMetaResource(url);
                if (inputStream != null) {
                    return new ResourceResponse(inputStream, null, null);
                }
            } else if (url.startsWith("file:///meta/res/")) {
                inputStream = openMetaRes(url);
                if (inputStream != null) {
                    return new ResourceResponse(inputStream, null, null);
                }
            }
        } else if ("app.example".equals(UrlUtil.getRootDomain(url))) {
            // the app's own host serves bundled assets and resources
            String subUrl = pathOf(url);
            // Only paths starting with "assets/" or "res/" are served; any other path on this host
            // returns null.
            if (subUrl.startsWith("assets/")) {
                inputStream = openAssetUrl(url);
                if (inputStream != null) {
                    return new ResourceResponse(inputStream, null, null);
                }
            } else if (subUrl.startsWith("res/")) {
                inputStream = openResUrl(url);
                if (inputStream != null) {
                    return new ResourceResponse(inputStream, null, null);
                }
            }
        }
        return null;
    }


    /**
     * Lists every row of the app, disabled ones included, from the database rather than the cache;
     * rows whose toJson returns null are left out.
     */
    public String listJsonByApp(int appId) {
        List<BookInfo> list = listByApp(appId);
        JSONArray jsonArray = new JSONArray();
        for (BookInfo entry : list) {
            JSONObject jsonObject = toJson(entry);
            if (jsonObject != null) {
                jsonArray.put(jsonObject);
            }
        }
        return jsonArray.toString();
    }

    /**
     * Runs on a new thread and returns at once. The lock is held across clear and refill, so once
     * the thread holds it, lookups block until the rebuild ends. Only rows with enable=1 are
     * loaded, which drops disabled entries and deleted urls that save had cached earlier.
     */
    public void reload() {
        new Thread() {
            public void run() {
                synchronized (cache) {
                    cache.clear();
                    Cursor cursor = db.rawQuery("select * from res where enable=1", new String[]{});
                    while (cursor.moveToNext()) {
                        BookInfo entry = cursorToEntry(cursor);
                        put(entry);
                    }
                    cursor.close();
                }
            }
        }.start();
    }

    /**
     * Caches the entry first, then removes any row with the same appid and url before writing, so
     * a url keeps one row per app even if the id changed. Disabled entries also reach the cache
     * here, and the time column is set to now.
     */
    public void save(BookInfo entry) {
        put(entry);
        db.execSQL("delete from res where appid=? and url=?", new Object[]{entry.appId, entry.url});
        db.execSQL("replace into res(id,time,appid,enable,url,name,mime,encoding) values(?,?,?,?,?,?,?,?);", new Object[]{entry.id, System.currentTimeMillis(), entry.appId, entry.enabled ? 1 : 0, entry.url, entry.name, entry.mime, entry.encoding});
    }


    /**
     * Returns null when open2 finds nothing; otherwise reads the whole stream as text.
     */
    public String readText(String url) {
        ResourceResponse resourceResponse = open2(url);
        if (resourceResponse == null) {
            return null;
        }
        String result = StreamUtils.readTextLines(resourceResponse.stream);
        return result;
    }


    /**
     * Reads straight from the database with no ordering clause; the cache is neither used nor
     * changed.
     */
    public List<BookInfo> listByApp(int appId) {
        List<BookInfo> list = new ArrayList<>();
        Cursor cursor = db.rawQuery("select * from res where appid=?", new String[]{String.valueOf(appId)});
        while (cursor.moveToNext()) {
            BookInfo entry = cursorToEntry(cursor);
            list.add(entry);
        }
        cursor.close();
        return list;
    }

    /**
     * reload rebuilds the cache afterwards, because the cache holds entries by url and would
     * otherwise still serve the deleted row.
     */
    public void deleteById(int id) {
        db.execSQL("delete from res where id=?", new Object[]{id});
        reload();
    }

    /**
     * id and appid are required: if either is missing or not an int, getInt throws and false is
     * returned with nothing saved. enable defaults to true when absent, and url, name, mime and
     * encoding default to "". For example, {"id":3,"appid":1,"url":"u"} saves an enabled entry
     * with empty name, mime and encoding.
     */
    public boolean saveFromJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            int id = jsonObject.getInt("id");
            int appId = jsonObject.getInt("appid");
            boolean enabled = !jsonObject.has("enable") || jsonObject.getBoolean("enable");
            String url = jsonObject.has("url") ? jsonObject.getString("url") : "";
            String name = jsonObject.has("name") ? jsonObject.getString("name") : "";
            String mime = jsonObject.has("mime") ? jsonObject.getString("mime") : "";
            String encoding = jsonObject.has("encoding") ? jsonObject.getString("encoding") : "";
            BookInfo entry = new BookInfo(id, appId, url, name, mime, encoding, enabled);
            save(entry);
            return true;
        } catch (JSONException e) {
        }
        return false;
    }

    /**
     * Removes all rows of the app, then rebuilds the cache so its urls stop resolving through the
     * local-file path.
     */
    public void deleteByApp(int appId) {
        db.execSQL("delete from res where appid=?", new Object[]{appId});
        reload();
    }
}
