/*
 * Stores bookmarks in the bookmark table of the shared app database, keyed by the hash of the
 * parent folder path joined to the URL, so one URL can sit in several folders but only once per
 * folder. Saves and deletes each run in one transaction and then pass the same records to
 * BackupManager2, with true for saves and false for deletes. Folder names come from stored entries
 * whose URL UrlUtil.isBookmarkMetaPrefix accepts. Listing, export and the current-folder check all
 * go through getBookmarksByParent.
 */
package cn.zalnevik.bookmark;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.zalnevik.App;
import cn.zalnevik.browser.pro.R;
import cn.zalnevik.search.ui.ItemType;
import cn.zalnevik.search.ui.SearchItem;
import cn.zalnevik.sync.BackupManager2;
import cn.zalnevik.settings.AppSettings;
import cn.zalnevik.settings.BrowserSettings;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.UrlUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkDb {

    private static BookmarkDb instance;
    private SQLiteDatabase database;

    private BookmarkDb() {
        this.database = App.getDatabase();
    }

    public static BookmarkDb getInstance() {
        if (instance == null) {
            synchronized (BookmarkDb.class) {
                if (instance == null) {
                    instance = new BookmarkDb();
                }
            }
        }
        return instance;
    }

    /**
     * 通过URL获取BookmarkItem
     */
    public BookmarkItem getByUrl(String url) {
        // An empty or null URL gives null without running a query. Rows are ordered by ascending
        // time and each one overwrites item, so the row with the latest time wins; null means
        // nothing matched.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        BookmarkItem item = null;
        Cursor c = database.rawQuery("select * from bookmark where url=? order by time",
                new String[]{url});
        while (c.moveToNext()) {
            String parent = c.getString(c.getColumnIndex("parent"));
            String title = c.getString(c.getColumnIndex("title"));
            long time = c.getLong(c.getColumnIndex("time"));
            long order = c.getLong(c.getColumnIndex("position"));
            item = new BookmarkItem(parent, url, title, time, order);
        }
        c.close();
        return item;
    }

    /**
     * 获取当前使用的收藏子文件夹
     */
    public String getCurrentParent() {
        // The saved folder is returned only if it is still among getFolderPaths; otherwise the
        // root "" is returned.
        String parent = BrowserSettings.getInstance().getBookmarkDir();
        List<String> pList = getFolderPaths();
        for (String p : pList) {
            if (p.equals(parent)) {
                return parent;
            }
        }
        return "";
    }

    /**
     * 删除指定文件夹下指定URL的收藏
     */
    public void addBookmarkPair(String parent, String url) {
        // Builds a key-only item and removes the matching row through deleteItems, which also
        // sends the item to backup as a delete.
        BookmarkItem item = new BookmarkItem(parent, url);
        deleteItems(new ArrayList<>(Collections.singletonList(item)));
    }

    /**
     * 添加一条新收藏，需要指定位置和文件夹名
     */
    public void addBookmark(String parent, String url, String title, long time, long order) {
        BookmarkItem item = new BookmarkItem(parent, url, title, time, order);
        saveBookmarks(new ArrayList<>(Collections.singletonList(item)));
    }

    /**
     * 保存多条新收藏
     */
    public void saveBookmarks(List<BookmarkItem> records) {
        saveBookmarksAndSync(records, true);
    }

    /**
     * 保存多条收藏，needSync为true时通知BackupManager2
     */
    public void saveBookmarksAndSync(List<BookmarkItem> records, boolean needSync) {
        database.beginTransaction();
        try {
            for (BookmarkItem r : records) {
                // Entries that UrlUtil.isBookmarkMeta accepts are not written here, but the full
                // list, skipped entries included, is still passed to backup below.
                if (UrlUtil.isBookmarkMeta(r.url)) {
                    continue;
                }
                // 用parent和url作为hashcode，避免重复
                int id = (r.parent + r.url).hashCode();
                // For example, parent "work" with URL "a.com" gets the id of
                // "worka.com".hashCode(), and saving that pair again replaces the row.
                database.execSQL("replace into bookmark(id,time,parent,url,title,position) values(?,?,?,?,?,?)",
                        new Object[]{id, r.time, r.parent, r.url, r.title, r.position});
            }
            // If a statement throws, the exception is printed and endTransaction rolls back the
            // whole batch; the backup call below still runs when needSync is true.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            database.endTransaction();
        }
        if (needSync) {
            BackupManager2.getInstance().backupBookmarks(records, true);
        }
    }

    /**
     * Each element must have parent, url, title, time and position keys; one missing key aborts
     * the import before anything is saved, and the records that are saved also go to backup.
     */
    public void importBookmarks(JSONArray array) {
        try {
            List<BookmarkItem> records = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject j = array.getJSONObject(i);
                String parent = j.getString("parent");
                String url = j.getString("url");
                String title = j.getString("title");
                long time    = j.getLong("time");
                long order   = j.getLong("position");
                records.add(new BookmarkItem(parent, url, title, time, order));
            }
            saveBookmarks(records);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public List<String> getFolderPaths() {
        List<BookmarkItem> list = getAllBookmarks();
        List<String> folders = new ArrayList<>();
        // The root folder "" always comes first; after it come the stored folder paths with their
        // first 13 characters cut off, in the order getAllBookmarks returns them.
        folders.add("");
        for (int i = 0; i < list.size(); i++) {
            String path = list.get(i).url;
            if (UrlUtil.isBookmarkMetaPrefix(path)) {
                String sub = path.substring(13);
                folders.add(sub);
            }
        }
        return folders;
    }

    public JSONArray exportBookmarks(String parent) {
        List<BookmarkItem> records = getBookmarksByParent(parent);
        JSONArray array = new JSONArray();
        for (BookmarkItem r : records) {
            try {
                JSONObject j = new JSONObject();
                j.put("parent", r.parent);
                j.put("url", r.url);
                j.put("title", r.title);
                j.put("time", r.time);
                j.put("position", r.position);
                array.put(j);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    /**
     * 获取所有收藏，时间倒序
     */
    public List<BookmarkItem> getAllBookmarks() {
        // Passing "" matches rows whose parent is empty or starts with "/", through the like
        // pattern in getBookmarksByParent.
        return getBookmarksByParent("");
    }

    public List<BookmarkItem> getBookmarksByParent(String parent) {
        List<BookmarkItem> list = new ArrayList<>();
        // A null parent returns an empty list. Otherwise the query matches the folder itself and
        // every folder below it: parent "a" matches "a" and "a/b" but not "ab".
        if (parent == null) {
            return list;
        }
        // 时间大，表明最新
        Cursor c = database.rawQuery(
                "select * from bookmark where parent=? or parent like ? order by time desc",
                new String[]{parent, parent+"/%"});
        while (c.moveToNext()) {
            String parent2 = c.getString(c.getColumnIndex("parent"));
            String url = c.getString(c.getColumnIndex("url"));
            String title = c.getString(c.getColumnIndex("title"));
            long time    = c.getLong(c.getColumnIndex("time"));
            long order   = c.getLong(c.getColumnIndex("position"));
            list.add(new BookmarkItem(parent2, url, title, time, order));
        }
        c.close();
        return list;
    }

    /**
     * 获取收藏文件夹的显示名称
     */
    public String getFolderLabel(String path) {
        StringBuilder sb = new StringBuilder();
        // The label is the bookmarks title string followed directly by the URL-decoded path, with
        // no separator added.
        String prefix = ResourceUtil.getStringById(R.string.title_bookmarks);
        sb.append(prefix);
        String folder = UrlUtil.decodeUrl(path);
        sb.append(folder);
        return sb.toString();
    }

    /**
     * 导出为Json字符串
     */
    public String exportJsonString(String parent) {
        return exportBookmarks(parent).toString();
    }

    public boolean hasBookmark(String urlInput) {
        if (TextUtils.isEmpty(urlInput)) {
            return false;
        }
        // Same lookup as getByUrl, but it only checks whether any row matches; empty or null input
        // gives false.
        Cursor c = database.rawQuery("select * from bookmark where url=? order by time",
                new String[]{urlInput});
        boolean found = c.moveToNext();
        c.close();
        return found;
    }

    public void importBookmarksJson(String json) {
        try {
            JSONArray array = new JSONArray(json);
            importBookmarks(array);
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 查询标题或url中包含指定内容的收藏
     */
    public List<SearchItem> searchBookmarks(String query) {
        List<SearchItem> list = new ArrayList<>();
        if (TextUtils.isEmpty(query)) {
            return list;
        }
        boolean enabled = AppSettings.getInstance().isRecordEnabled();
        // Nothing is returned when AppSettings.isRecordEnabled is false or when
        // UrlUtil.isBareHostPrefix accepts the query.
        if (enabled && !UrlUtil.isBareHostPrefix(query)) {
            // 添加最新的3条匹配书签
            String keyword = "%" + query + "%";
            Cursor c = database.rawQuery("select * from bookmark where url like ? or title like ? "
                            + "order by time desc limit 3",
                    new String[]{keyword, keyword});
            while (c.moveToNext()) {
                String url = c.getString(c.getColumnIndex("url"));
                if (url.equals(query)) {
                    continue;
                }
                String title = c.getString(c.getColumnIndex("title"));
                list.add(new SearchItem(url, title, ItemType.BOOKMARK));
            }
            c.close();
            // 匹配的收藏超过10条时不显示
            if (list.size() > 10) {
                list.clear();
            }
        }
        return list;
    }

    /**
     * Only parent and url are read from each element, since those are all the id needs; a parse
     * error or a missing key means nothing is deleted.
     */
    public void deleteBookmarksJson(String json) {
        try {
            JSONArray array = new JSONArray(json);
            List<BookmarkItem> records = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject j = array.getJSONObject(i);
                String parent = j.getString("parent");
                String url = j.getString("url");
                records.add(new BookmarkItem(parent, url));
            }
            deleteItems(records);
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes by the same parent-plus-URL hash that saves use, in one transaction, then reports
     * the records to backup with false whether or not the deletes were committed.
     */
    private void deleteItems(List<BookmarkItem> records) {
        database.beginTransaction();
        try {
            for (BookmarkItem r : records) {
                int id = (r.parent + r.url).hashCode();
                database.execSQL("delete from bookmark where id=?", new Object[]{id});
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            database.endTransaction();
        }
        BackupManager2.getInstance().backupBookmarks(records, false);
    }
}
