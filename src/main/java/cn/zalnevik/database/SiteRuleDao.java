/*
 * Maps a host to a resource url using wildcard rules: enabled rows of the html table plus built-in
 * rules read once from a bundled JSON asset. Each rule is indexed under a six-character fragment
 * of its pattern that holds no star, dot or "://". findRuleUrl slides a six-character window over
 * the host to pick candidate rules, then confirms each with a full regex match. The in-memory maps
 * are rebuilt on a background thread at construction and after deletes, while save updates the
 * index directly. getSource hands the matched url to ResourceStore.
 */
package cn.zalnevik.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.zalnevik.App;
import cn.zalnevik.model3.BookRecord;
import cn.zalnevik.util.AssetUtils;
import cn.zalnevik.util.StreamUtils;
import cn.zalnevik.web.ResourceResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteRuleDao {
    private static volatile SiteRuleDao instance;
    private SQLiteDatabase db = App.getDatabase();

    /**
     * Maps a fragment key to an enabled database rule; each fragment holds at most one rule.
     */
    private HashMap<String, BookRecord> exactRules = new HashMap<>();
    /**
     * Maps stored wildcard text to its regex form. It grows with each distinct pattern and is
     * never cleared.
     */
    private HashMap<String, String> regexCache = new HashMap<>();
    /**
     * Maps a fragment key to a built-in rule. It is filled once, since loadDefaults returns early
     * when the map is non-empty.
     */
    private HashMap<String, BookRecord> defaultRules = new HashMap<>();

    private SiteRuleDao() {
        reloadAsync();
    }

    private BookRecord readRule(Cursor c) {
        int id = c.getInt(c.getColumnIndex("id"));
        int appId = c.getInt(c.getColumnIndex("appid"));
        String keyword = c.getString(c.getColumnIndex("keyword"));
        String regex = c.getString(c.getColumnIndex("regex"));
        String name = c.getString(c.getColumnIndex("name"));
        String url = c.getString(c.getColumnIndex("url"));
        String debug = c.getString(c.getColumnIndex("debug"));
        boolean enabled = c.getInt(c.getColumnIndex("enable")) == 1;
        return new BookRecord(id, appId, keyword, regex, url, name, debug, enabled);
    }

    /**
     * Scans six-character windows from the end of the pattern toward the start and returns the
     * first one with no wildcard and no existing entry. Example: for "*abcdefg*" it first tries
     * "cdefg*", which is skipped for the star, then returns "bcdefg" if that key is free. A
     * pattern shorter than six characters, or one whose windows are all taken or wildcarded, gives
     * null.
     */
    private String findFreeKey(String pattern, HashMap<String, BookRecord> rules) {
        for (int i = pattern.length() - 1; i >= 5; i--) {
            String key = pattern.substring(i - 5, i + 1);
            if (hasWildcard(key)) continue;
            if (!rules.containsKey(key)) return key;
        }
        return null;
    }

    public static SiteRuleDao getInstance() {
        if (instance == null) {
            synchronized (SiteRuleDao.class) {
                if (instance == null)
                    instance = new SiteRuleDao();
            }
        }
        return instance;
    }

    /**
     * Returns null on JSONException, and getRulesJson drops such items. keyword is written as
     * "host".
     */
    private JSONObject toJson(BookRecord item) {
        try {
            JSONObject object = new JSONObject();
            object.put("id", item.id);
            object.put("appid", item.appId);
            object.put("enable", item.enabled);
            object.put("host", item.keyword);
            object.put("url", item.url);
            object.put("name", item.name);
            object.put("debug", item.debug);
            object.put("regex", item.regex);
            return object;
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Turns stored wildcard text into a regex: each * becomes .* and each ? becomes a literal
     * question mark. Other characters, including dots, pass through unescaped. Example: "*abc?"
     * becomes ".*abc\?".
     */
    private String toPattern(String text) {
        if (regexCache.containsKey(text)) {
            return regexCache.get(text);
        }

        String pattern = text
                .replace("*", ".*")
                .replace("?", "\\?");
        regexCache.put(text, pattern);

        return pattern;
    }

    private synchronized void loadDefaults() {
        // Built-in rules load only once per instance, however often reloadAsync runs.
        if (defaultRules.size() != 0) return;

        try {

            // 加载内置规则
            String json = StreamUtils.readTextSkippingComments(AssetUtils.openAsset(
                    "file:///meta/assets/html.json"));
            JSONArray array = new JSONArray(json);

            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String pattern = object.getString("regex");
                String url = object.getString("url");
                // Built-in rules use the same six-character keying as database rules, but are kept
                // in their own map.
                String key = findFreeKey(pattern, defaultRules);
                defaultRules.put(key, new BookRecord(pattern, url));
            }
        } catch (JSONException ex) {
            // Only JSON errors are caught here; defaults parsed before the error stay in the map.
            ex.printStackTrace();
        }
    }

    private synchronized void indexRule(BookRecord item) {
        String key = findFreeKey(item.regex, exactRules);
        // A rule with no usable fragment stays in the database but is never matched.
        if (key == null) return;
        exactRules.put(key, item);
    }

    private synchronized void unindexRule(int id) {
        // Removes every entry for this id through the iterator, so the map is not changed behind
        // the running loop.
        Iterator<BookRecord> rules = exactRules.values().iterator();
        while (rules.hasNext()) {
            if (rules.next().id == id) rules.remove();
        }
    }

    private synchronized String findRuleUrl(String host) {
        if (TextUtils.isEmpty(host)) return null;
        String url = null;

        // size is the length minus five, so i covers every six-character window of the host. A
        // host shorter than six characters finds nothing.
        for (int i = 0, size = host.length() - 5; i < size; i++) {
            String key = host.substring(i, i + 6);

            if (exactRules.containsKey(key)) {
                BookRecord item = exactRules.get(key);
                // matches requires the whole host to fit the pattern, and the first exact-rule
                // match ends the scan at once.
                if (host.matches(toPattern(item.regex))) {
                    url = item.url;
                    break;
                }
            }

            // A default-rule match is kept but the scan goes on, so a default in a later window or
            // any exact match replaces it.
            if (defaultRules.containsKey(key)) {
                BookRecord item = defaultRules.get(key);
                if (host.matches(toPattern(item.regex)))
                    url = item.url;
            }
        }

        return url;
    }

    /**
     * Synchronized with the lookups, so findRuleUrl never sees the map half refilled.
     */
    private synchronized void reloadRules() {
        // The map is cleared before the query refills it. Only enabled rows are indexed.
        exactRules.clear();
        Cursor c = db.rawQuery("select * from html where enable=1",
                new String[]{});

        while (c.moveToNext()) {
            indexRule(readRule(c));
        }

        c.close();
    }

    private boolean hasWildcard(String key) {
        // Windows containing a star, a dot or "://" are never used as keys.
        return key.contains("*") || key.contains(".") || key.contains("://");
    }

    public ResourceResponse getSource(String host) {
        String url = findRuleUrl(host);
        if (url == null) return null;

        // Null is returned both when no rule matches and when the store cannot open the url.
        ResourceResponse response = ResourceStore.getInstance().open2(url);
        if (response == null) return null;

        return response;
    }

    public String getRulesJson(int appid) {
        // Includes disabled rules, which the in-memory index leaves out.
        List<BookRecord> list = getRulesByApp(appid);
        JSONArray array = new JSONArray();

        for (BookRecord item : list) {
            JSONObject object = toJson(item);
            if (object != null) array.put(object);
        }

        return array.toString();
    }

    public void reloadAsync() {
        // Runs both loads off the calling thread, so lookups made right after getInstance or a
        // delete may still see old or empty maps.
        new Thread() {
            @Override
            public void run() {
                loadDefaults();
                reloadRules();
            }
        }.start();
    }

    public void save(BookRecord item) {
        // Reverses toPattern, so the rule is indexed and stored in wildcard form. This rewrites
        // the caller's item, and a null regex throws.
        item.regex = item.regex.replace(".*", "*").replace("\\?", "?");
        // Dropping the old index entry first means an edited or disabled rule stops matching at
        // once, without a reload.
        unindexRule(item.id);
        if (item.enabled) indexRule(item);

        // replace keeps one row per id.
        db.execSQL("replace into html(" +
                        "id,time,appid,enable,keyword," +
                        "regex,url,name,debug" +
                        ") values(?,?,?,?,?,?,?,?,?);",
                new Object[]{
                        item.id, System.currentTimeMillis(), item.appId, item.enabled ? 1 : 0,
                        item.keyword, item.regex, item.url, item.name, item.debug
                });
    }

    public List<BookRecord> getRulesByApp(int appid) {
        List<BookRecord> list = new ArrayList<>();
        Cursor c = db.rawQuery("select * from html where appid=?",
                new String[]{String.valueOf(appid)});

        while (c.moveToNext()) {
            list.add(readRule(c));
        }

        c.close();
        return list;
    }

    public boolean importRule(String json) {
        try {
            JSONObject object = new JSONObject(json);
            int id = object.getInt("id");
            int appid = object.getInt("appid");
            // A missing enable field means enabled. id and appid are required: without them
            // nothing is saved and false is returned. Other missing fields become empty strings,
            // and host fills the keyword.
            boolean enabled = !object.has("enable") || object.getBoolean("enable");
            String debug = object.has("debug") ? object.getString("debug") : "";
            String url = object.has("url") ? object.getString("url") : "";
            String name = object.has("name") ? object.getString("name") : "";
            String regex = object.has("regex") ? object.getString("regex") : "";
            String keyword = object.has("host") ? object.getString("host") : "";

            save(new BookRecord(id, appid, keyword, regex,
                    url, name, debug, enabled));
            return true;
        } catch (JSONException ignore) {
            return false;
        }
    }

    public void deleteById(int id) {
        db.execSQL("delete from html where id=?", new Object[]{id});
        // The index is rebuilt from the remaining rows in the background, rather than edited here.
        reloadAsync();
    }

    public void deleteByApp(int appid) {
        db.execSQL("delete from html where appid=?", new Object[]{appid});
        reloadAsync();
    }
}
