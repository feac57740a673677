/*
 * Specializes the book row for a locally stored book, looked up by the record's priority.
 * bindContent fills in the title, size, date and last-read chapter, or schedules the row's removal
 * when no book has that id. Tapping the row opens the reader with the priority as the "id" extra.
 * A long press or the more icon opens a four-entry menu that routes to the path action, the rename
 * dialog, the delete confirmation or the listener's rename callback. Deleting here removes the
 * file named by getFileName and the task entry keyed by the same name.
 */
package cn.zalnevik.reader.view.lite;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.database.BookDao;
import cn.zalnevik.database.CatalogDao;
import cn.zalnevik.database.TaskStore;
import cn.zalnevik.model.BookInfo;
import cn.zalnevik.model.DownloadRecord;
import cn.zalnevik.reader.activity.TxtReadActivity;
import cn.zalnevik.reader.bookshelf.BookshelfManager;
import cn.zalnevik.util.AppFlavor;
import cn.zalnevik.util.DateUtil;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.view.OptionPopup;
import cn.zalnevik.view.dialog.ConfirmDialog;

import java.io.File;

public class ReadingBookItemView extends BookItemView
        implements View.OnClickListener, View.OnLongClickListener {

    public ReadingBookItemView(Context context, DownloadRecord item, ItemActionListener listener) {
        super(context, item, listener);
    }

    @Override
    public void bindContent() {
        int priority = item.getPriority();
        // The record's priority doubles as the book id for both the book table and the catalog
        // lookup below.
        BookInfo info = BookDao.getInstance().getById(priority);
        // remove if book does not exist
        if(info == null) {
            // Still inside the constructor: the row has no parent until it is added, so the
            // removal waits for the attach.
            post(new Runnable() {
                @Override
                public void run() {
                    // Passing true also deletes the file and clears stored progress for a book
                    // that no longer exists.
                    updateState(true);
                }
            });
            return;
        }
        // show book cover
        if(!AppFlavor.isReaderApp() && !AppFlavor.isBookDownloader()) {
            coverView.setImageResource(R.mipmap.arg);
        }
        titleView.setText(item.getFilePath());
        moreButton.setImageResource(R.drawable.k_more);
        String name = item.getUrl() + "/" + item.getFilePath();
        File file = new File(name);
        // show default info: file size and last modi time
        String file_length = file.exists() ? FileUtils.formatFileSize(file.length()) :
                ResourceUtil.getStringById(2131821296);
        // The date part comes from the record's stored value, not from the file, so it shows even
        // when the file is missing.
        String file_last_mtime = DateUtil.formatDate(item.getTotalBytes());
        String info_line = file_length + " | " + file_last_mtime;
        infoView.setText(info_line);
        // show last reading chapter info
        String title = CatalogDao.getInstance().getTitle(priority, info.getChapterIndex());
        // With no catalog title for the saved chapter index, the chapter line keeps whatever the
        // layout holds.
        if(title != null) {
            String chapter = ResourceUtil.getFormattedString(2131820945, new Object[]{title});
            lastChapterView.setText(chapter);
        }
    }

    @Override
    public void setupListeners() {
        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreMenu(v);
            }
        });
        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    private void showMoreMenu(View anchor) {
        OptionPopup popup = new OptionPopup(getContext());
        popup.setItemsFromResource(2130903107);
        popup.setOnItemSelectListener(new OptionPopup.OnItemSelectListener() {
            @Override
            public void onItemSelected(int pos) {
                // Positions follow the order of the entries loaded from the array resource; any
                // position other than 0 to 3 does nothing.
                switch (pos) {
                    case 0:
                        listener.onPathAction(item.getFileName());
                        break;
                    case 1:
                        showRenameDialog();
                        break;
                    case 2:
                        confirmDelete();
                        break;
                    case 3:
                        listener.onRename(item.getFileName());
                        break;
                }
            }
        });
        popup.showNearView(anchor);
    }

    @Override
    public void onClick(View v) {
        openReader();
    }

    @Override
    public boolean onLongClick(View v) {
        showMoreMenu(v);
        // Returning true consumes the long press, so onClick does not also open the reader.
        return true;
    }

    private void openReader() {
        Intent intent = new Intent(context, TxtReadActivity.class);
        intent.putExtra("id", item.getPriority());
        context.startActivity(intent);
    }

    public void rename(String name) {
        // The title changes only when updateBookFile reports success; on failure the row keeps its
        // old name.
        if (BookshelfManager.getInstance().updateBookFile(item, name)) {
            titleView.setText(name);
        }
    }

    public void showRenameDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(getContext());
        dialog.setTitle(2131820843);
        // The input is prefilled with the current title so the user edits rather than retypes it.
        dialog.setInputText(item.getFilePath());
        dialog.setButtonListener(new ConfirmDialog.ButtonListener() {
            @Override
            public void onPositive() {
                String name = dialog.getInputText();
                rename(name);
            }

            @Override
            public void onNeutral() {

            }

            @Override
            public void onNegative() {

            }
        });
        dialog.show();
    }

    @Override
    public void deleteFile() {
        // A TXT row's file is the book itself.
        new File(FileUtils.cleanPath(item.getFileName())).delete();
    }

    @Override
    public void clearProgress() {
        // Removes the task entry keyed by the same file name that deleteFile removes.
        TaskStore.getInstance().deleteByUrl(item.getFileName());
    }
}
