/*
 * Reader-menu actions for one Activity: brightness and keep-screen-on flags on its window, chapter
 * index clamping, and the dialogs that lead to exporting a book as a TXT file. The export path
 * runs from showAddBookDialog's negative button to showDownloadDialog, whose positive button
 * (premium only) calls downloadBook. On success it writes bookshelf records in the same shape as
 * BookshelfManager.importBookJson.
 */
package cn.zalnevik.reader.menu;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import cn.zalnevik.R;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.config.UrlConstants;
import cn.zalnevik.database.BookDao;
import cn.zalnevik.database.TaskStore;
import cn.zalnevik.helper.ShareHelper;
import cn.zalnevik.model.BookInfo;
import cn.zalnevik.model.DownloadRecord;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.reader.view.lite.BookItemView;
import cn.zalnevik.settings.AppSettings2;
import cn.zalnevik.settings.ReadSettings;
import cn.zalnevik.sync.SyncCooldown;
import cn.zalnevik.task.BookMergeTask;
import cn.zalnevik.toolbar.ActionState;
import cn.zalnevik.util.IntentUtil;
import cn.zalnevik.util.ToastUtil;
import cn.zalnevik.view.dialog.ConfirmDialog;

public class ReaderMenuHelper {
	private Activity activity;

	public ReaderMenuHelper(Activity activity) {
		this.activity = activity;
	}

	/** 应用已保存的屏幕亮度 */
	public void applySavedBrightness() {
		// With auto brightness on, the window is left as it is.
		if (ReadSettings.getInstance().isAutoLight()) {
			return;
		}
		setBrightness(ReadSettings.getInstance().getScreenLight());
	}

	public void setBrightness(int brightness) {
		// 设置屏幕亮度值
		ReadSettings.getInstance().setScreenLight(brightness);
		// 应用设置到窗口
		Window window = activity.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// -1 maps to -1f, which tells Android to follow the system brightness. 0 and below map to
		// 1/255 and 128 maps to about 0.502. The setting is stored first in every case.
		lp.screenBrightness = brightness == -1 ? -1f : (brightness <= 0 ? 1 : brightness) / 255f;
		window.setAttributes(lp);
	}

	public void showDownloadDialog(final BookInfo book) {
		ConfirmDialog dlg = new ConfirmDialog(activity);
		dlg.setTitle(R.string.save_book);
		dlg.setMessage(R.string.local_book_tip);
		dlg.setButtonListener(new ConfirmDialog.ButtonListener() {
			@Override
			public void onPositive() {
				// Non-premium users get only a toast and nothing is exported.
				if (ThemeSettings.isPremium()) {
					downloadBook(book, null);
					AppSettings2.getInstance().recordShareTime();
				} else {
					ToastUtil.showLongToast(R.string.got_five_tip);
				}
			}

			@Override
			public void onNegative() {}

			@Override
			public void onNeutral() {}
		});
		dlg.show();
	}

	// 下载导出本书到本地
	public void downloadBook(final BookInfo book, final BookItemView.ItemActionListener listener) {
		// 准备变量
		final String fileName = book.getName() + ".txt";
		// The exported file goes into downloadDir, named from the book's name field plus ".txt".
		final String filePath = StoragePaths.downloadDir + "/" + fileName;
		// 开始导出
		BookMergeTask task = new BookMergeTask();
		// The task is pointed at bookDir plus the book's sourceId and given the book's chapter
		// list.
		task.setDir(StoragePaths.bookDir + "/" + book.getSourceId());
		task.setPath(filePath);
		task.setBooks(book.getChapters());
		task.setCallback(new BookMergeTask.Callback() {

			@Override
			public void onResult(boolean success) {
				ToastUtil.showLongToast(success ? R.string.export_success : R.string.export_failure);
				// 成功，添加到书架，刷新书架，更新标记，记录导出时间，记录导出数量+1
				if (success) {
					// 计算书籍ID
					final String url = "file://" + filePath;// file://xxx，标识，用于生成ID
					// Same id scheme as BookshelfManager, so the shelf can later find and remove
					// this book by its URL.
					int bookId = url.hashCode();
					// 构造下载记录
					DownloadRecord record = new DownloadRecord();
					record.setPriority(bookId);
					record.setFileName(url);
					record.setFilePath(fileName);
					// retryCount 4 is the TXT marker that BookshelfManager.getFileTypeName reads.
					// type 4 on the BookInfo below mirrors it.
					record.setRetryCount(4);
					// The record's url holds the file's directory, matching the parent directory
					// importBookJson stores.
					record.setUrl(StoragePaths.downloadDir);
					record.setPaused(true);
					TaskStore.getInstance().save(record);
					// 创建一个本地的虚拟书籍记录
					BookInfo info = new BookInfo();
					info.setSourceId(bookId);
					info.setUrl(url);
					info.setName(fileName);
					info.setType(4);
					BookDao.getInstance().save(info);
					// 刷新书架
					if (listener != null) {
						listener.onRefresh();
					}
					ActionState.getInstance().markFive();
					AppSettings2.getInstance().recordExportTime();
					ReadSettings.getInstance().incExportNum();
				}
			}
		});
		task.execute();
	}

	/** 章节索引，限制在有效范围内 */
	public int getValidChapterIndex(BookInfo book) {
		// Clamps into [0, size-1]: with 10 chapters, 12 becomes 9 and -3 becomes 0. An empty list
		// gives -1.
		int nextIndex = book.getChapterIndex();
		if (nextIndex < 0) {
			nextIndex = 0;
		} else if (nextIndex >= book.getChapters().size()) {
			nextIndex = book.getChapters().size() - 1;
		}
		return nextIndex;
	}

	/** 应用保持屏幕常亮 */
	public void applyKeepScreenOn() {
		Window window = activity.getWindow();
		if (ReadSettings.getInstance().isScreenOn()) {
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	public void showAddBookDialog(final BookInfo book) {
	    // The deadline is recorded each time the dialog is shown, before the user chooses.
	    AppSettings2.getInstance().setDeadline(System.currentTimeMillis());
        ConfirmDialog dlg = new ConfirmDialog(activity);
        dlg.setTitle(R.string.save_book);
        dlg.setMessage(R.string.local_book_reset);
        dlg.setButtonListener(new ConfirmDialog.ButtonListener() {
            @Override
            public void onPositive() {
                IntentUtil.openShowActivity(activity, UrlConstants.vipUrl);
            }

            @Override
            public void onNegative() {
                // During the cooldown the negative button does nothing. Otherwise it opens the
                // download dialog and shares the current page.
                if (!SyncCooldown.getInstance().isCooldownOver()) {// 防抖
                    return;
                }
                showDownloadDialog(book);
                ShareHelper helper = new ShareHelper(activity);
                helper.shareCurrentPage(false);
            }

            @Override
            public void onNeutral() {}
        });
        dlg.show();
    }
}
