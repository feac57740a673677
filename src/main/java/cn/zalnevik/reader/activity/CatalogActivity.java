/*
 * Shows a web book's chapter catalog, lets the user pick chapters, and hands the choice to a
 * reader screen. Catalog pages load in an off-screen UserAgentWebView. Their HTML returns through
 * the "meta" JavaScript bridge to ParseCatalogTask, which parses chapters and the next-page link
 * in the background. On the UI thread, new chapters are deduplicated by key into chapters (load
 * order), copied into allChapters (the displayed list) and stored through CatalogDao under bookId.
 * Edit mode fills selectedMap, which is turned into selectedChapters when reading or applying. A
 * chapter that is not yet cached is fetched through metaWebView or LoadCatalogTask before
 * WebReadActivity starts.
 */
package cn.zalnevik.reader.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.R;
import cn.zalnevik.adblock.AdBlockRules;
import cn.zalnevik.history.HistoryManager;
import cn.zalnevik.browser.widget.AnimProgressBar;
import cn.zalnevik.adapter2.BookSelectAdapter;
import cn.zalnevik.model2.Book;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.model.BookInfo;
import cn.zalnevik.model.DownloadRecord;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.sync.UrlBuilder;
import cn.zalnevik.settings.SearchSettings;
import cn.zalnevik.manager.settings.SettingsHolder;
import cn.zalnevik.database.BookDao;
import cn.zalnevik.database.CatalogDao;
import cn.zalnevik.database.TaskStore;
import cn.zalnevik.chapter.CatalogParser;
import cn.zalnevik.chapter.ChapterDownloader;
import cn.zalnevik.helper.ShareHelper;
import cn.zalnevik.util.AppFlavor;
import cn.zalnevik.util.IntentUtil;
import cn.zalnevik.util.ListSorter;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.ToastUtil;
import cn.zalnevik.util.UrlChecker;
import cn.zalnevik.view.OptionPopup;
import cn.zalnevik.view.dialog.ConfirmDialog;
import cn.zalnevik.view.dialog.UaSettingDialog;
import cn.zalnevik.web.BlockingWebViewClient;
import cn.zalnevik.web.TransHtmlBridge;
import cn.zalnevik.web.UserAgentWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements the scroll listener so that stopping at the bottom of the list can fetch the next
 * catalog page.
 */
public class CatalogActivity extends BaseViewActivity implements
		AbsListView.OnScrollListener {


	private LinearLayout rightDivider;
	private LinearLayout leftDivider;
	private View footerView;
	private ProgressBar footerProgress;
	private TextView footerText;
	private ListView chapterList;
	private BookSelectAdapter chapterAdapter;
	private TextView selectAllText;
	private TextView applyText;
	private TextView startReadText;
	/**
	 * Book record passed in by the intent. It carries the catalog URL, name, source id and reading
	 * position, and is persisted with BookDao at each hand-off.
	 */
	private BookInfo readRecord;
	private AnimProgressBar progressBar;
	/**
	 * Loads catalog pages off-screen. Its "meta" bridge feeds every page's HTML into
	 * ParseCatalogTask.
	 */
	private UserAgentWebView contentWebView;
	/**
	 * Created on the first chapter fetch with JavaScript enabled, and reused for later fetches.
	 */
	private UserAgentWebView metaWebView;
	private ProgressBar loadingProgress;

	// 远程目录地址
	private String catalogUrl;
	/**
	 * Folder holding cached chapter files, built as StoragePaths.bookDir + "/" + source id.
	 * isChapterCached looks for files named by each key's hash here.
	 */
	private String cacheDir;
	/**
	 * Hash of the catalog URL. It keys the stored catalog in CatalogDao and the queued task in
	 * TaskStore.
	 */
	private int bookId;
	private Book currentChapter;
	/**
	 * Every unique chapter in load order. Unsorting in the menu restores allChapters from this
	 * list.
	 */
	private List<Book> chapters = new ArrayList<>();
	/**
	 * List the adapter shows. It is refilled from chapters after each parsed page and reordered in
	 * place by the sort menu.
	 */
	private List<Book> allChapters = new ArrayList<>();
	private List<Book> selectedChapters = new ArrayList<>();
	/**
	 * Keys already added to chapters, so a chapter repeated on a later page is dropped.
	 */
	private HashSet<String> seenTitles = new HashSet<>();
	/**
	 * Chapters checked in edit mode, keyed by getKey(). A HashMap keeps no order, so readers of it
	 * sort the values first.
	 */
	private HashMap<String, Book> selectedMap = new HashMap<>();

	/**
	 * Link to the next catalog page, possibly a javascript: URL. Null means there is no further
	 * page.
	 */
	private String nextPageUrl = null;
	/**
	 * Count of parsed page results. The delayed script check in loadCatalogPage also uses it as a
	 * request id.
	 */
	private int loadCount = 0;
	/**
	 * True while a next page is loading. It blocks scroll-triggered loads and turns a footer click
	 * into a cancel.
	 */
	private boolean loadingMore = false;
	private boolean noMore = false;
	private boolean reverseOrder = false;
	private boolean sortFlagB = false;
	private boolean sortFlagA = false;
	/**
	 * Set when the user confirms switching to the detected catalog URL. While set, the footer
	 * spinner and catalog-URL detection are skipped.
	 */
	private boolean refreshing = false;
	/**
	 * Set by the refresh button. ParseCatalogTask then uses getChapters(), and a toast reports
	 * completion.
	 */
	private boolean reloadRequested = false;
	private ImageView refreshButton;
	private ImageView menuButton;
	private Context context;
	private final String strSelectAll = ResourceUtil.getStringById(R.string.de_select_all);
	private final String strClearAll = ResourceUtil.getStringById(R.string.manage);
	private final String strArchiveAll = ResourceUtil.getStringById(R.string.select_all);

	private final String strReadAll = ResourceUtil.getStringById(R.string.read_all);
	private final String strReadMore = ResourceUtil.getStringById(R.string.start_read);
	private final String strAddToArchiveEmpty = ResourceUtil.getStringById(2131820694);
	private final String strAddToArchive = ResourceUtil.getStringById(R.string.add_to_archive);

	/**
	 * Only the first next-page request asks through showRetryDialog; the dialog clears this flag.
	 */
	private boolean firstLoad = true;
	/**
	 * Set by the retry dialog's positive button, so each parsed page chains straight into the next
	 * one.
	 */
	private boolean loadMore = false;

	/**
	 * The label text drives a three-step cycle: manage enters edit mode, select_all checks
	 * everything, de_select_all unchecks everything and leaves edit mode. The three strings must
	 * differ, and the label must hold one of them or a click does nothing.
	 */
	private void toggleSelectAll() {
		if (chapterAdapter == null) {
			ToastUtil.showCustomToast(context, R.string.nothing_to_get);
			return;
		}
		if (allChapters == null || allChapters.size() == 0) {
			ToastUtil.showCustomToast(context, R.string.nothing_to_get);
			return;
		}
		final String btnText = selectAllText.getText().toString();
		if (strSelectAll.equals(btnText)) {
			selectAllText.setText(strClearAll);
			startReadText.setText(strReadAll);
			applyText.setText(strAddToArchiveEmpty);
			for (int i = 0; i < allChapters.size(); i++) {
				chapterAdapter.getChecked().put(i, false);
			}
			chapterAdapter.setEditMode(false);
			chapterAdapter.notifyDataSetChanged();
			selectedMap.clear();
		} else if (strClearAll.equals(btnText)) {
			selectAllText.setText(strArchiveAll);
			startReadText.setText(strReadMore);
			applyText.setText(strAddToArchive);
			chapterAdapter.setEditMode(true);
			chapterAdapter.notifyDataSetChanged();
		} else if (strArchiveAll.equals(btnText)) {
			selectAllText.setText(strSelectAll);
			startReadText.setText(strReadMore);
			applyText.setText(strAddToArchive);
			for (int i = 0; i < allChapters.size(); i++) {
				chapterAdapter.getChecked().put(i, true);
			}
			chapterAdapter.notifyDataSetChanged();
			selectedMap = new HashMap<>();
			for (Book book : allChapters) {
				selectedMap.put(book.getKey(), book);
			}
		}
	}

	/**
	 * Apply button. Copies the checked chapters, sorts them with ListSorter.sortByOrder and
	 * renumbers their progress to their positions in the selection. For example, chapters with
	 * progress 4, 9 and 12 become 0, 1 and 2. With nothing checked it falls back to a copy of
	 * allChapters, left unnumbered. The name dialog follows.
	 */
	private void applySelection() {
		Iterator<Map.Entry<String, Book>> iter;
		if (allChapters == null || allChapters.size() == 0) {
			ToastUtil.showCustomToast(context, R.string.nothing_to_get);
			return;
		}
		selectedChapters.clear();
		iter = selectedMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Book> entry = iter.next();
			Book mark = entry.getValue();
			selectedChapters.add(mark);
		}
		List<Book> tempChapters = selectedChapters;
		ListSorter.sortByOrder(tempChapters);
		selectedChapters = tempChapters;
		for (int i = 0; i < selectedChapters.size(); i++) {
			selectedChapters.get(i).setProgress(i);
		}
		if (selectedChapters.size() == 0) {
			selectedChapters = new ArrayList<>(allChapters);
		}
		showSourceChooser();
	}

	/**
	 * Runs after the bridge returns a chapter page. A remaining local path is loaded again in
	 * metaWebView, whose bridge leads back here; a null path means the chapter is treated as
	 * ready.
	 */
	private void openChapterPage() {
		if (currentChapter.getLocalPath() == null) {
			onChapterReady();
		} else {
			metaWebView.loadUrl(currentChapter.getLocalPath());
		}
	}

	/**
	 * The bridge callback is posted to the UI thread because openChapterPage touches views and a
	 * WebView.
	 */
	private void postLoadChapter() {
		runOnUiThread(new Runnable() {
			public void run() {
				openChapterPage();
			}
		});
	}

	/**
	 * Read button. With no selection it reads all chapters in displayed order. Otherwise it reads
	 * the sorted and renumbered selection, starting at its first chapter.
	 */
	private void openSelection() {
		if (allChapters.size() == 0) {
			ToastUtil.showCustomToast(context, R.string.nothing_to_get);
			return;
		}
		selectedChapters.clear();
		if (selectedMap.size() == 0) {
			selectedChapters.addAll(allChapters);
		} else {
			Iterator<Map.Entry<String, Book>> iter;
			iter = selectedMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, Book> entry = iter.next();
				Book mark = entry.getValue();
				selectedChapters.add(mark);
			}
			List<Book> tempChapters = selectedChapters;
			ListSorter.sortByOrder(tempChapters);
			selectedChapters = tempChapters;
			for (int i = 0; i < selectedChapters.size(); i++) {
				selectedChapters.get(i).setProgress(i);
			}
		}
		if (selectedChapters.size() != 0) {
			openChapter(selectedChapters.get(0));
		}
	}

	/**
	 * Stores the book and the chosen chapter list under bookId before launching the reader with
	 * that id. The chapter index set beforehand is a progress value, which is a position in this
	 * list once the list is renumbered.
	 */
	private void startReader() {
		BookDao.getInstance().save(readRecord);
		CatalogDao.getInstance().replaceAll(bookId, selectedChapters.size() == 0 ? allChapters : selectedChapters);
		Intent intent = new Intent(this, WebReadActivity.class);
		intent.putExtra("id", bookId);
		startActivity(intent);
	}

	/**
	 * Ends a chapter fetch. The reader opens only if a non-empty cache file now exists; otherwise
	 * a failure toast is shown.
	 */
	private void onChapterReady() {
		loadingProgress.setVisibility(View.GONE);
		readRecord.setChapterIndex(currentChapter.getProgress());
		readRecord.setChapterOffset(0);
		if (isChapterCached()) {
			startReader();
		} else {
			ToastUtil.showCustomToast(context, R.string.fail);
		}
	}

	/**
	 * Hides the spinner only on the first load, a reload or a refresh, the cases in which it was
	 * shown.
	 */
	private void updateLoadingState() {
		if (chapterAdapter == null || reloadRequested || refreshing) {
			BookDao.getInstance().save(readRecord);
			loadingProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Offered when the first page creates the adapter, and only if a separate catalog URL was
	 * found while fewer than 50 chapters are loaded. Confirming moves the book to that URL: a new
	 * bookId and source id, a new cache folder, and no preloaded HTML.
	 */
	private void showRefreshDialog() {
		if (!canLoadMore()) {
			return;
		}
		ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.setTitle(R.string.hint);
		dialog.setMessage(ResourceUtil.getFormattedString(R.string.confirm_update_catalog_to_local, chapters.size()));
		dialog.setButtonListener(new ConfirmDialog.ButtonListener() {
			@Override
			public void onPositive() {
				bookId = catalogUrl.hashCode();
				readRecord.setSourceId(bookId);
				readRecord.setUrl(catalogUrl);
				readRecord.setCatalogHtml(null);
				refreshing = true;
				cacheDir = StoragePaths.bookDir
						+ "/" + readRecord.getSourceId();
				reloadCatalog();
			}

			@Override
			public void onNegative() {

			}

			@Override
			public void onNeutral() {

			}
		});
		dialog.show();
	}

	/**
	 * Resets paging, selection and list state before loading the first page again.
	 * getCatalogHtml() is passed as preloaded HTML, and the page is fetched when it is null.
	 */
	private void reloadCatalog() {
		// Resetting loadCount makes delayed script checks from earlier requests stop matching, and
		// keeps showNoMore from toasting on the first page.
		loadCount = 0;
		noMore = false;
		readRecord.setChapterIndex(0);
		loadingProgress.setVisibility(View.VISIBLE);
		// The footer goes away during the reload; refreshAdapter adds it back once a page parses.
		if (chapterList.getFooterViewsCount() == 1) {
			chapterList.removeFooterView(footerView);
		}
		seenTitles.clear();
		allChapters.clear();
		selectedMap.clear();
		chapters.clear();
		if (chapterAdapter != null) {
			chapterAdapter.setEditMode(false);
			chapterAdapter.notifyDataSetChanged();
		}
		selectAllText.setText(strClearAll);
		startReadText.setText(strReadAll);
		loadCatalogPage(readRecord.getUrl(), readRecord.getCatalogHtml());
	}

	private void hideFooterLoading() {
		footerProgress.setVisibility(View.GONE);
		footerText.setText(R.string.click_to_load_more);
		loadingMore = false;
	}

	private void showFooterLoading() {
		footerProgress.setVisibility(View.VISIBLE);
		footerText.setText(R.string.loading);
	}

	/**
	 * A new adapter starts with no checked rows, so selectedMap is cleared to match. The displayed
	 * order is saved as the stored catalog.
	 */
	private void setupAdapter() {
		selectedMap.clear();
		CatalogDao.getInstance().replaceAll(bookId, allChapters);
		chapterAdapter = new BookSelectAdapter(this, allChapters);
		chapterList.setAdapter(chapterAdapter);
	}

	/**
	 * The footer is added only if absent, so repeated pages do not stack footers. The first parsed
	 * page creates the adapter and may offer the catalog switch.
	 */
	private void refreshAdapter() {
		if (chapterList.getFooterViewsCount() == 0) {
			chapterList.addFooterView(footerView);
		}
		if (chapterAdapter == null) {
			chapterAdapter = new BookSelectAdapter(this, allChapters);
			chapterList.setAdapter(chapterAdapter);
			showRefreshDialog();
		} else {
			chapterAdapter.setItems(allChapters);
		}
	}

	/**
	 * A position at or past the chapter count is the footer row. There, a click cancels a running
	 * load or requests the next page unless the end was reached.
	 */
	private void onItemClicked(final int position, final View view) {

		if (allChapters.size() == 0) {
			return;
		}
		if (position < allChapters.size()) {
			if (chapterAdapter != null && chapterAdapter.isEditMode()) {
				// In edit mode the row's view holder checkbox is flipped by hand, and the
				// adapter's checked map and selectedMap are kept in step with it.
				BookSelectAdapter.ViewHolder holder = (BookSelectAdapter.ViewHolder) view
						.getTag();
				holder.checkBox.toggle();
				final boolean isChecked = holder.checkBox.isChecked();
				chapterAdapter.getChecked().put(position, isChecked);
				final Book book = (Book) chapterAdapter.getItem(position);
				if (isChecked) {
					selectedMap.put(book.getKey(), book);
				} else {
					selectedMap.remove(book.getKey());
				}
			} else {
				// Read as listed: a selection read before renumbered its chapters and may remain.
				selectedChapters.clear();
				reindexChapters(allChapters);
				openChapter(allChapters.get(position));
			}
		} else {
			if (loadingMore) {
				if (contentWebView != null) {
					contentWebView.stopLoading();
				}
				hideFooterLoading();
				ToastUtil.showCustomToast2(context, R.string.loading_stop);
				progressBar.setVisibility(View.GONE);
			} else if (!noMore) {
				loadNextPage();
			}
		}
	}

	/**
	 * Queues the book in TaskStore as a DownloadRecord, filled as shown: priority gets bookId,
	 * file name the catalog URL, file path the book name, URL the books folder, sort index and
	 * remark the chooser's values. onResume finishes this screen once such a record exists for
	 * bookId.
	 */
	private void openLiteReader(int priority, String chapterName) {
		DownloadRecord record = new DownloadRecord();
		record.setPriority(bookId);
		record.setFileName(readRecord.getUrl());
		record.setFilePath(readRecord.getName());
		record.setRetryCount(3);
		record.setPaused(false);
		record.setUrl(StoragePaths.bookDir);
		record.setSortIndex(priority);
		record.setRemark(chapterName);
		TaskStore.getInstance().save(record);
		Intent intent = new Intent(this, LiteActivity.class);
		intent.putExtra("id", bookId);
		startActivity(intent);
	}

	/**
	 * The first three popup checks mirror the toggles; the other three items are plain actions.
	 */
	private void showSortMenu(View anchor) {
		boolean[] checks = new boolean[6];
		checks[0] = sortFlagA;
		checks[1] = sortFlagB;
		checks[2] = reverseOrder;
		OptionPopup popup = new OptionPopup(this);
		popup.useThemeColor(false);
		popup.setColorsFromResource(R.array.option_popup_colors_light);
		popup.setItemsFromThemeResource(R.array.catalog_sort_menu);
		popup.setChecked(checks);
		popup.setOnItemSelectListener(new OptionPopup.OnItemSelectListener() {
			List<Book> tempChapters;

			@Override
			public void onItemSelected(int which) {
				switch (which) {
					// Turning the toggle on sorts the displayed list in place. Turning it off
					// restores load order from chapters, even if the other sort is still on.
					case 0: {
						sortFlagA = !sortFlagA;
						if (sortFlagA) {
							tempChapters = allChapters;
							ListSorter.sortByOrderDesc(tempChapters, true);
						} else {
							tempChapters = chapters;
						}
					}
					break;
					case 1: {
						sortFlagB = !sortFlagB;
						if (sortFlagB) {
							tempChapters = allChapters;
							ListSorter.sortByNumberInTitle(tempChapters, true);
						} else {
							tempChapters = chapters;
						}
					}
					break;
					// Only changes how the adapter shows indices. It returns early, so the list
					// and stored catalog stay as they are.
					case 2: {
						reverseOrder = !reverseOrder;
						if (chapterAdapter != null) {
							chapterAdapter.setShowIndex(reverseOrder);
							chapterAdapter.notifyDataSetChanged();
						}
						return;
					}
					case 3:
						IntentUtil.openShowActivity(CatalogActivity.this, readRecord.getUrl());
						return;
					case 4:
						IntentUtil.copyTextWithDefaultToast(readRecord.getUrl());
						return;
					case 5:
						new ShareHelper(CatalogActivity.this)
								.shareUrl(readRecord.getUrl());
						return;
					default:
						return;
				}
				// Rebuilding the adapter clears the selection and saves the displayed order as the
				// stored catalog. Load order is renumbered too, and allChapters stays a list of its
				// own, since each parsed page clears it before refilling it from chapters.
				reindexChapters(tempChapters);
				allChapters = new ArrayList<>(tempChapters);
				setupAdapter();
			}
		});
		popup.showAsDropDown(anchor);
	}

	/**
	 * Long-press menu. It is ignored in edit mode and on the footer row.
	 */
	private void showItemMenu(View anchor, final int position) {
		if (chapterAdapter.isEditMode()
				|| allChapters.size() == 0
				|| position >= allChapters.size()) {
			return;
		}
		OptionPopup popup = new OptionPopup(this);
		popup.setItemsFromThemeResource(R.array.catalog_item_menu);
		popup.setOnItemSelectListener(new OptionPopup.OnItemSelectListener() {
			@Override
			public void onItemSelected(int which) {
				Book mark = (Book) chapterAdapter
						.getItem(position);
				// A selection read before renumbered its chapters; each row's index is put back.
				reindexChapters(allChapters);
				switch (which) {
					// Checks this row and every row after it, and enters edit mode. With 100
					// chapters, a long-press on row 40 selects rows 40 to 99, 60 chapters. The
					// label is set so that its next click clears everything.
					case 0:
						int chapterIndex = mark.getProgress();
						for (int j = chapterIndex; j < allChapters.size(); j++) {
							chapterAdapter.getChecked().put(j, true);
						}
						chapterAdapter.setEditMode(true);
						chapterAdapter.notifyDataSetChanged();
						selectedMap = new HashMap<>();
						for (int j = chapterIndex; j < allChapters.size(); j++) {
							selectedMap.put(allChapters.get(j).getKey(), allChapters.get(j));
						}
						selectAllText.setText(strSelectAll);
						break;
					case 1:
						showRenameDialog(mark);
						break;
					case 2:
						IntentUtil.copyTextWithDefaultToast(mark.getKey());
						break;
					case 3:
						IntentUtil.openShowActivity(CatalogActivity.this, mark.getKey());
						break;
				}
			}
		});
		popup.showNearView(anchor);
	}

	/**
	 * A cached chapter opens the reader at once. Otherwise it is fetched through metaWebView when
	 * JavaScript is enabled in settings, or through the background task when it is not.
	 */
	private void openChapter(Book book) {
		currentChapter = book;
		if (isChapterCached()) {
			readRecord.setChapterIndex(book.getProgress());
			readRecord.setChapterOffset(0);
			startReader();
		} else {
			loadingProgress.setVisibility(View.VISIBLE);
			if (SettingsHolder.read().isJsEnable()) {
				setupWebViews();
				loadChapterPage();
			} else {
				new LoadCatalogTask().execute();
			}
		}
	}

	/**
	 * Appends only chapters whose key was never seen and reports whether any were added. A page of
	 * 20 chapters, 5 of them seen before, adds 15 and returns true.
	 */
	private boolean addChapters(List<Book> list) {
		boolean modified = false;
		for (Book book : list) {
			String title = book.getKey();
			if (!seenTitles.contains(title)) {
				chapters.add(book);
				seenTitles.add(title);
				modified = true;
			}
		}
		return modified;
	}

	/**
	 * Rewrites titles in place with the chapter_number format, progress + 1 and the old title, so
	 * progress 0 is numbered 1. It is called only when reverseOrder is on.
	 */
	private List<Book> formatChapterTitles(List<Book> list) {
		for (Book book : list) {
			book.setTitle(String.format(
					ResourceUtil.getStringById(R.string.chapter_number),
					book.getProgress() + 1,
					book.getTitle()));
		}
		return list;
	}

	private void showRenameDialog(final Book book) {
		ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.setTitle(R.string.rename_chapter);
		dialog.setInputText(book.getTitle());
		dialog.setButtonListener(new ConfirmDialog.ButtonListener() {
			@Override
			public void onPositive() {
				String title = dialog.getInputText();
				// Both lists hold the same Book objects, so the change shows in each.
				book.setTitle(title);
				chapterAdapter.notifyDataSetChanged();
			}

			@Override
			public void onNegative() {

			}

			@Override
			public void onNeutral() {

			}
		});
		dialog.show();
	}

	/**
	 * Without a selection it uses chapters in load order. A chapter index of -1 is saved before
	 * the book is queued and this screen closes.
	 */
	private void finishWithSelection(String name, int sortIndex, String remark) {
		List<Book> targetChapters = selectedChapters.size() == 0 ? chapters : selectedChapters;
		if (targetChapters.size() == 0) {
			ToastUtil.showCustomToast2(context, R.string.nothing_to_get);
			return;
		}
		if (reverseOrder) {
			targetChapters = formatChapterTitles(targetChapters);
		}
		readRecord.setName(name);
		readRecord.setChapterIndex(-1);
		BookDao.getInstance().save(readRecord);
		CatalogDao.getInstance().replaceAll(bookId, targetChapters);
		openLiteReader(sortIndex, remark);
		finish();
	}

	private boolean containsChapter(List<Book> list) {
		// Only the middle entry is checked: for 21 chapters, index 10. If that key is already
		// loaded, the page counts as a repeat. onPostExecute never calls this with an empty list.
		String title = list.get(list.size() / 2).getKey();
		for (Book book : chapters) {
			if (book.getKey().equals(title)) {
				return true;
			}
		}
		return false;
	}

	private void loadCatalogPage(final String url, String catalogHtml) {
		if (url == null) {
			return;
		}
		if (!refreshing) {
			showFooterLoading();
		}
		// A javascript: link runs in the current page. If, 2 seconds later, no newer result has
		// parsed and loading reached 100, the summary script is injected so the page sends its
		// HTML again.
		if (UrlChecker.isJavascriptUrl(url)) {
			contentWebView.loadUrl(url);
			final int loadId = loadCount;
			// re-run the page script if the same request finished loading without a result
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					boolean sameRequest = loadId == loadCount;
					boolean progressComplete = progressBar.getProgress() == 100;
					if (!sameRequest || !progressComplete) {
						return;
					}
					String script = UrlBuilder.getInstance().buildSummary(url);
					contentWebView.evaluate(script, null);
				}
			}, 2000L);
		} else {
			// Preloaded HTML is shown with the URL as its base, which saves one fetch.
			if (catalogHtml == null) {
				contentWebView.loadUrl(url);
			} else {
				contentWebView.loadHtml(url, catalogHtml);
			}
		}
	}

	/**
	 * Sets each chapter's progress to its position. Selections renumber shared Book objects, so
	 * callers run this before relying on progress.
	 */
	private void reindexChapters(List<Book> list) {
		for (int index = 0; index < list.size(); index++) {
			list.get(index).setProgress(index);
		}
	}

	private void updateEmptyState(boolean modified) {
		// Paging stops when there is no next link, when the next link equals the page just loaded,
		// or when the page added nothing new.
		if (nextPageUrl == null || contentWebView.getUrl().equals(nextPageUrl) || !modified) {
			showNoMore();
			return;
		}
		hideFooterLoading();
	}

	/**
	 * Points the shared downloader at this book and chapter list. Without JavaScript, the fetch
	 * result is stored as the chapter's downloaded flag; this path runs on the background task's
	 * thread.
	 */
	private void cacheChapter(String html) {
		ChapterDownloader.getInstance().setBookId(readRecord.getSourceId());
		ChapterDownloader.getInstance().setChapters(chapters);
		if (SettingsHolder.read().isJsEnable()) {
			ChapterDownloader.getInstance().loadChapter(currentChapter, html);
		} else {
			currentChapter.setDownloaded(ChapterDownloader.getInstance().cacheChapter(currentChapter));
		}
	}

	/**
	 * The name comes from the page title cleaned with a fixed fallback. The history entry is keyed
	 * by "catalog:" plus the URL.
	 */
	private void saveBookTitle(String pageTitle) {
		String bookTitle = ListSorter.cleanTitle(pageTitle, "\u672a\u77e5");
		readRecord.setName(bookTitle);
		String key = "catalog:" + readRecord.getUrl();
		String title = "[\u76ee\u5f55]" + pageTitle;
		HistoryManager.getInstance().add(key, title);
	}

	/**
	 * Positive loads all remaining pages one after another, neutral loads just the next one, and
	 * negative only cancels the load.
	 */
	private void showRetryDialog() {
		firstLoad = false;
		ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.setTitle(R.string.hint);
		dialog.setMessage(R.string.parse_catalog_next_page_failed);
		dialog.setNeutralText(R.string.neutral_this_page);
		dialog.setButtonListener(new ConfirmDialog.ButtonListener() {
			@Override
			public void onPositive() {
				loadMore = true;
				loadCatalogPage(nextPageUrl, null);
			}

			@Override
			public void onNegative() {
				loadingMore = false;
			}

			@Override
			public void onNeutral() {
				loadCatalogPage(nextPageUrl, null);
			}
		});
		dialog.show();
	}

	/**
	 * The dialog starts from the user-agent group stored for this URL and the current name. Its
	 * values become the queued task's sort index and remark.
	 */
	private void showSourceChooser() {
		UaSettingDialog dialog = new UaSettingDialog(this);
		dialog.setGroup(SearchSettings.getInstance().userAgentFor(readRecord
				.getUrl()));
		dialog.setName(readRecord.getName());
		dialog.setOnConfirmListener(new UaSettingDialog.OnConfirmListener() {
			@Override
			public void onConfirm(int userAgent, String url) {
				finishWithSelection(dialog.getNameText(), userAgent, url);
			}
		});
		dialog.show();
	}

	private void loadChapterPage() {
		metaWebView.loadUrl(currentChapter.getLocalPath());
	}

	/**
	 * Each call marks the current chapter as not downloaded and sets its local path to its key.
	 * The WebView, client and bridge are built only once.
	 */
	@SuppressLint("AddJavascriptInterface")
	private void setupWebViews() {
		currentChapter.setLocalPath(currentChapter.getKey());
		currentChapter.setUrl("");
		currentChapter.setDownloaded(false);
		if (metaWebView != null) {
			return;
		}
		metaWebView = new UserAgentWebView(this);
		metaWebView.setWebView(currentChapter.getKey());
		BlockingWebViewClient client = new BlockingWebViewClient(this);
		client.setCurrentUrl(readRecord.getUrl());
		metaWebView.setWebViewClient(client);
		TransHtmlBridge bridge = new TransHtmlBridge();
		bridge.setTransListener(new TransHtmlBridge.TransHtmlListener() {
			@Override
			public void onHtmlTranslated(String url, String title, String content) {
				cacheChapter(content);
				postLoadChapter();
			}
		});
		// The page returns the chapter content through this bridge, which caches it and then
		// continues on the UI thread.
		metaWebView.addJavascriptInterface(bridge, "meta");
	}

	private boolean isChapterCached() {
		// The file name is the key's hashCode, which can be negative: a hash of -98765 gives
		// cacheDir + "/-98765". Only a file that exists and is not empty counts as cached.
		String path = cacheDir + "/" + currentChapter.getKey().hashCode();
		File file = new File(path);
		return (file.exists() && file.length() > 0);
	}

	/**
	 * True while a catalog URL was detected and fewer than 50 chapters are loaded. It gates the
	 * switch dialog and the end-of-list toast.
	 */
	private boolean canLoadMore() {
		return catalogUrl != null && chapters.size() < 50;
	}

	/**
	 * Fetches a chapter without JavaScript. Caching runs off the UI thread, and onChapterReady
	 * runs back on it.
	 */
	private class LoadCatalogTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			cacheChapter(null);
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			onChapterReady();
		}
	}

	private class ReaderChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			progressBar.setProgress(newProgress);
			// At 100 percent the spinner appears for a first load or a refresh while parsing runs.
			// It is hidden again by updateLoadingState or by the empty-result branch.
			if (newProgress == 100 && (chapterAdapter == null || refreshing)) {
				loadingProgress.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			String url = view.getUrl();
			AdBlockRules.getInstance().maybeShowPrompt(CatalogActivity.this, url, title);
		}

	}

	/**
	 * The three parameters are the page URL, title and HTML passed by the bridge. This work
	 * updates nextPageUrl, readRecord and catalogUrl from the background thread.
	 */
	private class ParseCatalogTask extends AsyncTask<String, Void, List<Book>> {

		@Override
		protected List<Book> doInBackground(String... params) {
			String baseUrl = params[0];
			String pageTitle = params[1];
			String html = params[2];
			CatalogParser parser = new CatalogParser(baseUrl, pageTitle, html);
			// A jQuery select link steps to the next option. From
			// "javascript:$('select').val(3).change()", the number read by ListSorter.parseDigits
			// plus one gives val(4). A selectedIndex link has its number text replaced the same
			// way. Any other case asks the parser for a script.
			if (nextPageUrl != null && nextPageUrl.contains("$('select')")) {
				long value = ListSorter.parseDigits(nextPageUrl) + 1;
				nextPageUrl = "javascript:$('select').val(" + value + ").change()";
			} else if (nextPageUrl != null && nextPageUrl.contains("selectedIndex")) {
				long index = ListSorter.parseDigits(nextPageUrl) + 1;
				nextPageUrl = nextPageUrl.replace(String.valueOf(index - 1), String.valueOf(index));
			} else {
				nextPageUrl = parser.findScript();
			}
			if (readRecord.getName() == null) {
				readRecord.setName(parser.getPageTitle());
			}
			// Only an http link is saved on the record, and the record is persisted at once.
			if (UrlChecker.isHttpUrl(nextPageUrl)) {
				readRecord.setNextPageUrl(nextPageUrl);
				BookDao.getInstance().save(readRecord);
			}
			if (!refreshing) {
				catalogUrl = parser.findCatalogUrl();
			}
			return reloadRequested ? parser.getChapters() : parser.parseCatalog();
		}

		@Override
		protected void onPostExecute(List<Book> list) {
			// Counted before branching, so the delayed script check for this request no longer
			// fires.
			++loadCount;
			if (list.size() == 0 || chapters == null) {
				nextPageUrl = null;
				if (chapterAdapter == null || reloadRequested || refreshing) {
					loadingProgress.setVisibility(View.GONE);
				}
				refreshing = false;
				showNoMore();
			} else if (containsChapter(list)) {
				showNoMore();
				return;
			} else {
				// The order matters. updateEmptyState needs the added flag, chapters are
				// renumbered before being copied into allChapters, and that copy replaces any
				// sorted order on screen.
				boolean modified = addChapters(list);
				updateEmptyState(modified);
				reindexChapters(chapters);
				allChapters.clear();
				allChapters.addAll(chapters);
				updateLoadingState();
				CatalogDao.getInstance().replaceAll(bookId, chapters);
				if (refreshing) {
					refreshing = false;
				}
				refreshAdapter();
				// Chains the next page only after the user chose to load all pages.
				if (loadMore && nextPageUrl != null) {
					loadCatalogPage(nextPageUrl, null);
				}
			}

			if (reloadRequested) {
				ToastUtil.showCustomToast(context, R.string.update_completed);
				reloadRequested = false;
			}
		}
	}

	/**
	 * The order is required: initViews creates contentWebView, bindListeners wires it and creates
	 * pageClient, and initData starts the first load.
	 */
	@SuppressLint("AddJavascriptInterface")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		initViews();
		bindListeners();
		initData();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (contentWebView != null) {
			contentWebView.destroy();
		}
		if (metaWebView != null) {
			metaWebView.destroy();
		}
	}

	/**
	 * If this book is already queued, for example after the user returns from the reader, the
	 * screen closes.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (TaskStore.getInstance().exists(bookId)) {
			this.finish();
		}
	}

	private int lastVisibleItem;
	private int totalItemCount;

// SCROLL_STATE_FLING 滑动的时候
// SCROLL_STATE_IDLE 滑动结束了
// SCROLL_STATE_TOUCH_SCROLL 手去碰它

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
						 int totalItemCount) {
		// One past the last visible row. With 90 rows above, 10 visible and 100 in total it equals
		// 100, which means the bottom, footer included, is on screen.
		lastVisibleItem = firstVisibleItem + visibleItemCount;
		this.totalItemCount = totalItemCount;
	}


	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads the next page only when scrolling stops at the bottom, no load is running, the end
		// was not reached, and edit mode is off.
		if (scrollState == SCROLL_STATE_IDLE && lastVisibleItem == totalItemCount) {
			if (!noMore && !loadingMore && !chapterAdapter.isEditMode() && nextPageUrl != null) {
				loadNextPage();
			}
		}
	}


	public void initViews() {
		setContentView(R.layout.activity_catalog);
		iconView = (ImageView) findViewById(R.id.catalog_icon);
		titleView = (TextView) findViewById(R.id.catalog_title);
		refreshButton = (ImageView) findViewById(R.id.catalog_refresh);
		menuButton = (ImageView) findViewById(R.id.catalog_menu);
		rightDivider = (LinearLayout) findViewById(R.id.catalog_bottom_left_div);
		leftDivider = (LinearLayout) findViewById(R.id.catalog_bottom_right_div);
		footerView = LayoutInflater.from(this).inflate(R.layout.list_footer_loader, null);
		footerProgress = (ProgressBar) footerView.findViewById(R.id.chapter_loading_progress);
		footerText = (TextView) footerView.findViewById(R.id.chapter_loading_text);
		chapterList = (ListView) findViewById(R.id.chapter_list);
		chapterList.setOnScrollListener(this);
		selectAllText = (TextView) findViewById(R.id.catalog_bottom_left_btn);
		applyText = (TextView) findViewById(R.id.catalog_bottom_middle_btn);
		startReadText = (TextView) findViewById(R.id.catalog_bottom_right_btn);
		progressBar = (AnimProgressBar) findViewById(R.id.catalog_top_prog);
		loadingProgress = (ProgressBar) findViewById(R.id.catalog_loading_progress);
		// The apply button is shown only in the reader app flavor.
		if (AppFlavor.isReaderApp()) {
			applyText.setVisibility(View.VISIBLE);
		}
		contentWebView = new UserAgentWebView(this);
	}

	/**
	 * The first request asks through the retry dialog instead of loading directly.
	 */
	public void loadNextPage() {
		loadingMore = true;
		if (firstLoad) {
			showRetryDialog();
		} else {
			loadCatalogPage(nextPageUrl, null);
		}
	}

	public void initData() {
		setHeaderTitle(R.string.no_chapter);
		refreshButton.setColorFilter(ResourceUtil.getColorByTheme(ThemeSettings.isNightMode()));
		menuButton.setColorFilter(ResourceUtil.getColorByTheme(ThemeSettings.isNightMode()));
		// The intent must carry a BookInfo under "key" whose getUrl() holds the catalog URL.
		// The book id is that URL's hash.
		readRecord = (BookInfo) getIntent().getSerializableExtra("key");
		bookId = readRecord.getUrl().hashCode();
		readRecord.setSourceId(bookId);
		cacheDir = StoragePaths.bookDir
				+ "/" + readRecord.getSourceId();
		if (readRecord.getName() != null) {
			saveBookTitle(readRecord.getName());
		}
		// The WebView and its client both get the catalog URL before the first page loads.
		contentWebView.setWebView(readRecord.getUrl());
		pageClient.setCurrentUrl(readRecord.getUrl());
		loadCatalogPage(readRecord.getUrl(), readRecord.getCatalogHtml());
	}

	/**
	 * The footer always shows the end text. The toast appears only when no catalog switch is
	 * possible and more than one page has loaded.
	 */
	public void showNoMore() {
		loadingMore = false;
		noMore = true;
		footerProgress.setVisibility(View.GONE);
		footerText.setText(2131820698);
		if (canLoadMore() || loadCount <= 1) {
			return;
		}
		ToastUtil.showCustomToast2(context, 2131820698);
	}

	private BlockingWebViewClient pageClient;

	/**
	 * The bridge on contentWebView is where every catalog page enters parsing. A page title is
	 * saved only when the record has no name yet.
	 */
	public void bindListeners() {
		Drawable background = ResourceUtil.getBackgroundDrawable();
		rightDivider.setDividerDrawable(background);
		leftDivider.setDividerDrawable(background);
		pageClient = new BlockingWebViewClient(this);
		contentWebView.setWebViewClient(pageClient);
		contentWebView.setWebChromeClient(new ReaderChromeClient());
		TransHtmlBridge bridge = new TransHtmlBridge();
		bridge.setTransListener(new TransHtmlBridge.TransHtmlListener() {

			@Override
			public void onHtmlTranslated(String url, String title, String content) {
				if (readRecord.getName() == null) {
					saveBookTitle(title);
				}
				new ParseCatalogTask().execute(url, title, content);
			}
		});
		contentWebView.addJavascriptInterface(bridge, "meta");
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is set before the reload so that ParseCatalogTask picks getChapters()
				// and shows the completion toast.
				reloadRequested = true;
				reloadCatalog();
			}
		});
		menuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSortMenu(v);
			}
		});
		chapterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onItemClicked(position, view);
			}
		});
		chapterList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showItemMenu(view, position);
				return true;
			}
		});
		selectAllText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSelectAll();
			}
		});
		startReadText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSelection();
			}
		});
		applyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applySelection();
			}
		});
	}
}
