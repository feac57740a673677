/*
 * Persists download records in the "task" table and exports them as JSON. Record fields map onto
 * columns under other names (priority to id, totalBytes to time, fileName to url, filePath to
 * name, retryCount to type, paused to finish, url to folder, remark to ua, sortIndex to thread),
 * and cursorToTask reverses this mapping. Rows are keyed by the hash code of the url, so save and
 * deleteByUrl address the same row for the same url. The time column, set by save and updateTime,
 * orders both list queries.
 */
package cn.zalnevik.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.zalnevik.App;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.model.DownloadRecord;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.HashUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskStore {
    /**
     * Created on the first getInstance call; the second null check inside the class lock stops two
     * threads from each constructing one.
     */
    private static TaskStore instance;
    private SQLiteDatabase db = App.getDatabase();

    private TaskStore() {
    }

    /**
     * Only a finish value of exactly 1 counts as paused; any other stored value reads as not
     * paused.
     */
    private DownloadRecord cursorToTask(Cursor cursor) {
        DownloadRecord record = new DownloadRecord();
        record.setPriority(cursor.getInt(cursor.getColumnIndex("id")));
        record.setTotalBytes(cursor.getLong(cursor.getColumnIndex("time")));
        record.setFileName(cursor.getString(cursor.getColumnIndex("url")));
        record.setFilePath(cursor.getString(cursor.getColumnIndex("name")));
        record.setRetryCount(cursor.getInt(cursor.getColumnIndex("type")));
        record.setPaused(cursor.getInt(cursor.getColumnIndex("finish")) == 1);
        record.setUrl(cursor.getString(cursor.getColumnIndex("folder")));
        record.setRemark(cursor.getString(cursor.getColumnIndex("ua")));
        record.setSortIndex(cursor.getInt(cursor.getColumnIndex("thread")));
        return record;
    }

    public static TaskStore getInstance() {
        if (instance == null) {
            synchronized (TaskStore.class) {
                if (instance == null) {
                    instance = new TaskStore();
                }
            }
        }
        return instance;
    }

    /**
     * Exports each row of type 1 as "FILE" and type 2 as "HLS" and skips all other types, with
     * rows coming newest first from listAll. A JSONException ends the loop, and the array built so
     * far is returned.
     */
    public String toJson() {
        List<DownloadRecord> list = listAll();
        JSONArray jsonArray = new JSONArray();
        try {
            for (DownloadRecord record : list) {
                String type = "";
                if (record.retryCount == 1) {
                    type = "FILE";
                } else if (record.retryCount == 2) {
                    type = "HLS";
                } else {
                    continue;
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", record.priority);
                jsonObject.put("url", record.fileName);
                jsonObject.put("name", record.filePath);
                jsonObject.put("thread", record.sortIndex);
                jsonObject.put("done", record.paused);
                jsonObject.put("time", record.totalBytes);
                jsonObject.put("type", type);
                jsonObject.put("dir", record.url);
                jsonObject.put("ua", record.remark);
                // The file location is the folder and name joined by "/": folder "/sdcard/dl" and
                // name "a.mp4" give "/sdcard/dl/a.mp4".
                String path = record.url + "/" + record.filePath;
                jsonObject.put("path", path);
                long fileLength = 0;
                // For HLS, the length comes from length.txt in a directory named by the hash of
                // the url under videoDir, with missing or empty text read as 0, and exists is
                // reported true without a check. For files, File.length gives 0 when the file is
                // absent.
                if (record.retryCount == 2) {
                    String lengthFilePath = StoragePaths.videoDir + File.separator + HashUtils.hash(record.fileName) + File.separator + "length.txt";
                    String lengthString = FileUtils.readFileText(lengthFilePath);
                    fileLength = TextUtils.isEmpty(lengthString) ? 0 : Long.valueOf(lengthString);
                    jsonObject.put("exists", true);
                } else {
                    File file = new File(path);
                    fileLength = file.length();
                    jsonObject.put("exists", file.exists());
                }
                jsonObject.put("length", fileLength);
                jsonArray.put(jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray.toString();
    }

    public void deleteById(int id) {
        db.execSQL("delete from task where id=?", new Object[]{id});
    }

    /**
     * The id is url.hashCode(), so saving the same url again replaces its row, and each save
     * resets time to now. A null remark is stored as "".
     */
    public void save(DownloadRecord record) {
        long time = System.currentTimeMillis();
        int type = record.getRetryCount();
        String url = record.getFileName();
        int id = url.hashCode();
        String name = record.getFilePath();
        int finish = record.isPaused() ? 1 : 0;
        String remark = record.getRemark() != null ? record.getRemark() : "";
        int thread = record.getSortIndex();
        String folder = record.getUrl();
        db.execSQL("replace into task(id,time,type,url,name,finish,thread,folder,ua) values(?,?,?,?,?,?,?,?,?)", new Object[]{id, time, type, url, name, finish, thread, folder, remark});
    }

    /**
     * Uses the same hash as save, so it removes the row saved for this url.
     */
    public void deleteByUrl(String url) {
        int id = url.hashCode();
        db.execSQL("delete from task where id=?", new Object[]{id});
    }

    /**
     * All saves share one transaction. If any save throws, the exception is printed rather than
     * rethrown, and endTransaction without a success mark rolls back every row of the batch.
     */
    public void saveAll(List<DownloadRecord> list) {
        db.beginTransaction();
        try {
            for (DownloadRecord record : list) {
                save(record);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Newest first by time; listByType below sorts oldest first.
     */
    public List<DownloadRecord> listAll() {
        List<DownloadRecord> list = new ArrayList<>();
        Cursor cursor = db.rawQuery("select * from task order by time desc", new String[]{});
        while (cursor.moveToNext()) {
            DownloadRecord record = cursorToTask(cursor);
            list.add(record);
        }
        cursor.close();
        return list;
    }


    public List<DownloadRecord> listByType(int type) {
        List<DownloadRecord> list = new ArrayList<>();
        Cursor cursor = db.rawQuery("select * from task where type=? order by time", new String[]{String.valueOf(type)});
        while (cursor.moveToNext()) {
            DownloadRecord record = cursorToTask(cursor);
            list.add(record);
        }
        cursor.close();
        return list;
    }

    /**
     * Loops to the end and keeps the last row read, or returns null when no row has this id.
     */
    public DownloadRecord findById(int id) {
        Cursor cursor = db.rawQuery("select * from task where id=?", new String[]{String.valueOf(id)});
        DownloadRecord record = null;
        while (cursor.moveToNext()) {
            record = cursorToTask(cursor);
        }
        cursor.close();
        return record;
    }

    public boolean exists(int id) {
        return findById(id) != null;
    }

    /**
     * Sets time to now, which moves the row to the front of listAll and to the end of listByType.
     */
    public void updateTime(int id) {
        long time = System.currentTimeMillis();
        db.execSQL("update task set time=? where id=?", new Object[]{time, id});
    }
}
