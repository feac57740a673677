/*
 * Keeps the rows of the js table as injectable page scripts. Enabled rows with runat 0 or 1 are
 * loaded into two in-memory maps, grouped by host keyword and then by row id, and getStartScripts
 * or getEndScripts join the script text of each enabled rule whose wildcard pattern matches a page
 * URL. Script text is read through ResourceStore by the rule's url, decoded when it carries the
 * "$$" marker, and cached per row id. saveRule updates the maps in place, while the constructor
 * and deletes rebuild them on a background thread, so lookups made just after can see fewer rules.
 * Rules with runat 2 are never cached; getKeywordRules reads them straight from the database.
 */
package cn.zalnevik.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Base64;

import cn.zalnevik.App;
import cn.zalnevik.model3.HistoryItem;
import cn.zalnevik.util.Crypto;
import cn.zalnevik.util.UrlUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsRuleDao {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile JsRuleDao instance;

    /**
     * Page-end rules (runat 1), keyed first by host keyword, with "" holding rules for every host,
     * then by row id, so a re-saved rule replaces its old entry in that group.
     */
    private HashMap<String, HashMap<Integer, HistoryItem>> endRules;
    /**
     * Page-start rules (runat 0), laid out the same way as endRules.
     */
    private HashMap<String, HashMap<Integer, HistoryItem>> startRules;
    /**
     * Decoded script text per rule row id; reload clears it, and saveRule drops one entry when it
     * stores an enabled rule, so the next lookup re-reads the resource.
     */
    private HashMap<Integer, String> scriptCache;
    /**
     * Maps a stored wildcard pattern to its regex form; entries are never removed, because the
     * result depends only on the pattern text.
     */
    private HashMap<String, String> regexCache;

    private SQLiteDatabase db;

    private JsRuleDao() {
        this.endRules = new HashMap<>();
        this.startRules = new HashMap<>();
        this.scriptCache = new HashMap<>();
        this.regexCache = new HashMap<>();
        this.db = App.getDatabase();
        // The maps start empty and are filled by the background reload started here, so the first
        // lookups after getInstance may return no scripts.
        this.refresh();
    }

    /**
     * Reads one js row by column name; enable counts as true only for the stored value 1, and the
     * url column becomes the resource path that getScriptCode reads the script from.
     */
    private HistoryItem cursorToRule(Cursor cursor) {
        int rowId = cursor.getInt(cursor.getColumnIndex("id"));
        int appid = cursor.getInt(cursor.getColumnIndex("appid"));
        String regex = cursor.getString(cursor.getColumnIndex("regex"));
        String keyword = cursor.getString(cursor.getColumnIndex("keyword"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String url = cursor.getString(cursor.getColumnIndex("url"));
        String debug = cursor.getString(cursor.getColumnIndex("debug"));
        int runAt = cursor.getInt(cursor.getColumnIndex("runat"));
        boolean enable = cursor.getInt(cursor.getColumnIndex("enable")) == 1;
        return new HistoryItem(rowId, appid, keyword, regex, url, name, debug, runAt, enable);
    }

    private String decrypt(String text, String password){
        try {
            // The first two characters, the "$$" marker that decodeScript leaves on both the body
            // and the key, are skipped before Base64 decoding.
            byte[] bytes = Base64.decode(text.substring(2), Base64.NO_WRAP);
            byte[] decryptBytes = Crypto.decrypt(bytes, password);
            return new String(decryptBytes, StandardCharsets.UTF_8);
        } catch (Exception exc) {
            // Any exception from slicing, Base64 decoding or Crypto.decrypt gives null instead of
            // propagating.
            return null;
        }
    }

    /**
     * Rules under the empty keyword are appended first, then those filed under the URL's host from
     * UrlUtil.getHost2, so a rule with a keyword only runs on that host. Synchronized with reload
     * and saveRule so the maps and caches are not read while being rebuilt or edited. A null or
     * empty URL gives "".
     */
    private synchronized String collectScripts(String url, HashMap<String, HashMap<Integer, HistoryItem>> rules) {
        if (TextUtils.isEmpty(url)) return "";
        String host = UrlUtil.getHost2(url);
        StringBuilder builder = new StringBuilder();
        HashMap<Integer, HistoryItem> group_1 = rules.get("");
        if (group_1 != null) {
            appendMatching(builder, url, group_1);
        }
        HashMap<Integer, HistoryItem> group_2 = rules.get(host);
        if (group_2 != null) {
            appendMatching(builder, url, group_2);
        }
        return builder.toString();
    }

    /**
     * Files a rule into the start or end map under its keyword, creating the group on first use;
     * an entry with the same row id in that group is replaced. Called from reload and saveRule,
     * both of which hold this object's lock.
     */
    private void cacheRule(HistoryItem rule) {
        int rowId = rule.id;
        String keyword = rule.keyword;
        int runAt = rule.runAt;
        HashMap<String, HashMap<Integer, HistoryItem>> rules;
        // only rules run at page start (0) or page end (1) are cached
        switch (runAt) {
            case 0:
                rules = startRules;
                break;
            case 1:
                rules = endRules;
                break;
            default:
                rules = null;
        }
        if (rules == null) return;
        if (rules.containsKey(keyword)) {
            rules.get(keyword).put(rowId, rule);
        } else {
            HashMap<Integer, HistoryItem> group = new HashMap<>();
            group.put(rowId, rule);
            rules.put(keyword, group);
        }
    }

    private void appendMatching(StringBuilder builder, String url, HashMap<Integer, HistoryItem> group) {
        if (TextUtils.isEmpty(url) || group == null) return;
        for (Map.Entry<Integer, HistoryItem> entry : group.entrySet()) {
            HistoryItem rule = entry.getValue();
            String regex = toRegex(rule.regex);
            if (rule.enabled && url.matches(regex)) {
                builder.append(getScriptCode(rule));
            }
        }
    }

    public static JsRuleDao getInstance() {
        // The unsynchronized check skips locking once the instance exists; the second check stops
        // two threads that both saw null from each building one.
        if (instance == null) {
            synchronized (JsRuleDao.class) {
                if (instance == null) {
                    instance = new JsRuleDao();
                }
            }
        }
        return instance;
    }

    /**
     * Reads the rule's resource on first use and caches the result by row id. A missing resource
     * caches "", so it is not looked up again until the cache is cleared.
     */
    private String getScriptCode(HistoryItem rule) {
        int rowId = rule.id;
        String code;
        if (scriptCache.containsKey(rowId)) {
            code = scriptCache.get(rowId);
        } else {
            String text = ResourceStore.getInstance().readText(rule.url);
            if (text == null) {
                code = "";
            } else {
                code = decodeScript(text);
            }
            scriptCache.put(rowId, code);
        }
        return code;
    }

    /**
     * Uses the keys importJson reads back, with keyword written as "host". On JSONException it
     * logs and returns null, which exportJsonByAppId skips.
     */
    private JSONObject ruleToJson(HistoryItem rule) {
        JSONObject object;
        try {
            object = new JSONObject();
            object.put("id", rule.id);
            object.put("appid", rule.appId);
            object.put("enable", rule.enabled);
            object.put("host", rule.keyword);
            object.put("url", rule.url);
            object.put("name", rule.name);
            object.put("debug", rule.debug);
            object.put("runat", rule.runAt);
            object.put("regex", rule.regex);
        } catch (JSONException e) {
            object = null;
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Synchronized so collectScripts never sees a half-filled map. Rows with a runat other than 0
     * or 1 are read but dropped by cacheRule.
     */
    private synchronized void reload() {
        endRules.clear();
        startRules.clear();
        scriptCache.clear();
        String sql = "select * from js where enable=1";
        Cursor cursor = db.rawQuery(sql, new String[0]);
        while (cursor.moveToNext()) {
            HistoryItem rule = cursorToRule(cursor);
            cacheRule(rule);
        }
        cursor.close();
    }

    // Encrypted scripts start with "$$"; the encrypted key follows the last "$$"
    private String decodeScript(String script) {
        if (script.startsWith("$$")) {
            int pos = script.lastIndexOf("$$");
            // pos > 0 needs a second "$$" after the leading one. Example: "$$abc$$def" gives pos
            // 5, body "$$abc" and key text "$$def", and decrypt skips each one's marker. With a
            // single leading "$$", pos is 0 and the text is returned unchanged.
            if (pos > 0) {
                String code = script.substring(0, pos);
                String secret = decryptDefault(script.substring(pos));
                // If the key piece cannot be decrypted, the text is returned as stored; if the
                // body fails, decrypt's null is returned.
                if (secret == null) return script;
                return decrypt(code, secret);
            }
        }
        return script;
    }

    //脚本解密
    private String decryptDefault(String text) {
        // The decrypted key piece serves as the password for the script body in decodeScript.
        return decrypt(text, "1970010119700101");
    }

    /**
     * Each "*" becomes ".*" and each "?" is escaped to a literal; other characters, "." included,
     * keep their regex meaning. Example: "*.a.com/p?x=*" gives ".*.a.com/p\?x=.*".
     */
    private String toRegex(String url) {
        String regex;
        if (regexCache.containsKey(url)) {
            regex = regexCache.get(url);
        } else {
            regex = url.replace("*", ".*").replace("?", "\\?");
            regexCache.put(url, regex);
        }
        return regex;
    }

    /**
     * Includes disabled rules too, since getRulesByAppId does not filter on enable; rules that
     * fail to serialize are left out.
     */
    public String exportJsonByAppId(int appid) {
        List<HistoryItem> list = getRulesByAppId(appid);
        JSONArray array = new JSONArray();
        for (HistoryItem rule : list) {
            JSONObject object = ruleToJson(rule);
            if (object != null) {
                array.put(object);
            }
        }
        return array.toString();
    }

    /**
     * Reads enabled runat 2 rules straight from the database for the URL's host plus those with an
     * empty keyword. Unlike collectScripts, no pattern match is applied, so callers get every such
     * rule for the host.
     */
    public List<HistoryItem> getKeywordRules(String url) {
        List<HistoryItem> list = new ArrayList<>();
        String keyword = UrlUtil.getHost2(url);
        String sql = "select * from js where enable=1 and runat=? and (keyword='' or keyword=?)";
        Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(2), keyword });
        while (cursor.moveToNext()) {
            HistoryItem rule = cursorToRule(cursor);
            list.add(rule);
        }
        cursor.close();
        return list;
    }

    /**
     * Returns at once; until the new thread's reload finishes, callers such as deleteRule leave
     * the old maps in use.
     */
    public void refresh() {
        new Thread() {
            @Override
            public void run() {
                reload();
            }
        }.start();
    }

    /**
     * The rule's previous keyword and runat are not known here, so the row id is removed from
     * every group of both maps; emptied groups stay in place.
     */
    private void uncacheRule(int rowId) {
        for (HashMap<Integer, HistoryItem> group : startRules.values()) group.remove(rowId);
        for (HashMap<Integer, HistoryItem> group : endRules.values()) group.remove(rowId);
    }

    /**
     * The pattern is turned back into wildcard form, e.g. "a.*b\?c" is stored as "a*b?c", which
     * toRegex later expands again. The old cached copy is removed first, so a changed keyword or
     * runat does not leave it in its former group, and only an enabled rule is re-filed. REPLACE
     * overwrites the row with the same id and stamps time with the current millis.
     */
    public synchronized void saveRule(HistoryItem rule) {
        rule.regex = rule.regex.replace(".*", "*").replace("\\?", "?");
        uncacheRule(rule.id);
        if (rule.enabled) {
            cacheRule(rule);
            scriptCache.remove(rule.id);
        }
        String sql = "replace into js(id,time,appid,enable,keyword,regex,url,name,debug,runat) values(?,?,?,?,?,?,?,?,?,?);";
        Object[] args = new Object[]{rule.id, System.currentTimeMillis(), rule.appId, rule.enabled ? 1 : 0,
                rule.keyword, rule.regex, rule.url, rule.name, rule.debug, rule.runAt};
        db.execSQL(sql, args);
    }

    public String getStartScripts(String url) {
        return collectScripts(url, startRules);
    }

    /**
     * Returns every row of the app, disabled ones included.
     */
    public List<HistoryItem> getRulesByAppId(int appid) {
        List<HistoryItem> list = new ArrayList<>();
        String sql = "select * from js where appid=?";
        Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(appid) });
        while (cursor.moveToNext()) {
            HistoryItem rule = cursorToRule(cursor);
            list.add(rule);
        }
        cursor.close();
        return list;
    }

    public String getEndScripts(String url) {
        return collectScripts(url, endRules);
    }

    /**
     * After the delete, refresh rebuilds the maps in the background, which also empties the script
     * cache.
     */
    public void deleteRule(int id) {
        String sql = "delete from js where id=?";
        db.execSQL(sql, new Object[] { id });
        refresh();
    }

    /**
     * Used by ManifestDao.deleteById; the maps are rebuilt in the background afterwards.
     */
    public void deleteRulesByAppId(int appid) {
        String sql = "delete from js where appid=?";
        db.execSQL(sql, new Object[] { appid });
        refresh();
    }

    /**
     * id and appid are required, so a missing one makes getInt throw and the method return false.
     * An absent enable means enabled, an absent runat means 0 (page start), and other text fields
     * default to "". Saving goes through saveRule, so the pattern is normalized and the maps are
     * updated at once.
     */
    public boolean importJson(String json) {
        boolean result = true;
        try {
            JSONObject object = new JSONObject(json);
            int id = object.getInt("id");
            int appid = object.getInt("appid");
            boolean enable = !object.has("enable") || object.getBoolean("enable");
            String debug = object.has("debug") ? object.getString("debug") : "";
            String code = object.has("url") ? object.getString("url") : "";
            String name = object.has("name") ? object.getString("name") : "";
            String regex = object.has("regex") ? object.getString("regex") : "";
            String keyword = object.has("host") ? object.getString("host") : "";
            int runAt = object.has("runat") ? object.getInt("runat") : 0;
            HistoryItem rule = new HistoryItem(id, appid, keyword, regex, code, name, debug, runAt, enable);
            saveRule(rule);
        } catch (JSONException e) {
            result = false;
        }
        return result;
    }
}
