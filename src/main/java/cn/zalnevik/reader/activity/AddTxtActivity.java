/*
 * Offers local .txt files for import into the reader: it queries the MediaStore external files
 * table for paths ending in .txt, shows them through a DownloadAdapter, and marks those already
 * recorded in TaskStore. Tapping a row's control saves the file as a paused download record plus a
 * BookInfo. Tapping the row itself also opens the file through ReaderLauncher. A picked document
 * is copied into StoragePaths.bookDir and put at the top of the list. The record, the book and the
 * reader all use url.hashCode() as the key, so saveBook must run before openItem.
 */
package cn.zalnevik.reader.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.toolbar.ActionState;
import cn.zalnevik.sync.ReaderLauncher;
import cn.zalnevik.database.BookDao;
import cn.zalnevik.database.TaskStore;
import cn.zalnevik.model.BookInfo;
import cn.zalnevik.model.DownloadRecord;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.reader.R;
import cn.zalnevik.adapter2.DownloadAdapter;
import cn.zalnevik.model2.BookshelfItem;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.IntentUtil;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.UrlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * fileItems is the same list the adapter was built with, so added rows and selection changes are
 * pushed by calling adapter.setItems(fileItems) again.
 */
public class AddTxtActivity extends BaseViewActivity implements DownloadAdapter.ClickListener {
    private ImageView importButton;
    private ListView bookList;
    private List<BookshelfItem> fileItems;
    private DownloadAdapter adapter;

    /**
     * Writes two rows for one file, both keyed by the url hash. The DownloadRecord's file-name
     * field holds the full url and its file-path field holds the title. The BookInfo is of type 4
     * and carries the hash as its source id.
     */
    private void saveBook(BookshelfItem item) {
        ActionState.getInstance().markFive();
        String dataPath = item.getUrl();
        int key = dataPath.hashCode();
        String fileName = item.getTitle();
        DownloadRecord task = new DownloadRecord();
        task.setPriority(key);
        task.setFileName(dataPath);
        task.setFilePath(fileName);
        task.setRetryCount(4);
        // The record's url field gets the parent directory of the cleaned path. getExistingPaths
        // joins it with the title again.
        String dir = new File(FileUtils.cleanPath(dataPath)).getParent();
        task.setUrl(dir);
        task.setPaused(true);

        final TaskStore dao = TaskStore.getInstance();
        dao.save(task);

        BookInfo book = new BookInfo();
        book.setSourceId(key);
        book.setUrl(dataPath);
        book.setName(fileName);
        book.setType(4);
        final BookDao bookDao = BookDao.getInstance();
        bookDao.save(book);
    }

    /**
     * Saves first because ReaderLauncher is given the same url hash that saveBook used as the
     * book's key.
     */
    private void openFileItem(int position) {
        BookshelfItem item = fileItems.get(position);
        saveBook(item);

        int id = item.getUrl().hashCode();
        ReaderLauncher.getInstance().openItem(this, id);
    }

    /**
     * Used for files copied from the picker. The size is read after the copy, and the item starts
     * selected because it has just been saved.
     */
    private void addLocalFile(final String filePath) {
        File file = new File(filePath);
        String name = file.getName();
        long size = file.length();

        BookshelfItem item = new BookshelfItem();
        item.setTitle(name);
        item.setUrl("file://" + filePath);
        item.setLastRead(size);
        item.setSelected(true);
        saveBook(item);

        // Index 0 puts the new file at the top, shifting the positions of all rows below it by
        // one.
        fileItems.add(0, item);
        adapter.setItems(fileItems);
    }

    private HashSet<String> getExistingPaths() {
        HashSet<String> paths = new HashSet<>();
        final TaskStore taskDao = TaskStore.getInstance();
        List<DownloadRecord> items = taskDao.listAll();
        for (DownloadRecord item : items) {
            // 任务的地址
            String path = item.getFileName();
            paths.add(path);

            // 目录加文件名称
            path = item.getUrl() + "/" + item.getFilePath();
            paths.add(path);
        }
        return paths;
    }

    // 查找特定格式的文件列表
    private List<BookshelfItem> scanTxtFiles() {
        // Only the id, data path and size are read. The LIKE pattern %.txt keeps rows whose path
        // ends in .txt.
        final String[] COLUMNS = new String[]{
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.SIZE
        };

        List<BookshelfItem> files = new ArrayList<>();
        Uri uri = MediaStore.Files.getContentUri("external");
        String selection = MediaStore.Files.FileColumns.DATA + " like ?";
        String[] args = new String[]{"%.txt"};
        ContentResolver resolver = getContentResolver();
        Cursor cursor = resolver.query(uri, COLUMNS, selection, args, null);
        if (cursor != null && cursor.moveToFirst()) {
            int dataIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
            int sizeIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE);
            do {
                String path = cursor.getString(dataIndex);
                // For "/sdcard/a/b.txt" the last slash gives "b.txt". A path with no slash gives
                // -1, so the whole path becomes the name.
                int offset = path.lastIndexOf("/");
                String name = path.substring(offset + 1);

                BookshelfItem item = new BookshelfItem();
                item.setTitle(name);
                item.setUrl("file://" + path);

                long size = cursor.getLong(sizeIndex);
                item.setLastRead(size);

                // Files of 1024 bytes or less, and rows whose file is gone from disk, are left
                // out. A 900-byte file is skipped even though the provider listed it.
                if (size > 1024 && new File(path).exists()) {
                    files.add(item);
                }
            }
            while (cursor.moveToNext());
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }

        // 标记所有已存在的文件
        HashSet<String> existPaths = getExistingPaths();
        for (BookshelfItem item : files) {
            if (existPaths.contains(item.getUrl())) {
                item.setSelected(true);
            }
        }
        return files;
    }

    /**
     * The row control reports its position through the view tag. Rows already selected return
     * early, so a file is never saved twice this way.
     */
    @Override
    public void click(View v) {
        // 获取当前的位置
        int position = (int) v.getTag();
        BookshelfItem item = fileItems.get(position);
        if (item.isSelected()) {
            return;
        }

        item.setSelected(true);
        saveBook(item);
        adapter.setItems(fileItems);
    }

    /**
     * Request code 10001 carries the picker result. The document is copied under
     * StoragePaths.bookDir, named after the last segment of its uri, and then added. A null intent
     * returns without reaching super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null) return;

        if (requestCode == 10001 && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            if (uri == null) {
                return;
            }
            String name = UrlUtil.getLastPathSegment(uri.toString());
            String fileName = StoragePaths.bookDir + "/" + name;
            FileUtils.copyUriToFile(fileName, uri);
            addLocalFile(fileName);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * initViews must run first because bindListeners and initAdapter use importButton and
     * bookList.
     */
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_import);
        initViews();
        bindListeners();
        initAdapter();
    }

    public void initViews() {
        iconView = findViewById(R.id.headerImage);
        titleView = findViewById(R.id.headerTitle);
        importButton = findViewById(R.id.book_import);
        bookList = findViewById(R.id.book_list);
    }

    public void initAdapter() {
        setHeaderTitle(R.string.action_add_txt);
        
        fileItems = scanTxtFiles();
        adapter = new DownloadAdapter(this, fileItems, this);
        bookList.setAdapter(adapter);
    }

    /**
     * The import icon is tinted with the colour for the current night-mode flag.
     */
    public void bindListeners() {
        boolean night = ThemeSettings.isNightMode();
        int color = ResourceUtil.getColorByTheme(night);
        importButton.setColorFilter(color);
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtil.openFilePicker(AddTxtActivity.this, "text/*");
            }
        });
        bookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                openFileItem(position);
            }
        });
    }
}
