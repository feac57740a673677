/*
 * Singleton that moves bookshelf entries between JSON text and three stores: download records in
 * TaskStore, BookInfo rows in BookDao and catalog rows in CatalogDao. A book's id is the hashCode
 * of its URL string, so removal and renaming find records by recomputing url.hashCode(). The
 * record's retryCount holds the type, 4 for "TXT" and 3 for "BOOK", and the record fields are
 * reused: priority holds the id, fileName the URL, filePath the display name and url the
 * directory. A TXT rename renames the file and re-keys all three stores, while a BOOK rename
 * changes only the display names.
 */
package cn.zalnevik.reader.bookshelf;

import cn.zalnevik.R;
import cn.zalnevik.database.BookDao;
import cn.zalnevik.database.CatalogDao;
import cn.zalnevik.database.TaskStore;
import cn.zalnevik.model.BookInfo;
import cn.zalnevik.model.DownloadRecord;
import cn.zalnevik.model2.BookListItem;
import cn.zalnevik.util.DateUtil;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.ResourceUtil;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookshelfManager {
    private BookshelfManager() {
        
    }

    /**
     * Requires a BookInfo stored under the record's id. lastRead names the catalog title at the
     * saved chapter index, or a "never" text when none is found. fileInfo is filled only for TXT
     * books.
     */
    private BookListItem toListItem(DownloadRecord record) {
        int id = record.priority;
        long length = new File(FileUtils.cleanPath(record.getFileName())).length();
        long time = record.totalBytes;
        String name = record.getFilePath();
        String url = record.getFileName();
        String bookType = getFileTypeName(record.retryCount);
        BookInfo bookInfo = BookDao.getInstance().getById(id);
        String title = CatalogDao.getInstance().getTitle(id, bookInfo.getChapterIndex());
        String lastRead = title == null ? ResourceUtil.getStringById(R.string.last_never) : 
            ResourceUtil.getFormattedString(R.string.book_last_read, title);
        String lastUpdate = CatalogDao.getInstance().getLastTitle(id);
        String fileInfo = null;
        if ("TXT".equals(bookType)) {
            File file = new File(record.getFileName().replace("file://", ""));
            StringBuilder builder = new StringBuilder();
            // Shows the file size, or a placeholder text when the file is missing, followed by the
            // date formatted from totalBytes.
            builder.append(file.exists() ? FileUtils.formatFileSize(file.length()) : ResourceUtil.getStringById(R.string.file_txt_null))
            .append(" | ").append(DateUtil.formatDate(record.getTotalBytes()));
            fileInfo = builder.toString();
        }
        return new BookListItem(id, time, url, name, bookType, length, lastRead, lastUpdate, fileInfo);
    }

    /**
     * Any type other than 3 or 4 gives "", which no caller here treats as TXT or BOOK.
     */
    private String getFileTypeName(int type) {
        if (type == 4) {
            return "TXT";
        } else if (type == 3) {
            return "BOOK";
        }
        return "";
    }

    /**
     * The id and the file on disk stay the same; only the names in both stores change.
     */
    private void renameBook(DownloadRecord record, String newName) {
        // 更新记录
        record.setFilePath(newName);
        TaskStore.getInstance().save(record);
        // 更新书籍
        BookInfo info = BookDao.getInstance().getById(record.getPriority());
        info.setName(newName);
        BookDao.getInstance().save(info);
    }

    /**
     * Reads the "url", "type" and "name" keys. A missing key or invalid JSON returns null.
     */
    private BookListItem parseListItem(String json) {
        try {
            JSONObject object = new JSONObject(json);
            String url = object.getString("url");
            String filePath = object.getString("type");
            String fileName = object.getString("name");
            return new BookListItem(url, fileName, filePath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static BookshelfManager instance = null;

    /**
     * Created lazily on first call, with a class lock around creation.
     */
    public static BookshelfManager getInstance() {
        if (instance == null) {
            synchronized (BookshelfManager.class) {
                if (instance == null) {
                    instance = new BookshelfManager();
                }
            }
        }
        return instance;
    }

    /**
     * Writes all nine list-item fields, while parseListItem reads back only url, type and name.
     */
    private JSONObject toJsonObject(DownloadRecord record) {
        JSONObject object = new JSONObject();
        try {
            BookListItem item = toListItem(record);
            object.put("id", item.id);
            object.put("time", item.time);
            object.put("url", item.url);
            object.put("name", item.name);
            object.put("type", item.type);
            object.put("length", item.length);
            object.put("lastRead", item.lastRead);
            object.put("lastUpdate", item.lastUpdate);
            object.put("fileInfo", item.fileInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Renames the TXT file and re-keys its stored records under the new id; false when the name is
     * taken or the file can't be renamed.
     */
    public boolean updateBookFile(DownloadRecord bookInfo, String newName) {
        // 重命名物理文件的文件名
        int sourceId = bookInfo.getPriority();
        String filePath = bookInfo.getFileName();
        // The target name is checked in the record's url directory, and an existing file there
        // fails the rename before anything is touched.
        if (new File(bookInfo.getUrl() + "/" + newName).exists()
                || !FileUtils.renameFile(FileUtils.cleanPath(filePath), newName)) {
            return false;
        }
        // 计算新的ID
        filePath = "file://" + bookInfo.getUrl() + "/" + newName;
        // Same id scheme as importBookJson and downloadBook, so later calls with the new URL find
        // these records.
        int newId = filePath.hashCode();
        // 更新下载记录
        TaskStore.getInstance().deleteById(sourceId);
        bookInfo.setPriority(newId);
        bookInfo.setFileName(filePath);
        bookInfo.setFilePath(newName);
        TaskStore.getInstance().save(bookInfo);
        // 更新书籍信息
        BookInfo bookinfo = BookDao.getInstance().getById(sourceId);
        // The catalog is copied to the new id before the old BookInfo is deleted and saved again
        // under newId.
        CatalogDao.getInstance().replaceAll(newId, CatalogDao.getInstance().getByBook(sourceId));
        BookDao.getInstance().deleteById(sourceId);
        bookinfo.setSourceId(newId);
        bookinfo.setType(4);
        bookinfo.setUrl(filePath);
        bookinfo.setName(newName);
        BookDao.getInstance().save(bookinfo);
        return true;
    }

    // 获取书架上的TXT、本地书籍记录
    public String getBookshelfJson() {
        JSONArray array = new JSONArray();
        List<DownloadRecord> list = TaskStore.getInstance().listAll();
        for (int i = 0; i < list.size(); i++) {
            DownloadRecord bookInfo = list.get(i);
            // 添加元素
            int type = bookInfo.getRetryCount();
            // Only types 3 and 4 are listed.
            if (type == 3 || type == 4) {
                array.put(toJsonObject(bookInfo));
            }
        }
        return array.toString();
    }

    /**
     * Nothing is stored when parsing fails. The id comes from the URL exactly as given, and the
     * record's directory is the parent of its cleaned path.
     */
    public void importBookJson(String json) {
        BookListItem item = parseListItem(json);
        if (item == null) {// 解析json出错，不处理
            return;
        }
        // 获取变量
        String url = item.url;
        String fileName = item.name;
        // 计算书籍ID
        int bookId = url.hashCode();
        // 保存下载记录
        DownloadRecord record = new DownloadRecord();
        record.setPriority(bookId);// 书籍ID
        record.setFileName(url);// 书籍文件路径
        record.setFilePath(fileName);// 显示的文件名
        record.setRetryCount(4);// TXT类型
        record.setUrl(new File(FileUtils.cleanPath(url)).getParent());// 解析获取文件目录
        record.setPaused(true);
        TaskStore.getInstance().save(record);
        // 创建一个本地的虚拟书籍记录
        BookInfo info = new BookInfo();
        info.setSourceId(bookId);// 书籍ID
        info.setUrl(url);// 书籍文件路径
        info.setName(fileName);// 显示的文件名
        info.setType(4);// TXT类型
        BookDao.getInstance().save(info);
    }

    public void removeBook(String url, String type) {
        // type is not used; all three stores are cleared for the id.
        int bookId = url.hashCode();
        TaskStore.getInstance().deleteById(bookId);
        BookDao.getInstance().deleteById(bookId);
        CatalogDao.getInstance().deleteByBook(bookId);
    }

    public void updateBookName(String url, String type, String name) {
        // Does nothing when no record exists. "TXT" renames the file, "BOOK" only the display
        // name, and any other type changes nothing.
        int bookId = url.hashCode();
        DownloadRecord record = TaskStore.getInstance().findById(bookId);
        if (record == null) {
            return;
        }
        if ("TXT".equals(type)) {
            updateBookFile(record, name);
        } else if ("BOOK".equals(type)) {
            renameBook(record, name);
        }
    }
}
