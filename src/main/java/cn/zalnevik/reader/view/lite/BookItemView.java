/*
 * Builds one row of a book list from a DownloadRecord. The constructor inflates a layout chosen by
 * app flavor, then runs the overridable hooks for listeners and content, then tints the row for
 * day or night. Deleting goes through a confirm dialog. Both its positive and negative answers
 * call updateState, which clears progress, tells the listener and detaches the row; only the
 * positive answer also deletes the file. Subclasses fill in bindContent, setupListeners and
 * clearProgress, and may replace deleteFile.
 */
package cn.zalnevik.reader.view.lite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.model.DownloadRecord;
import cn.zalnevik.util.AppFlavor;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.view.dialog.ConfirmDialog;

import java.io.File;

public class BookItemView extends LinearLayout {

    protected Context context;

    protected ItemActionListener listener;

    protected DownloadRecord item;

    protected ImageView coverView, moreButton;
    protected TextView titleView, infoView, timeView, lastChapterView;
    protected ProgressBar progressBar;

    public BookItemView(Context context, DownloadRecord item, ItemActionListener listener) {
        super(context);
        this.context = context;
        this.item = item;
        this.listener = listener;
        // The tag holds the record's priority, the same key later passed to onRemove.
        setTag(item.getPriority());
        // These hooks run from the base constructor, so subclass overrides execute before any
        // subclass field initializers. initViews must come first because every later step uses the
        // views it finds.
        initViews();
        setupListeners();
        bindContent();
        applyTheme();
    }

    public void initViews() {
        int resId = 2131493034;
        // The first layout is kept only for the reader and book-downloader flavors; every other
        // flavor inflates the second one.
        if(!AppFlavor.isReaderApp() && !AppFlavor.isBookDownloader()) {
            resId = 2131492967;
        }
        LayoutInflater.from(context).inflate(resId, this, true);
        coverView = (ImageView) findViewById(R.id.book_cover);
        titleView = (TextView) findViewById(R.id.book_name);
        infoView = (TextView) findViewById(R.id.book_last_mtime);
        timeView = (TextView) findViewById(R.id.book_time);
        lastChapterView = (TextView) findViewById(R.id.book_last_chapter);
        progressBar = (ProgressBar) findViewById(R.id.task_process);
        moreButton = (ImageView) findViewById(R.id.book_more);
    }

    public void bindContent() {

    }

    public void setupListeners() {

    }

    /**
     * Progress is cleared and the row detached before the file is touched, so the row leaves the
     * list even if the file deletion fails.
     */
    public void updateState(boolean deleteFile) {
        clearProgress();
        removeFromList();
        if(deleteFile) {
            deleteFile();
        }
    }

    public void confirmDelete() {
        final ConfirmDialog dialog = new ConfirmDialog(getContext());
        dialog.setTitle(2131820748);
        dialog.setMessage(2131821289);
        dialog.setButtonListener(new ConfirmDialog.ButtonListener() {
            @Override
            public void onPositive() {
                // Confirming removes the row and also deletes the file.
                updateState(true);
            }

            @Override
            public void onNeutral() {

            }

            @Override
            public void onNegative() {
                // Declining still removes the row and its progress but keeps the file on disk.
                updateState(false);
            }
        });
        dialog.show();
    }

    public void deleteFile() {
        // The file is the record's folder joined with its stored file name.
        String path = item.getUrl() + "/" + item.getFilePath();
        new File(path).delete();
    }

    public void clearProgress() {

    }

    public void removeFromList() {
        // The listener hears the priority before the row detaches. getParent must be a ViewGroup
        // here, so this only works once the row has been added to a list.
        listener.onRemove(item.getPriority());
        ViewGroup vg = (ViewGroup) getParent();
        vg.removeView(this);
    }

    public interface ItemActionListener {
        void onRemove(int priority);
        void onRename(String name);
        void onPathAction(String name);
        void onRefresh();
    }

    public void applyTheme() {
        // One night-aware colour is applied to all four texts and to the more icon.
        int color = ResourceUtil.getNightAwareColor();
        titleView.setTextColor(color);
        infoView.setTextColor(color);
        timeView.setTextColor(color);
        lastChapterView.setTextColor(color);
        moreButton.setColorFilter(color);
    }
}
