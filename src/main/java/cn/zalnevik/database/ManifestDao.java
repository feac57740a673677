/*
 * Stores web app manifests in the manifest table and keeps each app's rows in the html, js and res
 * tables in step with it. Enabling, disabling or deleting an app writes the manifest row, then the
 * child tables by appid, then asks SiteRuleDao, JsRuleDao and ResourceStore to reload or delete so
 * their in-memory state follows. Manifests are exported and imported as JSON objects whose keys
 * mostly match the column names, with "home" for the start URL. Listing hides system apps unless
 * ThemeSettings reports an active membership.
 */
package cn.zalnevik.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.zalnevik.App;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.model3.WebAppInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManifestDao {

    private static ManifestDao instance;

    private SQLiteDatabase db;

    private ManifestDao() {
        this.db = App.getDatabase();
    }

    /**
     * The home column becomes the app URL, and each flag column counts as true only when it holds
     * 1.
     */
    private WebAppInfo cursorToManifest(Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndex("id"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String url = cursor.getString(cursor.getColumnIndex("home"));
        int type = cursor.getInt(cursor.getColumnIndex("type"));
        int version = cursor.getInt(cursor.getColumnIndex("version"));
        String host = cursor.getString(cursor.getColumnIndex("host"));
        String icon = cursor.getString(cursor.getColumnIndex("icon"));
        String author = cursor.getString(cursor.getColumnIndex("author"));
        String brief = cursor.getString(cursor.getColumnIndex("brief"));
        boolean js = cursor.getInt(cursor.getColumnIndex("js")) == 1;
        boolean html = cursor.getInt(cursor.getColumnIndex("html")) == 1;
        boolean system = cursor.getInt(cursor.getColumnIndex("system")) == 1;
        boolean enabled = cursor.getInt(cursor.getColumnIndex("enable")) == 1;
        return new WebAppInfo(id, type, version, enabled, host, name, url, icon, author, brief, js, html, system);
    }

    /**
     * Writes the same enable flag to the app's rows in all three tables; the table names come from
     * this fixed list, which is why they are formatted into the SQL while the values are bound.
     */
    private void setAppEnabled(int appid, int enabled) {
        String[] tables = new String[] { "html", "js", "res" };
        for (String table : tables) {
            String sql = String.format("update %s set enable=? where appid=?", table);
            db.execSQL(sql, new Object[]{enabled, appid});
        }
    }

    public static ManifestDao getInstance() {
        if (instance == null) {
            synchronized (ManifestDao.class) {
                if (instance == null) {
                    instance = new ManifestDao();
                }
            }
        }
        return instance;
    }

    /**
     * Writes the descriptive fields only. enable, js, html and system are left out, so importJson
     * re-derives js and html from type and treats the app as enabled and non-system. Returns null
     * after logging a JSONException.
     */
    private JSONObject manifestToJson(WebAppInfo info) {
        JSONObject object;
        try {
            object = new JSONObject();
            object.put("id", info.id);
            object.put("type", info.type);
            object.put("name", info.name);
            object.put("home", info.home);
            object.put("version", info.version);
            object.put("host", info.host);
            object.put("author", info.author);
            object.put("icon", info.icon);
            object.put("brief", info.brief);
        } catch (JSONException e) {
            object = null;
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Unlike getAll, does not hide system apps; returns null when no row has the id.
     */
    public WebAppInfo getById(int id) {
        String sql = "select * from manifest where id=?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(id)});
        WebAppInfo info = cursor.moveToFirst() ? cursorToManifest(cursor) : null;
        cursor.close();
        return info;
    }

    public String exportJson() {
        List<WebAppInfo> list = getAll();
        JSONArray array = new JSONArray();
        for (WebAppInfo info : list) {
            JSONObject object = manifestToJson(info);
            if (object != null) {
                array.put(object);
            }
        }
        return array.toString();
    }

    /**
     * REPLACE keyed by id overwrites an existing manifest and stamps time with the current millis,
     * which moves it to the front of getAll's newest-first order.
     */
    public void saveManifest(WebAppInfo manifest) {
        String sql = "replace into manifest(id,time,type,version,enable,host,name,home,icon,author,brief,js,html,system) values(" +
                "?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
        Object[] args = new Object[] { manifest.id, System.currentTimeMillis(), manifest.type, manifest.version,
                manifest.enabled ? 1 : 0, manifest.host, manifest.name, manifest.home, manifest.icon, manifest.author,
                manifest.brief, manifest.js ? 1 : 0, manifest.html ? 1 : 0, manifest.system ? 1 : 0};
        db.execSQL(sql, args);
    }

    /**
     * The manifest update runs before the transaction and outside it. The child tables are then
     * updated in one transaction, so an exception there is logged and endTransaction rolls back
     * every child update, while the manifest change remains. System apps are skipped in both
     * steps.
     */
    public void setAllEnabled(boolean enabled) {
        String sql = "update manifest set enable=? where system=0";
        db.execSQL(sql, new Object[]{ enabled ? 1 : 0 });
        List<WebAppInfo> list = getAll();
        db.beginTransaction();
        try {
            for (WebAppInfo info : list) {
                if (info.system) continue;
                setAppEnabled(info.id, enabled ? 1 : 0);
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }
        // The caches reload after the writes so they pick up the new flags; JsRuleDao keeps only
        // enabled rules, so a disabled app's scripts drop out.
        SiteRuleDao.getInstance().reloadAsync();
        JsRuleDao.getInstance().refresh();
        ResourceStore.getInstance().reload();
    }

    /**
     * id is required, so a missing or non-numeric id throws JSONException and gives false. When
     * absent, js and html follow type: 1 gives js only, 2 html only, 3 both, so type 3 with
     * neither key yields js=true and html=true. system defaults to false and enable to true.
     */
    public boolean importJson(String json) {
        boolean result = true;
        try {
            JSONObject object = new JSONObject(json);
            int id = object.getInt("id");
            int type = object.has("type") ? object.getInt("type") : 0;
            int version = object.has("version") ? object.getInt("version") : 0;
            boolean enable = !object.has("enable") || object.getBoolean("enable");
            String keyword = object.has("host") ? object.getString("host") : "";
            String name = object.has("name") ? object.getString("name") : "";
            String home = object.has("home") ? object.getString("home") : "";
            String author = object.has("author") ? object.getString("author") : "";
            String icon = object.has("icon") ? object.getString("icon") : "";
            String brief = object.has("brief") ? object.getString("brief") : "";
            boolean js = object.has("js") ? object.getBoolean("js") : type == 1 || type == 3;
            boolean html = object.has("html") ? object.getBoolean("html") : type == 2 || type == 3;
            boolean system = object.has("system") && object.getBoolean("system");
            WebAppInfo info = new WebAppInfo(id, type, version, enable, keyword, name, home, icon, author, brief, js, html, system);
            saveManifest(info);
        } catch (JSONException e) {
            result = false;
        }
        return result;
    }

    /**
     * Returns null both for an unknown id and for a serialization failure.
     */
    public String getJsonById(int id) {
        WebAppInfo info = getById(id);
        if (info == null) return null;
        JSONObject json = manifestToJson(info);
        if (json == null) return null;
        return json.toString();
    }

    /**
     * Without an active membership the where clause hides system apps; otherwise every row is
     * listed, newest saved first by the time column.
     */
    public List<WebAppInfo> getAll() {
        List<WebAppInfo> list = new ArrayList<>();
        String membership = ThemeSettings.isMembershipActive() ? "" : " where system=0";
        String order = " order by time desc";
        String sql = "select * from manifest" + membership + order;
        Cursor cursor = db.rawQuery(sql, new String[0]);
        while (cursor.moveToNext()) {
            WebAppInfo info = cursorToManifest(cursor);
            list.add(info);
        }
        cursor.close();
        return list;
    }

    /**
     * Applies one app's flag to its manifest row and child tables without a transaction, then
     * reloads the three caches.
     */
    public void setEnabled(WebAppInfo manifest) {
        int id = manifest.id;
        int enabled = manifest.enabled ? 1 : 0;
        db.execSQL("update manifest set enable=? where id=?", new Object[]{enabled, id});
        setAppEnabled(id, enabled);
        SiteRuleDao.getInstance().reloadAsync();
        JsRuleDao.getInstance().refresh();
        ResourceStore.getInstance().reload();
    }

    /**
     * The manifest row goes first, then the app's site rules, js rules and resources through their
     * owning classes; JsRuleDao's delete also starts its background reload.
     */
    public void deleteById(int id) {
        db.execSQL("delete from manifest where id=?", new Object[] { id });
        SiteRuleDao.getInstance().deleteByApp(id);
        JsRuleDao.getInstance().deleteRulesByAppId(id);
        ResourceStore.getInstance().deleteByApp(id);
    }
}
