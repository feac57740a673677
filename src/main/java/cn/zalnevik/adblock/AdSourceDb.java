/*
 * Keeps the list of ad-block rule sources in the adbsrc table, with a display name, a time and an
 * enabled flag for each URL. Row ids are the hash of the URL, so inserts use replace to overwrite
 * an existing source, and deletes find rows by that same hash. Deletions and enable changes call
 * AdBlockRules.initialize so that the loaded rules are rebuilt from the current table.
 * loadDefaultSources seeds the table by locale and, for Chinese, writes two bundled rule files
 * named by URL hash.
 */
package cn.zalnevik.adblock;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.zalnevik.App;
import cn.zalnevik.browser.pro.R;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.UrlUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdSourceDb {

    private SQLiteDatabase database;
    private static AdSourceDb instance;

    public static AdSourceDb getInstance() {
        if (instance == null) {
            synchronized (AdSourceDb.class) {
                if (instance == null) {
                    instance = new AdSourceDb();
                }
            }
        }
        return instance;
    }

    private AdSourceDb() {
        this.database = App.getDatabase();
    }

    /**
     * 将指定规则源地址替换为镜像地址
     */
    public String redirectUrl(String url) {
        // Only this one exact source URL is swapped for a mirror address; every other URL, null
        // included, is returned unchanged.
        if ("https://pureblock.github.io/pureblockrule.txt".equals(url)) {
            return "http://browser.example/browser/adblock/rule/pureblockrule.txt";
        }
        return url;
    }

    /**
     * 转成Json格式
     */
    public JSONArray toJson() {
        List<AdSource> sources = getAllSources();
        JSONArray array = new JSONArray();
        for (AdSource s : sources) {
            try {
                JSONObject j = new JSONObject();
                j.put("url", s.url);
                j.put("name", s.name);
                j.put("time", s.time);
                j.put("enabled", s.enabled);
                array.put(j);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    /**
     * 从Json中导入
     */
    public void importFromJson(JSONArray array) {
        // Every element needs url, name, time and enabled keys; if any element lacks one, the
        // getter throws, the catch logs it, and nothing is inserted, not even the elements read
        // before it.
        try {
            List<AdSource> sources = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject s = array.getJSONObject(i);
                String url    = s.getString("url");
                String name    = s.getString("name");
                long time      = s.getLong("time");
                boolean enabled = s.getBoolean("enabled");
                sources.add(new AdSource(url, name, time, enabled));
            }
            insertSources(sources);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加规则源并启用
     */
    public void addEnabledSource(String url) {
        addSource(url, true);
    }

    /**
     * 设置启用或禁用
     */
    public void updateSource(AdSource source) {
        // Only the enabled flag is written, matched by URL, and name and time stay as they were;
        // the rules are then reloaded so the change takes effect.
        database.execSQL("update adbsrc set enable=? where url=?",
                new Object[]{source.enabled ? 1 : 0, source.url});
        AdBlockRules.getInstance().initialize();
    }

    /**
     * 批量添加规则源
     */
    public void insertSources(List<AdSource> sources) {
        // One transaction covers the whole list, and a failing statement is printed while
        // endTransaction rolls back the batch. The flag is stored as 1 or 0, which the readers
        // compare against 1.
        database.beginTransaction();
        try {
            for (AdSource s : sources) {
                database.execSQL("replace into adbsrc(id,time,url,name,enable) values(?,?,?,?,?)",
                        new Object[]{s.url.hashCode(), s.time, s.url, s.name, s.enabled ? 1 : 0});
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            database.endTransaction();
        }
    }

    /**
     * 从数据库读记录，只取出标记为启用的
     * return 所有启用的规则源地址
     */
    public List<String> getEnabledUrls() {
        List<String> urls = new ArrayList<>();
        Cursor c = database.rawQuery("select * from adbsrc where enable=1", new String[]{});
        while (c.moveToNext()) {
            String url = c.getString(c.getColumnIndex("url"));
            urls.add(url);
        }
        c.close();
        return urls;
    }

    /**
     * 获取所有规则源
     */
    public List<AdSource> getAllSources() {
        List<AdSource> sources = new ArrayList<>();
        Cursor c = database.rawQuery("select * from adbsrc", new String[]{});
        while (c.moveToNext()) {
            String url = c.getString(c.getColumnIndex("url"));
            String name = c.getString(c.getColumnIndex("name"));
            long time   = c.getLong(c.getColumnIndex("time"));
            boolean enabled = c.getInt(c.getColumnIndex("enable")) == 1;
            sources.add(new AdSource(url,name,time,enabled));
        }
        c.close();
        return sources;
    }

    /**
     * 将某个规则源移除
     */
    public void removeSource(String url) {
        List<String> urls = new ArrayList<>();
        urls.add(url);
        deleteSources(urls);
    }

    /**
     * 载入默认规则源，中文环境下启用中文规则
     */
    public void loadDefaultSources() {
        // The locale's language code decides the defaults: for "zh" the first three sources are
        // enabled and the last is disabled, and for any other language it is the other way round.
        // Running this again resets those four rows' flags and times, because addSource replaces
        // rows by URL hash.
        String language = Locale.getDefault().getLanguage();
        boolean zh = "zh".equals(language);
        addSource("http://browser.example/browser/adblock/rule/metalistchina.txt", zh);
        addSource("https://easylist-downloads.adblockplus.org/easylistchina.txt", zh);
        addSource("https://pureblock.github.io/pureblockrule.txt", zh);
        addSource("https://easylist-downloads.adblockplus.org/easylist.txt", !zh);

        // 如果是中文，则将自带规则写入文件
        if (zh) {
            saveRawRule("http://browser.example/browser/adblock/rule/metalistchina.txt", R.raw.metalistchina);
            saveRawRule("https://pureblock.github.io/pureblockrule.txt", R.raw.pureblockrule);
            AdBlockRules.getInstance().initialize();
        }
    }

    /**
     * Expects a JSON array of URL strings; if the text does not parse, nothing is deleted and the
     * rules are not reloaded.
     */
    public void deleteSourcesJson(String json) {
        try{
            JSONArray array = new JSONArray(json);
            List<String> urls = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                urls.add(array.getString(i));
            }
            deleteSources(urls);
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void addSource(String url, boolean isEnabled) {
        long now = System.currentTimeMillis();
        // The name is the last path segment of the URL and the time is the current clock, so a
        // re-added source gets a fresh time.
        String name = UrlUtil.getLastPathSegment(url);

        List<AdSource> sources = new ArrayList<>();
        sources.add(new AdSource(url, name, now, isEnabled));
        insertSources(sources);
    }

    /**
     * 将自带的规则写入文件
     */
    public void saveRawRule(String url, int rawId) {
        // The file name is the decimal hash of the source URL, which is the same number used as
        // the row id and can be negative; the raw resource stream is written to that file.
        FileUtils.saveStreamToFile(StoragePaths.adbDir + "/" + url.hashCode(), FileUtils.openRawResource2(rawId));
    }

    /**
     * Rows are found by the hash of each URL, so a URL must match the stored one exactly; the
     * rules are reloaded after the transaction ends, whether or not the deletes were committed.
     */
    private void deleteSources(List<String> urls) {
        database.beginTransaction();
        try {
            for (String url : urls) {
                database.execSQL("delete from adbsrc where id=?",
                        new Object[]{url.hashCode()});
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            database.endTransaction();
        }
        // 重新加载规则
        AdBlockRules.getInstance().initialize();
    }
}
