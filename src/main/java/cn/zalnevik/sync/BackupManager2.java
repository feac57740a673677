/*
 * Turns bookmarks and home-screen entries into a JSON backup and uploads it for the signed-in
 * user, and can fetch a backup back for import. Bookmark and home lists are mapped to ChapterItem
 * records, serialized by toJsonArray, wrapped in a typed object by toRecordObject, then handed to
 * uploadBackup. All network work runs on one shared single-thread executor, so uploads and
 * downloads run one at a time in the order they were queued. Nothing is sent when no username is
 * set, and the per-list backups are skipped unless sync is enabled in the settings.
 */
package cn.zalnevik.sync;

import android.net.Uri;
import android.text.TextUtils;

import cn.zalnevik.bookmark.BookmarkDb;
import cn.zalnevik.bookmark.BookmarkItem;
import cn.zalnevik.config.SearchCategory;
import cn.zalnevik.helper.MultipartUploader;
import cn.zalnevik.home.HomeItem;
import cn.zalnevik.home.HomeManager;
import cn.zalnevik.model.ChapterItem;
import cn.zalnevik.settings.AppSettings2;
import cn.zalnevik.util.AppFlavor;
import cn.zalnevik.util.UrlUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupManager2 {

    /**
     * Lazily created singleton; volatile so the double-checked locking in getInstance publishes a
     * fully built object.
     */
    private static volatile BackupManager2 instance;
    /**
     * Single worker thread, so backup uploads and the fetch queued by downloadBackup never overlap
     * and finish in submission order.
     */
    private ExecutorService executor;

    private BackupManager2() {
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Serializes each ChapterItem into one JSON object with keys time, url, type, title, other and
     * enable; an item whose put fails is logged and left out, so the array can be shorter than the
     * list.
     */
    private JSONArray toJsonArray(List<ChapterItem> list) {
        JSONArray result = new JSONArray();
        for (ChapterItem chapterItem : list) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("time", chapterItem.getTimestamp());
                jsonObject.put("url", chapterItem.getTitle());
                jsonObject.put("type", chapterItem.getPosition());
                jsonObject.put("title", chapterItem.getUrl());
                jsonObject.put("other", chapterItem.getLocalPath());
                jsonObject.put("enable", chapterItem.downloaded);
                result.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Wraps the array under "array", with "type" set to the RECORD category name in lower case; a
     * failed put is logged and the possibly incomplete object is still returned.
     */
    private JSONObject toRecordObject(JSONArray array) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", SearchCategory.RECORD.toString().toLowerCase());
            jsonObject.put("array", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Serialization, the username check and the POST all happen on the worker thread, not the
     * caller's; the body is the JSON text encoded with the platform default charset.
     */
    private void uploadBackup(JSONObject backup) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String result = backup.toString();
                String username = AppSettings2.getInstance().getUsername();
                // Without a username there is nothing to key the backup to, so the job ends
                // silently.
                if (TextUtils.isEmpty(username)) {
                    return;
                }
                int versionCode = DeviceInfo.getInstance().getVersionCode();
                String str = "http://api.sync-service.example:8080/Downloader/PutBackup?username=%s&apptype=%s&versioncode=%d";
                // The username is URL-encoded before going into the query, so "a b" becomes
                // "a%20b", followed by the flavor's app type and the version code.
                String format = String.format(str, Uri.encode(username), AppFlavor.appType, versionCode);
                new MultipartUploader().postMultipart(format, "", null, result.getBytes());
            }
        });
    }

    private void uploadItems(List<ChapterItem> list) {
        JSONArray jsonArray = toJsonArray(list);
        JSONObject jsonObject = toRecordObject(jsonArray);
        uploadBackup(jsonObject);
    }

    /**
     * Maps bookmarks to ChapterItems of the BOOKMARK record type, passing the bookmark's url,
     * title, parent and position in that order to the constructor; entries that
     * UrlUtil.isBookmarkMeta flags are dropped.
     */
    private List<ChapterItem> toBookmarkItems(List<BookmarkItem> list, boolean isAll) {
        List<ChapterItem> result = new ArrayList<>();
        int i = BackupManager.RecordType.BOOKMARK.ordinal();
        for (BookmarkItem bookmarkItem : list) {
            String url = bookmarkItem.parent;
            String title = bookmarkItem.url;
            if (UrlUtil.isBookmarkMeta(title)) {
                continue;
            }
            String position = bookmarkItem.title;
            long timestamp = bookmarkItem.position;
            ChapterItem chapterItem = new ChapterItem(i, title, position, url, timestamp, isAll);
            result.add(chapterItem);
        }
        return result;
    }

    /**
     * Maps home entries to ChapterItems of the HOME record type, passing url, title, icon and
     * position in that order; entries flagged by UrlUtil.isAddMeta are skipped.
     */
    private List<ChapterItem> toHistoryItems(List<HomeItem> list, boolean isAll) {
        int id = BackupManager.RecordType.HOME.ordinal();
        List<ChapterItem> result = new ArrayList<>();
        for (HomeItem homeItem : list) {
            String url = homeItem.url;
            if (UrlUtil.isAddMeta(url)) {
                continue;
            }
            String title = homeItem.title;
            String icon = homeItem.icon;
            long position = homeItem.position;
            ChapterItem chapterItem = new ChapterItem(id, url, title, icon, position, isAll);
            result.add(chapterItem);
        }
        return result;
    }

    public static BackupManager2 getInstance() {
        if (instance == null) {
            synchronized (BackupManager2.class) {
                if (instance == null) {
                    instance = new BackupManager2();
                }
            }
        }
        return instance;
    }

    /**
     * Queues a fetch on the worker thread that builds the GetBackup URL for the current user and
     * lets BackupManager.importFromFile load from it; returns at once, and the job does nothing
     * when no username is set.
     */
    public void downloadBackup() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String username = AppSettings2.getInstance().getUsername();
                if (TextUtils.isEmpty(username)) {
                    return;
                }
                int versionCode = DeviceInfo.getInstance().getVersionCode();
                String str = "http://api.sync-service.example:8080/Downloader/GetBackup?username=%s&apptype=%s&versioncode=%d";
                String format = String.format(str, Uri.encode(username), AppFlavor.appType, versionCode);
                BackupManager.getInstance().importFromFile(format);
            }
        });
    }

    /**
     * Uploads only the given bookmarks, and only when sync is on; isAll is copied onto every
     * record.
     */
    public void backupBookmarks(List<BookmarkItem> list, boolean isAll) {
        if (!AppSettings2.getInstance().isSync()) {
            return;
        }
        List<ChapterItem> result = toBookmarkItems(list, isAll);
        uploadItems(result);
    }

    /**
     * Builds a full backup shaped as an all-category object whose array holds one record-category
     * object with every bookmark and home record. Loading from the database and HomeManager
     * happens on the calling thread; only the upload is queued. Unlike the per-list backups, this
     * method does not check the sync flag itself.
     */
    public void backupAll() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", SearchCategory.ALL.toString().toLowerCase());
            JSONArray jsonArray = new JSONArray();
            List<ChapterItem> list = new ArrayList<>();
            List<BookmarkItem> list2 = BookmarkDb.getInstance().getAllBookmarks();
            list.addAll(toBookmarkItems(list2, true));
            List<HomeItem> list3 = HomeManager.getInstance().loadAll();
            list.addAll(toHistoryItems(list3, true));
            JSONObject object = toRecordObject(toJsonArray(list));
            jsonArray.put(object);
            jsonObject.put("array", jsonArray);
            uploadBackup(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * History counterpart of backupBookmarks, gated on the same sync flag.
     */
    public void backupHistory(List<HomeItem> list, boolean isAll) {
        if (!AppSettings2.getInstance().isSync()) {
            return;
        }
        List<ChapterItem> result = toHistoryItems(list, isAll);
        uploadItems(result);
    }

    /**
     * Pushes a full backup of all local bookmarks and home entries when sync is on.
     */
    public void checkLogin() {
        if (AppSettings2.getInstance().isSync()) {
            backupAll();
        }
    }
}
