/*
 * Builds JSON backups of the app's stores (settings, bookmarks, history, home, books, catalogs,
 * menus, web apps, tasks, ad rules, stored values, wallpaper) and restores them. Every export has
 * the shape {"type": lower-case category, "array": [...]}. An ALL backup wraps several such
 * objects in its array, and import reads it back by sending each inner object through the same
 * dispatcher. Export builders are called with a null context when nested so that only the outer
 * ALL object is written to disk and offered for sharing. Imports run off the main thread and
 * report back through a main-looper toast.
 */
package cn.zalnevik.sync;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import cn.zalnevik.App;
import cn.zalnevik.R;
import cn.zalnevik.adblock.AdRule;
import cn.zalnevik.adblock.AdRuleDb;
import cn.zalnevik.bookmark.BookmarkDb;
import cn.zalnevik.bookmark.BookmarkItem;
import cn.zalnevik.history.BrowseHistoryItem;
import cn.zalnevik.history.HistoryManager;
import cn.zalnevik.home.HomeItem;
import cn.zalnevik.home.HomeManager;
import cn.zalnevik.search.SearchHistory;
import cn.zalnevik.search.SearchItem;
import cn.zalnevik.config.SearchCategory;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.helper.PreferenceHelper;
import cn.zalnevik.helper.ShareHelper;
import cn.zalnevik.model.BookInfo;
import cn.zalnevik.model.ChapterItem;
import cn.zalnevik.model.DownloadRecord;
import cn.zalnevik.model.RangeStats;
import cn.zalnevik.model.Record;
import cn.zalnevik.model.SettingItem;
import cn.zalnevik.model2.Book;
import cn.zalnevik.database.BookDao;
import cn.zalnevik.database.CatalogDao;
import cn.zalnevik.database.JsRuleDao;
import cn.zalnevik.database.ManifestDao;
import cn.zalnevik.database.MenuDao;
import cn.zalnevik.database.ResourceStore;
import cn.zalnevik.database.SiteRuleDao;
import cn.zalnevik.database.TaskStore;
import cn.zalnevik.settings.AppSettings;
import cn.zalnevik.settings.BrowserSettings;
import cn.zalnevik.settings.BrowserSettings2;
import cn.zalnevik.settings.FilterSettings;
import cn.zalnevik.settings.HomeSettings;
import cn.zalnevik.settings.ReadSettings;
import cn.zalnevik.settings.SearchSettings;
import cn.zalnevik.sync.storage.StorageDb;
import cn.zalnevik.util.AssetUtils;
import cn.zalnevik.util.DateUtil;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.HashUtils;
import cn.zalnevik.util.PathBuilder;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.StreamUtils;
import cn.zalnevik.util.ToastUtil;
import cn.zalnevik.util.UriUtils;
import cn.zalnevik.util.UrlUtil;
import cn.zalnevik.view.dialog.ConfirmDialog;
import cn.zalnevik.model3.BookRecord;
import cn.zalnevik.model3.HistoryItem;
import cn.zalnevik.model3.WebAppInfo;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single shared instance holds the timestamp used in every file name, so each export made during
 * one process uses the same stamp.
 */
public class BackupManager {

    /**
     * Date text taken once in the constructor and reused by every export name, so two exports of
     * the same category in one process get the same file path.
     */
    private final String timestamp;
    /**
     * Name of the full backup file, the auto_backup string plus "-" plus the stamp; importTypeFile
     * looks for this same prefix when it searches for the newest full backup.
     */
    private final String backupName;
    /**
     * Set lazily by getInstance and never replaced once created.
     */
    private static BackupManager instance;

    private BackupManager() {
        // Formatted from the current time when the first instance is built, not when each export
        // runs.
        timestamp = DateUtil.formatDate(System.currentTimeMillis());
        backupName = ResourceUtil.getStringById(R.string.auto_backup) + "-" + timestamp;
    }

    /**
     * 获取唯一实例
     *
     * @return BackupManager
     */
    public static BackupManager getInstance() {
        // Double-checked creation: the outer test skips locking once the instance exists, and the
        // inner test stops two threads that both passed the first check from building two
        // instances.
        if (instance == null) {
            synchronized (BackupManager.class) {
                if (instance == null) {
                    instance = new BackupManager();
                }
            }
        }
        return instance;
    }

    /**
     * 构造带时间戳的备份项
     *
     * @param type  分类
     * @param array 备份内容
     * @return JSONObject
     */
    private JSONObject exportWithStamp(Context context, SearchCategory type, JSONArray array) {
        // This local name hides the field; for the SETTING category it becomes the category's
        // toString text, then "-" and the shared stamp, and buildFilePath adds the directory and
        // ".json".
        String backupName = type + "-" + timestamp;
        // The context passes straight through, so a null context here means the object is built
        // but no file is written.
        return exportJson(context, type, backupName, array);
    }

    /**
     * 构造备份JSON对象，context 不为空时写入文件并提示分享
     *
     * @param type  分类
     * @param array 备份的数据
     * @return JSONObject
     */
    private JSONObject exportJson(Context context, SearchCategory type, String backupName, JSONArray array) {
        // The object is returned even when writing is skipped or a put fails, so callers always
        // get a non-null object, possibly missing keys.
        JSONObject object = new JSONObject();
        try {
            // The category is stored lower-cased; every import path upper-cases it with
            // Locale.ROOT before SearchCategory.valueOf, so the two forms match.
            object.put("type", type.toString().toLowerCase());
            object.put("array", array);
            String path = buildFilePath(backupName);
            // Only a top-level call gives a context; nested builders pass null so their pieces end
            // up only inside the outer ALL array and not in files of their own.
            if (context != null) {
                FileUtils.writeTextFile(path, object.toString());
                showSharePrompt(context, path);
            }
        } catch (JSONException e) {
            // No toast can be shown without a context, so a failed nested build is silent and
            // leaves a partly filled object.
            if (context != null) {
                ToastUtil.showCustomToast(context, R.string.backup_failed);
            }
        }
        return object;
    }

    /**
     * 构造文件路径
     *
     * @param backupName 文件名
     * @return 文件路径
     */
    private String buildFilePath(String backupName) {
        // Every backup file lives flat in the default download directory, which importTypeFile
        // lists when it looks for the newest match.
        String dir = StoragePaths.defaultDownloadDir;
        // For example, name "X-<stamp>" gives "<download dir>/X-<stamp>.json"; callers that
        // already hold a name ending in ".json" must strip it first.
        return dir + "/" + backupName + ".json";
    }

    /**
     * 显示分享提示对话框
     *
     * @param context Context
     * @param path    备份路径
     */
    public void showSharePrompt(final Context context, final String path) {
        // The dialog shows where the file was saved and offers a share button; only the positive
        // button does anything.
        ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.setTitle(R.string.tip);
        dialog.setMessage(ResourceUtil.getFormattedString(R.string.backup_saved, path));
        dialog.setPositiveText(R.string.share);
        dialog.setButtonListener(new ConfirmDialog.ButtonListener() {
            @Override
            public void onNegative() {
            }

            @Override
            public void onPositive() {
                // The saved path is turned into a file: URI for the share helper.
                new ShareHelper(context).shareFile("file://" + path);
            }

            @Override
            public void onNeutral() {
            }
        });
        dialog.show();
    }

    /**
     * 构造设置项备份信息
     *
     * @param settings 设置项列表
     * @return JSONObject
     */
    private JSONObject exportSettings(Context context, List<SettingItem> settings) {
        // Each setting becomes an object with key, type and value, which importSettings reads back
        // by those same three names.
        JSONArray array = new JSONArray();
        for (SettingItem item : settings) {
            try {
                String value = item.value;
                // Settings whose value is null are left out entirely rather than written as JSON
                // null, so importing the backup leaves those keys untouched.
                if (value == null) {
                    continue;
                }
                JSONObject object = new JSONObject();
                object.put("key", item.key);
                object.put("type", item.type);
                object.put("value", value);
                array.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return exportWithStamp(context, SearchCategory.SETTING, array);
    }

    /**
     * 构造全部设置项的备份
     *
     * @return JSONObject
     */
    public JSONObject buildSettingsJson(Context context) {
        // Gathers the entries of all seven settings groups into one flat list; the order here is
        // the order they appear in the array and are applied on import.
        List<SettingItem> items = new ArrayList<>();
        items.addAll(HomeSettings.getInstance().getAllSettingItems());
        items.addAll(ReadSettings.getInstance().getSettingItems());
        items.addAll(BrowserSettings2.getInstance().getSettingItems());
        items.addAll(BrowserSettings.getInstance().getEntries());
        items.addAll(AppSettings.getInstance().getEntries());
        items.addAll(SearchSettings.getInstance().getEntries());
        items.addAll(FilterSettings.getInstance().getEntries());
        return exportSettings(context, items);
    }

    /**
     * 构建广告过滤规则JSON对象
     *
     * @return JSONObject
     */
    private JSONObject buildEntryAdblock(Context context) {
        // Each builder below returns a bare empty object when its store is empty; such an object
        // has no "type", so importEntry throws on it, logs it and moves on, and an ALL import
        // skips it.
        List<AdRule> rules = AdRuleDb.getInstance().getAllRules();
        // Returning before exportWithStamp also means no file or share prompt appears when there
        // are no rules.
        if (rules.size() == 0) {
            return new JSONObject();
        }
        JSONArray array = new JSONArray();
        for (AdRule rule : rules) {
            try {
                JSONObject object = new JSONObject();
                // The six keys written here are the same six that importAdblockRules reads with
                // getString, getLong and getBoolean, so renaming one side alone breaks restore.
                object.put("host", rule.host);
                object.put("type", rule.type);
                object.put("rule", rule.rule);
                object.put("origin", rule.origin);
                object.put("time", rule.time);
                object.put("enable", rule.enabled);
                array.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return exportWithStamp(context, SearchCategory.ADBLOCK, array);
    }

    /**
     * 构造书籍的备份
     *
     * @return JSONObject
     */
    private JSONObject buildBookJson(Context context) {
        // Book fields map to fixed JSON keys that importBooks reads back: chapter index is
        // "position", chapter offset "address", cover URL "icon", next page URL "next", finished
        // flag "refresh".
        List<BookInfo> records = BookDao.getInstance().loadAll();
        if (records.size() == 0) {
            return new JSONObject();
        }
        JSONArray array = new JSONArray();
        for (BookInfo record : records) {
            try {
                JSONObject object = new JSONObject();
                object.put("url", record.getUrl());
                object.put("type", record.getType());
                object.put("name", record.getName());
                object.put("author", record.getAuthor());
                object.put("position", record.getChapterIndex());
                object.put("address", record.getChapterOffset());
                object.put("icon", record.getCoverUrl());
                object.put("next", record.getNextPageUrl());
                object.put("refresh", record.isFinished());
                array.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return exportWithStamp(context, SearchCategory.BOOK, array);
    }

    /**
     * 构造书籍目录的备份
     *
     * @return JSONObject
     */
    private JSONObject buildCatalogJson(Context context) {
        // Catalog entries keep the book id as "bookid" so importCatalogs can restore the same ids
        // after it clears the table.
        List<Book> catalogs = CatalogDao.getInstance().getAll();
        if (catalogs.size() == 0) {
            return new JSONObject();
        }
        JSONArray array = new JSONArray();
        for (Book catalog : catalogs) {
            try {
                JSONObject object = new JSONObject();
                object.put("bookid", catalog.getId());
                object.put("url", catalog.getKey());
                object.put("title", catalog.getTitle());
                object.put("position", catalog.getProgress());
                object.put("save", catalog.isDownloaded());
                array.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return exportWithStamp(context, SearchCategory.CATALOG, array);
    }

    /**
     * 构造菜单的备份
     *
     * @return JSONObject
     */
    private JSONObject buildMenuJson(Context context) {
        // Menu items are RangeStats records; their min value, max value and score are stored as
        // "itemid", "type" and "position", and importMenu sets them back in the same pairing.
        List<RangeStats> items = MenuDao.getInstance().getAllMenuItems();
        if (items.size() == 0) {
            return new JSONObject();
        }
        JSONArray array = new JSONArray();
        for (RangeStats item : items) {
            try {
                JSONObject object = new JSONObject();
                object.put("itemid", item.getMinValue());
                object.put("type", item.getMaxValue());
                object.put("position", item.getScore());
                array.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return exportWithStamp(context, SearchCategory.MENU, array);
    }

    /**
     * 构造主页的备份，本地缓存的图标以base64附带
     *
     * @return JSONObject
     */
    private JSONObject buildHomeJson(Context context) {
        // Starts from the home manager's own JSON, then adds an inline "base64" copy of each
        // cached icon so the backup can rebuild icons on another device.
        JSONArray array = HomeManager.getInstance().toJson();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject object = array.getJSONObject(i);
                String icon = object.getString("icon");
                // Only icons given as http or file addresses have a cached copy; any other icon
                // value is kept as text only.
                if (icon.startsWith("http") || icon.startsWith("file")) {
                    // The cache file name is the icon string's hashCode, the same rule importHome
                    // uses when writing it back, so an icon string maps to the same file on both
                    // sides.
                    String path = StoragePaths.filesDir + File.separator + "icon" + File.separator + icon.hashCode() + ".png";
                    if (new File(path).exists()) {
                        byte[] bytes = FileUtils.readFileBytes(path);
                        if (bytes != null) {
                            // NO_WRAP keeps the base64 on one line, matching the NO_WRAP decode in
                            // importHome.
                            object.put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return exportWithStamp(context, SearchCategory.HOME, array);
    }

    /**
     * 构造历史记录备份
     *
     * @return JSONObject
     */
    private JSONObject buildHistoryJson(Context context) {
        JSONArray array = HistoryManager.getInstance().toJson();
        return exportWithStamp(context, SearchCategory.HISTORY, array);
    }

    /**
     * 构造书签的备份
     *
     * @return JSONObject
     */
    private JSONObject buildBookmarkJson(Context context) {
        // The empty-string argument is passed to the bookmark store's export unchanged; that store
        // builds the whole array.
        JSONArray array = BookmarkDb.getInstance().exportBookmarks("");
        return exportWithStamp(context, SearchCategory.BOOKMARK, array);
    }

    /**
     * 构造搜索记录备份
     *
     * @param context Context
     * @return JSONObject
     */
    private JSONObject buildSearchJson(Context context) {
        JSONArray array = SearchHistory.getInstance().toJson();
        return exportWithStamp(context, SearchCategory.SEARCH, array);
    }

    /**
     * 导入数据库 record 表中的记录
     */
    public void importRecordTable() {
        // Reads every row of the raw "record" table and feeds it through the same type dispatch
        // used for imported RECORD backups.
        Cursor cursor = App.getDatabase().rawQuery("select * from record", new String[]{});
        List<ChapterItem> chapterItems = new ArrayList<>();
        while (cursor.moveToNext()) {
            String url = cursor.getString(cursor.getColumnIndex("url"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String favicon = cursor.getString(cursor.getColumnIndex("icon"));
            long timestamp = cursor.getLong(cursor.getColumnIndex("time"));
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            // A missing column gives getColumnIndex -1, so each of these five columns must exist
            // in the table.
            chapterItems.add(new ChapterItem(type, url, title, favicon, timestamp));
        }
        cursor.close();
        // The cursor is closed before the items are saved, so the database read is over before any
        // store writes begin.
        importRecords(chapterItems);
    }

    /**
     * 导入储存的值
     *
     * @param content 值的内容
     */
    private void importStorage(JSONArray content) {
        // Parses every stored value first, then saves them in one batch.
        List<Record> records = new ArrayList<>();
        try {
            // If an element lacks a key, the JSONException ends the loop; the records parsed
            // before it are still saved below. For three items where the second has no "value",
            // only the first is saved.
            for (int i = 0; i < content.length(); i++) {
                JSONObject object = content.getJSONObject(i);
                String host = object.getString("host");
                String keyword = object.getString("keyword");
                String value = object.getString("value");
                // The fourth argument is a fixed 0L for every restored record; the backup never
                // holds that field.
                records.add(new Record(host, keyword, value, 0L));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even when parsing stopped early, and with an empty list when the array is empty.
        StorageDb.getInstance().saveAll(records);
    }

    /**
     * 导入广告过滤设置
     *
     * @param content 规则内容
     */
    private void importAdblockRules(JSONArray content) {
        // Same pattern as importStorage: parse into a list, stop at the first malformed rule, then
        // insert whatever was parsed.
        List<AdRule> rules = new ArrayList<>();
        try {
            for (int i = 0; i < content.length(); i++) {
                JSONObject object = content.getJSONObject(i);
                String host = object.getString("host");
                String reqType = object.getString("type");
                String rule = object.getString("rule");
                String content_ = object.getString("origin");
                long time = object.getLong("time");
                boolean enable = object.getBoolean("enable");
                // The constructor takes type before host, the reverse of the read order above, so
                // the argument order must be kept when editing.
                rules.add(new AdRule(reqType, host, rule, content_, time, enable));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Rules parsed before a bad element are inserted; nothing after it is.
        AdRuleDb.getInstance().insertRules(rules);
    }

    /**
     * 导入设置项
     *
     * @param content 设置项内容
     */
    private void importSettings(JSONArray content) {
        // Values are written straight into the preference helper one at a time, so a malformed
        // element part-way leaves the earlier settings already applied.
        PreferenceHelper helper = App.getDataManager();
        try {
            for (int i = 0; i < content.length(); i++) {
                JSONObject object = content.getJSONObject(i);
                String key = object.getString("key");
                String rawType = object.getString("type");
                String value = object.getString("value");
                // The stored type string tells the helper how to turn the value text back into its
                // typed preference.
                helper.setValueFromString(key, rawType, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 导入Web App
     *
     * @param content Web App内容
     */
    private void importWebApps(JSONArray content) {
        // Each web app element holds a manifest plus three arrays, "html" rules, "js" scripts and
        // "res" resources, written by webAppToJson in the same layout.
        try {
            for (int i = 0; i < content.length(); i++) {
                JSONObject object = content.getJSONObject(i);
                JSONObject manifest = object.getJSONObject("manifest");
                int id = manifest.getInt("id");
                int type = manifest.getInt("type");
                String name = manifest.getString("name");
                String home = manifest.getString("home");
                int version = manifest.getInt("version");
                String host = manifest.getString("host");
                String author = manifest.getString("author");
                String icon = manifest.getString("icon");
                String brief = manifest.getString("brief");
                // 旧版备份没有 js/html 字段时按类型推断
                boolean js = manifest.has("js") ? manifest.getBoolean("js") : type == 1 || type == 3;
                // Worked case for a backup without these flags: type 3 gives js and html both
                // true, type 1 only js, type 2 only html, any other type neither.
                boolean html = manifest.has("html") ? manifest.getBoolean("html") : type == 2 || type == 3;
                // A missing "system" flag counts as false.
                boolean system = manifest.has("system") && manifest.getBoolean("system");
                WebAppInfo info = new WebAppInfo(id, type, version, true, host, name, home, icon,
                        author, brief, js, html, system);
                // The manifest is saved before its rules are parsed, so a bad rule later on still
                // leaves the manifest stored, while every app after it in the array is skipped.
                ManifestDao.getInstance().saveManifest(info);
                // The "html" array here holds site rules, not the manifest's boolean html flag
                // read above.
                JSONArray rules = object.getJSONArray("html");
                for (int j = 0; j < rules.length(); j++) {
                    JSONObject rule = rules.getJSONObject(j);
                    int ruleId = rule.getInt("id");
                    int appId = rule.getInt("appid");
                    String regex = rule.getString("regex");
                    String ruleHost = rule.getString("host");
                    String ruleName = rule.getString("name");
                    String url = rule.getString("url");
                    String debug = rule.getString("debug");
                    boolean enable = rule.getBoolean("enable");
                    BookRecord record = new BookRecord(ruleId, appId, ruleHost, regex, url, ruleName, debug,
                            enable);
                    SiteRuleDao.getInstance().save(record);
                }
                // Scripts add a "runat" integer that the site rules above do not have.
                JSONArray scripts = object.getJSONArray("js");
                for (int j = 0; j < scripts.length(); j++) {
                    JSONObject script = scripts.getJSONObject(j);
                    int scriptId = script.getInt("id");
                    int appId = script.getInt("appid");
                    String regex = script.getString("regex");
                    String scriptHost = script.getString("host");
                    String scriptName = script.getString("name");
                    String url = script.getString("url");
                    String debug = script.getString("debug");
                    int runat = script.getInt("runat");
                    boolean enable = script.getBoolean("enable");
                    HistoryItem item = new HistoryItem(scriptId, appId, scriptHost, regex, url, scriptName, debug,
                            runat, enable);
                    JsRuleDao.getInstance().saveRule(item);
                }
                // Each resource carries its file body as base64 in "data".
                JSONArray resources = object.getJSONArray("res");
                for (int j = 0; j < resources.length(); j++) {
                    JSONObject resource = resources.getJSONObject(j);
                    int resId = resource.getInt("id");
                    int appId = resource.getInt("appid");
                    String resName = resource.getString("name");
                    String url = resource.getString("url");
                    String mime = resource.getString("mime");
                    String encoding = resource.getString("encoding");
                    boolean enable = resource.getBoolean("enable");
                    cn.zalnevik.model3.BookInfo r = new cn.zalnevik.model3.BookInfo(resId, appId, url,
                            resName, mime, encoding, enable);
                    ResourceStore.getInstance().save(r);
                    // The body is written under the resource directory using the MD5 of the
                    // resource URL as the file name, so a URL has one stored file and a later
                    // import of the same URL writes over it.
                    FileUtils.writeBytes(StoragePaths.resDir + "/" + HashUtils.encodeMD5(r.url),
                            Base64.decode(resource.getString("data"), Base64.NO_WRAP));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 导入下载任务
     *
     * @param content 任务内容
     */
    private void importTask(JSONArray content) {
        // Restores download tasks with the same key-to-setter pairing that buildTaskJson uses in
        // reverse, for example "url" goes to setFileName and "folder" to setUrl; both sides must
        // change together.
        List<DownloadRecord> records = new ArrayList<>();
        try {
            for (int i = 0; i < content.length(); i++) {
                JSONObject object = content.getJSONObject(i);
                DownloadRecord record = new DownloadRecord();
                record.setFileName(object.getString("url"));
                record.setRetryCount(object.getInt("type"));
                record.setFilePath(object.getString("name"));
                record.setUrl(object.getString("folder"));
                record.setRemark(object.getString("ua"));
                record.setSortIndex(object.getInt("thread"));
                record.setPaused(object.getBoolean("finished"));
                records.add(record);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Saved as one batch, including the tasks parsed before any malformed one.
        TaskStore.getInstance().saveAll(records);
    }

    /**
     * 导入主页
     *
     * @param content JSON数组类型的内容
     */
    private void importHome(JSONArray content) {
        // The home list is restored first; the icon files written below are the cached copies it
        // reads by hash name.
        HomeManager.getInstance().restoreFromArray(content);
        for (int i = 0; i < content.length(); i++) {
            try {
                JSONObject object = content.getJSONObject(i);
                // Items without an inline icon are skipped; their icon stays whatever text the
                // restored item holds.
                if (object.has("base64")) {
                    String icon = object.getString("icon");
                    String base64 = object.getString("base64");
                    String path = StoragePaths.filesDir + File.separator + "icon";
                    // Writes to the same icon/<hashCode>.png path that buildHomeJson read from.
                    FileUtils.writeBytes(path + File.separator + icon.hashCode() + ".png",
                            Base64.decode(base64, Base64.NO_WRAP));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 导入壁纸
     *
     * @param content 只含一个base64字符串的数组
     */
    private void importWallpaper(JSONArray content) {
        // Only an array with exactly one string is accepted; an empty or longer array leaves the
        // current wallpaper as it is.
        if (content.length() == 1) {
            try {
                String encoded = content.getString(0);
                FileUtils.writeBytes(StoragePaths.filesDir + File.separator + "background.png",
                        Base64.decode(encoded, Base64.NO_WRAP));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 导入书籍
     *
     * @param content JSON数组类型的内容
     */
    private void importBooks(JSONArray content) {
        // Rebuilds each book from the keys written by buildBookJson, then saves all at once.
        List<BookInfo> records = new ArrayList<>();
        try {
            for (int i = 0; i < content.length(); i++) {
                JSONObject object = content.getJSONObject(i);
                BookInfo record = new BookInfo();
                record.setUrl(object.getString("url"));
                record.setType(object.getInt("type"));
                record.setName(object.getString("name"));
                record.setAuthor(object.getString("author"));
                record.setChapterIndex(object.getInt("position"));
                record.setChapterOffset(object.getInt("address"));
                record.setCoverUrl(object.getString("icon"));
                record.setNextPageUrl(object.getString("next"));
                record.setFinished(object.getBoolean("refresh"));
                records.add(record);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Books parsed before a malformed entry are still saved.
        BookDao.getInstance().saveAll(records);
    }

    /**
     * 导入目录
     *
     * @param content JSON数组类型的内容
     */
    private void importCatalogs(JSONArray content) {
        // Unlike most importers, catalogs replace the table rather than add to it, so parsing must
        // fully succeed first.
        List<Book> catalogs = new ArrayList<>();
        try {
            for (int i = 0; i < content.length(); i++) {
                JSONObject object = content.getJSONObject(i);
                Book catalog = new Book();
                catalog.setId(object.getInt("bookid"));
                catalog.setKey(object.getString("url"));
                catalog.setTitle(object.getString("title"));
                catalog.setDownloaded(object.getBoolean("save"));
                catalog.setProgress(object.getInt("position"));
                catalogs.add(catalog);
            }
        } catch (JSONException e) {
            // A parse error returns before deleteAll, so a bad backup never empties the existing
            // catalog table.
            e.printStackTrace();
            return;
        }
        // An empty backup array is also refused, so importing "no catalogs" keeps the current
        // ones.
        if (catalogs.isEmpty()) {
            return;
        }
        // Delete then save: the table ends up holding exactly the backed-up catalogs with their
        // original ids.
        CatalogDao.getInstance().deleteAll();
        CatalogDao.getInstance().saveAll(catalogs);
    }

    /**
     * 导入菜单
     *
     * @param content JSON数组类型的内容
     */
    private void importMenu(JSONArray content) {
        // Menu items are parsed in full, then handed to the DAO together.
        List<RangeStats> items = new ArrayList<>();
        try {
            for (int i = 0; i < content.length(); i++) {
                JSONObject object = content.getJSONObject(i);
                RangeStats item = new RangeStats();
                item.setMinValue(object.getInt("itemid"));
                item.setMaxValue(object.getInt("type"));
                item.setScore(object.getInt("position"));
                items.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Called even when parsing stopped early, with whatever items came before the error.
        MenuDao.getInstance().saveMenuItems(items);
    }

    /**
     * 导入记录
     *
     * @param content 记录内容
     */
    private void importRecord(JSONArray content) {
        // Each element becomes a ChapterItem carrying type, text fields and time; importRecords
        // then sorts them into the stores.
        List<ChapterItem> chapterItems = new ArrayList<>();
        try {
            for (int i = 0; i < content.length(); i++) {
                JSONObject object = content.getJSONObject(i);
                ChapterItem item = new ChapterItem();
                // ChapterItem keeps the record's url in title and its title in url.
                item.setTimestamp(object.getLong("time"));
                // "position" here receives the record type number that importRecords uses as a
                // RecordType ordinal.
                item.setTitle(object.getString("url"));
                item.setPosition(object.getInt("type"));
                item.setUrl(object.getString("title"));
                // "other" holds the parent folder for bookmarks or the icon for home items,
                // depending on the type.
                item.setLocalPath(object.getString("other"));
                chapterItems.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Items parsed before a malformed element are still dispatched.
        importRecords(chapterItems);
    }

    /**
     * 按记录类型分发导入
     *
     * @param chapterItems 记录列表
     */
    private void importRecords(List<ChapterItem> chapterItems) {
        // Items are collected per target store and each store is written once at the end, not once
        // per record.
        List<BrowseHistoryItem> historyItems = new ArrayList<>();
        List<SearchItem> searchItems = new ArrayList<>();
        List<BookmarkItem> bookmarkItems = new ArrayList<>();
        List<HomeItem> homeItems = new ArrayList<>();
        for (ChapterItem item : chapterItems) {
            String url = item.title;
            String title = item.url;
            String other = item.localPath;
            long timestamp = item.timestamp;
            int pos = item.position;
            // The stored number must be a RecordType ordinal, 0 to 5; COPY (0) has no case below,
            // so such records are dropped, and a number outside that range throws
            // ArrayIndexOutOfBoundsException.
            RecordType recordType = RecordType.values()[pos];
            switch (recordType) {
                case DIR:
                    // A directory entry becomes a bookmark only if it has no "other" text and its
                    // title has no "/"; any other directory record is ignored.
                    if (TextUtils.isEmpty(other) && !title.contains("/")) {
                        boolean hasPerSign = title.contains("%");
                        // A title that already holds "%" is taken as encoded and used as is;
                        // otherwise it is URL-encoded once, giving "meta:bookmark/" plus the
                        // encoded title.
                        String rawUrl = "meta:bookmark/" + (hasPerSign ? title : UrlUtil.encodeUrl(title));
                        // The display title is decoded so that an encoded name such as one holding
                        // "%" shows as plain text.
                        String title_ = UrlUtil.decodeUrl(title);
                        bookmarkItems.add(new BookmarkItem("", rawUrl, title_, timestamp, timestamp));
                    }
                    break;
                case SEARCH:
                    searchItems.add(new SearchItem(title, timestamp));
                    break;
                case HISTORY:
                    historyItems.add(new BrowseHistoryItem(url, title, timestamp));
                    break;
                case BOOKMARK:
                    // Normalises the parent folder path: empty stays as is, a value starting with
                    // "/" is kept, anything else gets a leading "/".
                    String parent = other;
                    boolean isEmpty = TextUtils.isEmpty(other);
                    boolean isRoot = !isEmpty && other.startsWith("/");
                    boolean hasPerSign = !isEmpty && other.contains("%");
                    // Worked case: "news" becomes "/" plus encodeUrl("news"); "/news" is kept;
                    // "a%20b" has "%", is taken as encoded and becomes "/a%20b".
                    if (!isEmpty && !isRoot) {
                        String text = hasPerSign ? other : UrlUtil.encodeUrl(other);
                        parent = "/" + text;
                    }
                    bookmarkItems.add(new BookmarkItem(parent, url, title, timestamp, timestamp));
                    break;
                case HOME:
                    // For home items "other" is passed as the third constructor argument and the
                    // timestamp fills both time arguments.
                    homeItems.add(new HomeItem(url, title, other, timestamp, timestamp));
                    break;
            }
        }
        // Each store receives its list even when it is empty.
        HistoryManager.getInstance().saveAll(historyItems);
        SearchHistory.getInstance().addAll(searchItems);
        // The false flag is passed to the bookmark and home stores unchanged; both are called the
        // same way.
        BookmarkDb.getInstance().saveBookmarksAndSync(bookmarkItems, false);
        HomeManager.getInstance().saveItems(homeItems, false);
    }

    /**
     * 导入备份
     *
     * @param context Context
     */
    public void importUri(Context context, Uri uri, boolean relative) {
        // The whole file is read as text on the calling thread before the background import
        // starts.
        String json = UriUtils.readText(uri);
        importJsonAsync(context, json, relative);
    }

    /**
     * 异步线程导入JSON
     *
     * @param json     JSON字符串
     * @param duration 导入成功后是否执行 BackupManager2 的 backupAll
     */
    public void importJsonAsync(Context context, String json, boolean duration) {
        // Parsing and all store writes run on a new thread; only the result toast goes back to the
        // main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                try {
                    // Null or empty text skips straight to a failure toast.
                    if (!TextUtils.isEmpty(json)) {
                        JSONObject object = new JSONObject(json);
                        // Checks the two required keys and the category name before anything is
                        // written, because importEntry swallows its own errors and would otherwise
                        // report nothing.
                        object.getJSONArray("array");
                        // An unknown category makes valueOf throw IllegalArgumentException, caught
                        // below as a failed import.
                        SearchCategory.valueOf(object.getString("type").toUpperCase(Locale.ROOT));
                        importEntry(object);
                        if (duration) {
                            // Runs only after the entry was handled; the flag comes from
                            // importUri's third argument.
                            BackupManager2.getInstance().backupAll();
                        }
                        // Set once importEntry returns, even if a nested importer logged and
                        // skipped some items, so success here means the outer object was valid.
                        success = true;
                    }
                } catch (JSONException | IllegalArgumentException ignored) {
                    // 非法的备份内容舍弃
                }
                // Called on both paths so the user always gets a toast, success or failure.
                showImportResult(context, success);
            }
        }).start();
    }

    /**
     * 显示导入结果
     *
     * @param success 是否成功
     */
    private void showImportResult(Context context, boolean success) {
        // Toasts must be shown from the main thread, so the result is posted to the main looper
        // from the worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int id = success
                        ? R.string.import_succeed
                        : R.string.import_failed;
                ToastUtil.showCustomToast2(context, id);
            }
        });
    }

    /**
     * 将指定的备份项导入到应用中
     *
     * @param object 备份项对象
     */
    private void importEntry(JSONObject object) {
        // Dispatches one {type, array} object to the matching importer; parse errors and unknown
        // categories are logged and the call returns without effect.
        try {
            String type = object.getString("type");
            JSONArray array = object.getJSONArray("array");
            // Upper-casing with Locale.ROOT maps the lower-case "type" written by exportJson back
            // to the enum constant.
            SearchCategory searchType = SearchCategory.valueOf(type.toUpperCase(Locale.ROOT));
            switch (searchType) {
                case SETTING:
                    importSettings(array);
                    break;
                case WALLPAPER:
                    importWallpaper(array);
                    break;
                case BOOKMARK:
                    BookmarkDb.getInstance().importBookmarks(array);
                    break;
                case HISTORY:
                    HistoryManager.getInstance().restoreFromArray(array);
                    break;
                case SEARCH:
                    SearchHistory.getInstance().importJson(array);
                    break;
                case HOME:
                    importHome(array);
                    break;
                case TASK:
                    importTask(array);
                    break;
                case BOOK:
                    importBooks(array);
                    break;
                case CATALOG:
                    importCatalogs(array);
                    break;
                case STORAGE:
                    importStorage(array);
                    break;
                case MENU:
                    importMenu(array);
                    break;
                case WEBAPP:
                    importWebApps(array);
                    break;
                case RECORD:
                    importRecord(array);
                    break;
                case ADBLOCK:
                    importAdblockRules(array);
                    break;
                // A full backup recurses: each inner object comes back through this method, so a
                // bad inner entry is skipped without stopping its siblings.
                case ALL:
                    importEntries(array);
                    break;
            }
        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取指定的备份对象
     *
     * @param context Context
     * @param type    备份类型
     * @return JSONObject
     */
    public JSONObject buildByType(Context context, SearchCategory type) {
        // Picks the builder for one category and hands it the context as given; exportAll and the
        // others pass null so nothing is written per category.
        JSONObject object;
        switch (type) {
            case SETTING:
                object = buildSettingsJson(context);
                break;
            case MENU:
                object = buildMenuJson(context);
                break;
            case BOOK:
                object = buildBookJson(context);
                break;
            case CATALOG:
                object = buildCatalogJson(context);
                break;
            case WALLPAPER:
                object = exportWallpaper();
                break;
            case HOME:
                object = buildHomeJson(context);
                break;
            case BOOKMARK:
                object = buildBookmarkJson(context);
                break;
            case HISTORY:
                object = buildHistoryJson(context);
                break;
            case SEARCH:
                object = buildSearchJson(context);
                break;
            case STORAGE:
                object = buildStorageJson(context);
                break;
            case ADBLOCK:
                object = buildEntryAdblock(context);
                break;
            case TASK:
                object = buildTaskJson(context);
                break;
            case WEBAPP:
                object = buildWebAppJson(context);
                break;
            // Categories with no case here, such as RECORD and ALL, yield an empty object; inside
            // an ALL array that slot has no "type" and is skipped on import.
            default:
                object = new JSONObject();
        }
        return object;
    }

    /**
     * 获取展示 WebApp 的 JSON 字符串内容
     *
     * @param info WebAppInfo
     * @return JSON 字符串内容
     */
    public String webAppJsonString(WebAppInfo info) {
        // Wraps one web app in the usual {type, array} shape so the text can be passed to the
        // import path like any other backup.
        JSONArray array = new JSONArray();
        JSONObject object = webAppToJson(info);
        if (object != null) {
            array.put(object);
        }
        JSONObject backup = new JSONObject();
        try {
            // The enum is stored without lower-casing, unlike exportJson; import upper-cases the
            // type anyway, so either form is accepted.
            backup.put("type", SearchCategory.WEBAPP);
            backup.put("array", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return backup.toString();
    }

    /**
     * 将Web App信息转为JSON格式
     *
     * @param app WebAppInfo
     * @return JSONObject
     */
    private JSONObject webAppToJson(WebAppInfo app) {
        // Serialises the manifest, then the app's site rules, scripts and resources looked up by
        // app id, into the layout importWebApps expects.
        try {
            JSONObject object = new JSONObject();
            JSONObject manifest = new JSONObject();
            manifest.put("id", app.id);
            manifest.put("type", app.type);
            manifest.put("name", app.name);
            manifest.put("home", app.home);
            manifest.put("version", app.version);
            manifest.put("host", app.host);
            manifest.put("author", app.author);
            manifest.put("icon", app.icon);
            manifest.put("brief", app.brief);
            manifest.put("js", app.js);
            manifest.put("html", app.html);
            manifest.put("system", app.system);
            object.put("manifest", manifest);
            JSONArray array = new JSONArray();
            // Site rules store their keyword field under "host", which importWebApps reads back
            // into the BookRecord host argument.
            List<BookRecord> rules = SiteRuleDao.getInstance().getRulesByApp(app.id);
            for (BookRecord rule : rules) {
                JSONObject rule_ = new JSONObject();
                rule_.put("id", rule.id);
                rule_.put("appid", rule.appId);
                rule_.put("regex", rule.regex);
                rule_.put("host", rule.keyword);
                rule_.put("name", rule.name);
                rule_.put("url", rule.url);
                rule_.put("debug", rule.debug);
                rule_.put("enable", rule.enabled);
                array.put(rule_);
            }
            object.put("html", array);
            array = new JSONArray();
            List<HistoryItem> scripts = JsRuleDao.getInstance().getRulesByAppId(app.id);
            for (HistoryItem script : scripts) {
                JSONObject script_ = new JSONObject();
                script_.put("id", script.id);
                script_.put("appid", script.appId);
                script_.put("regex", script.regex);
                script_.put("host", script.keyword);
                script_.put("name", script.name);
                script_.put("url", script.url);
                script_.put("debug", script.debug);
                script_.put("runat", script.runAt);
                script_.put("enable", script.enabled);
                array.put(script_);
            }
            object.put("js", array);
            array = new JSONArray();
            List<cn.zalnevik.model3.BookInfo> resources = ResourceStore.getInstance().listByApp(app.id);
            for (cn.zalnevik.model3.BookInfo resource : resources) {
                JSONObject resource_ = new JSONObject();
                resource_.put("id", resource.id);
                resource_.put("appid", resource.appId);
                resource_.put("name", resource.name);
                resource_.put("url", resource.url);
                resource_.put("mime", resource.mime);
                resource_.put("encoding", resource.encoding);
                resource_.put("enable", resource.enabled);
                // Resource bodies are read from the path PathBuilder builds from the URL; an
                // unreadable file gives a null array and is written as an empty "data" string.
                byte[] bytes = FileUtils.readFileBytes(PathBuilder.buildPath(resource.url));
                String data = bytes == null ? "" : Base64.encodeToString(bytes, Base64.NO_WRAP);
                resource_.put("data", data);
                array.put(resource_);
            }
            object.put("res", array);
            return object;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Any put failure drops the whole app; both callers check for null and leave it out of the
        // array.
        return null;
    }

    /**
     * 构造Web App备份信息
     *
     * @return JSONObject
     */
    private JSONObject buildWebAppJson(Context context) {
        // Every stored web app is serialised through webAppToJson; an empty store gives a bare
        // object and no file.
        List<WebAppInfo> infos = ManifestDao.getInstance().getAll();
        if (infos.size() == 0) {
            return new JSONObject();
        }
        JSONArray array = new JSONArray();
        for (WebAppInfo info : infos) {
            // An app whose serialisation failed is skipped, so the array can be shorter than the
            // manifest list.
            JSONObject object = webAppToJson(info);
            if (object != null) {
                array.put(object);
            }
        }
        return exportWithStamp(context, SearchCategory.WEBAPP, array);
    }

    /**
     * 构造 Task 的备份信息
     *
     * @param context Context
     * @return JSONObject
     */
    private JSONObject buildTaskJson(Context context) {
        // Task fields are written under the keys importTask reads, for example the file name under
        // "url" and the paused flag under "finished".
        List<DownloadRecord> records = TaskStore.getInstance().listAll();
        if (records.size() == 0) {
            return new JSONObject();
        }
        JSONArray array = new JSONArray();
        for (DownloadRecord record : records) {
            try {
                JSONObject object = new JSONObject();
                object.put("url", record.getFileName());
                object.put("type", record.getRetryCount());
                object.put("name", record.getFilePath());
                object.put("folder", record.getUrl());
                object.put("thread", record.getSortIndex());
                object.put("ua", record.getRemark());
                object.put("finished", record.isPaused());
                array.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return exportWithStamp(context, SearchCategory.TASK, array);
    }

    /**
     * 构造储存的值的备份信息
     *
     * @param context 上下文
     * @return JSONObject
     */
    private JSONObject buildStorageJson(Context context) {
        // Stored values are backed up as host, keyword and value only; their fourth field is not
        // exported and importStorage fills it with 0.
        List<Record> records = StorageDb.getInstance().queryAll();
        if (records.size() == 0) {
            return new JSONObject();
        }
        JSONArray array = new JSONArray();
        for (Record record : records) {
            try {
                JSONObject object = new JSONObject();
                object.put("host", record.host);
                object.put("keyword", record.keyword);
                object.put("value", record.value);
                array.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return exportWithStamp(context, SearchCategory.STORAGE, array);
    }

    /**
     * 构造壁纸备份信息
     *
     * @return JSONObject
     */
    private JSONObject exportWallpaper() {
        // Unlike the other builders this takes no context, so the wallpaper is never written as a
        // file of its own.
        JSONObject object = new JSONObject();
        String path = StoragePaths.filesDir + File.separator + "background.png";
        File file = new File(path);
        // With no wallpaper file, or an unreadable one, the result is an empty object that an ALL
        // import skips.
        if (file.exists()) {
            byte[] bytes = FileUtils.readFileBytes(path);
            if (bytes != null) {
                String encoded = Base64.encodeToString(bytes, Base64.NO_WRAP);
                try {
                    // Built by hand in the same {type, array} shape as exportJson, with the single
                    // base64 string that importWallpaper expects as the array's only element.
                    object.put("type", SearchCategory.WALLPAPER.toString().toLowerCase());
                    JSONArray array = new JSONArray();
                    array.put(encoded);
                    object.put("array", array);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return object;
    }

    /**
     * 备份所有的类型
     *
     * @param context Context
     */
    public void exportAll(Context context) {
        // Collects one object per category into a single array and writes it as one ALL file named
        // with backupName.
        JSONArray array = new JSONArray();
        // Fourteen categories in this order; import walks the array in the same order, so for
        // example settings are applied before bookmarks.
        SearchCategory[] types = new SearchCategory[]{
                SearchCategory.SETTING,
                SearchCategory.BOOKMARK,
                SearchCategory.HISTORY,
                SearchCategory.HOME,
                SearchCategory.SEARCH,
                SearchCategory.RECORD,
                SearchCategory.WALLPAPER,
                SearchCategory.MENU,
                SearchCategory.WEBAPP,
                SearchCategory.TASK,
                SearchCategory.BOOK,
                SearchCategory.CATALOG,
                SearchCategory.ADBLOCK,
                SearchCategory.STORAGE
        };
        for (SearchCategory type : types) {
            // A null context keeps each category from writing its own file or showing its own
            // prompt.
            JSONObject object = buildByType(null, type);
            array.put(object);
        }
        // Only this outer call holds the real context, so one file is written and one share prompt
        // is shown.
        exportJson(context, SearchCategory.ALL, backupName, array);
    }

    /**
     * 构造限定的数据类型备份
     *
     * @param content 数据类型数组
     */
    public void importTypes(Context context, String content) {
        // Takes a JSON array of category names and writes one ALL backup holding just those
        // categories.
        try {
            JSONArray array = new JSONArray();
            JSONArray types = new JSONArray(content);
            for (int i = 0; i < types.length(); i++) {
                try {
                    // Names are upper-cased, so ["setting","bookmark"] selects SETTING and
                    // BOOKMARK.
                    String cat = types.getString(i).toUpperCase(Locale.ROOT);
                    SearchCategory type = SearchCategory.valueOf(cat);
                    JSONObject object = buildByType(null, type);
                    array.put(object);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            // If the content text is not a JSON array, the outer catch is reached before this line
            // and no file is written.
            exportJson(context, SearchCategory.ALL, backupName, array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 依次导入各备份项
     */
    private void importEntries(JSONArray array) {
        // Stops at the first element that is not an object; elements already handled stay
        // imported.
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                importEntry(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 导入指定分类的备份
     *
     * @param context Context
     */
    public void importTypeFile(Context context, SearchCategory type) {
        // Exports are named <type>-<date>.json, and the full backup <auto_backup>-<date>.json.
        String prefix = (type == SearchCategory.ALL ? ResourceUtil.getStringById(R.string.auto_backup) : type.toString()) + "-";
        // Fallback path "<download dir>/<prefix>.json", used when no file matches the prefix.
        String backupFile = buildFilePath(prefix);
        // list() returns null when the directory is missing or unreadable, in which case the
        // fallback path is imported.
        String[] names = new File(StoragePaths.defaultDownloadDir).list();
        if (names != null) {
            String latest = null;
            for (String name : names) {
                // Keeps the name greatest in string order among those with the prefix and ".json";
                // it is the newest only if the stamp text sorts that way.
                if (name.startsWith(prefix) && name.endsWith(".json") && (latest == null || name.compareTo(latest) > 0)) {
                    latest = name;
                }
            }
            if (latest != null) {
                // Drops the five characters of ".json" because buildFilePath adds the suffix back.
                backupFile = buildFilePath(latest.substring(0, latest.length() - 5));
            }
        }
        // Goes through importUri with the follow-up flag set to true.
        importFromPath(context, backupFile);
    }

    /**
     * 构造备份摘要
     */
    public void shareSummary(Context context) {
        // A summary holds only the home list, the home settings and the wallpaper, packed as an
        // ALL backup.
        JSONArray array = new JSONArray();
        JSONObject object = buildByType(null, SearchCategory.HOME);
        array.put(object);
        // Only the home settings group is included, not the full set that buildSettingsJson
        // gathers.
        object = exportSettings(null, HomeSettings.getInstance().getAllSettingItems());
        array.put(object);
        object = buildByType(null, SearchCategory.WALLPAPER);
        array.put(object);
        // Named with the summary string and the shared stamp, so it does not match the auto_backup
        // prefix that importAllFile searches for.
        String summaryName = ResourceUtil.getStringById(R.string.summary) + "-" + timestamp;
        exportJson(context, SearchCategory.ALL, summaryName, array);
    }

    /**
     * 从文件路径导入JSON
     *
     * @param path 备份文件路径
     */
    private void importFromPath(Context context, String path) {
        // The path becomes a file: URI and the third argument true asks for BackupManager2's
        // backupAll after a successful import.
        importUri(context, Uri.parse("file://" + path), true);
    }

    /**
     * 导入指定文件中的备份
     */
    public boolean importFromFile(String fileName) {
        // Imports synchronously on the calling thread and reports through the return value instead
        // of a toast.
        try {
            // Tries the name as a bundled asset first.
            InputStream stream = AssetUtils.openStream(fileName);
            // Names starting with "http" are never opened through the content resolver.
            if (stream == null && !fileName.startsWith("http")) {
                // a file picked from the list arrives as a content: or file: uri
                stream = App.getAppContext().getContentResolver().openInputStream(Uri.parse(fileName));
            }

            // Neither source could open the name, so nothing is imported.
            if (stream == null) {
                return false;
            }

            String jsonStr = StreamUtils.readTextLines(stream);
            if (jsonStr == null) {
                return false;
            }
            JSONObject jsonObject = new JSONObject(jsonStr);
            // The type is not checked here; importEntry absorbs an unknown category, so true means
            // only that the text parsed as a JSON object.
            importEntry(jsonObject);
            return true;
        } catch (JSONException | java.io.IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 导入全部类型的备份文件
     */
    public void importAllFile(Context context) {
        // Same as importTypeFile with ALL, which looks for the newest auto_backup file in the
        // download directory.
        importTypeFile(context, SearchCategory.ALL);
    }

    /**
     * 备份记录类型
     */
    public enum RecordType {
        /**
         * The ordinal, not the name, is what importRecords reads from a record's type number, so
         * reordering or inserting constants changes how stored records are sorted; COPY has no
         * case there.
         */
        COPY,
        /**
         * 搜索记录
         */
        SEARCH,
        /**
         * 浏览记录
         */
        HISTORY,
        /**
         * 书签
         */
        BOOKMARK,
        /**
         * 主页项
         */
        HOME,
        /**
         * 书签目录
         */
        DIR
    }
}
