/*
 * Reads a web-sourced book chapter by chapter, keeping each chapter's text in a file under the
 * book's cache directory, named by the hash code of the chapter key. Two WebViews do the loading.
 * pageWebView loads the catalog page at the book's next-page URL, and its JavaScript bridge hands
 * the HTML to catalog parsing, which merges new chapters into the book. loaderWebView loads one
 * chapter page, and its bridge passes the text to ChapterDownloader for storage. When JavaScript
 * is disabled in reading settings, background tasks fetch chapters instead. Once a chapter is
 * ready, CacheIndexLoader indexes its lines and neighbouring chapters are queued for preloading
 * through the shared chapterList, loadIndex, currentChapter and preloading fields.
 */
package cn.zalnevik.reader.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.zalnevik.chapter.CatalogParser;
import cn.zalnevik.chapter.ChapterDownloader;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.database.BookDao;
import cn.zalnevik.database.CatalogDao;
import cn.zalnevik.database.TaskStore;
import cn.zalnevik.settings.ReadSettings;
import cn.zalnevik.helper.PermissionHelper;
import cn.zalnevik.model.DownloadRecord;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.model2.Book;
import cn.zalnevik.reader.R;
import cn.zalnevik.reader.view.read.LeftView;
import cn.zalnevik.toolbar.ActionState;
import cn.zalnevik.settings.AppSettings2;
import cn.zalnevik.util.AppFlavor;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.IntentUtil;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.ToastUtil;
import cn.zalnevik.util.UrlChecker;
import cn.zalnevik.view.OptionPopup;
import cn.zalnevik.view.dialog.ConfirmDialog;
import cn.zalnevik.view.dialog.ListDialog;
import cn.zalnevik.web.BlockingWebViewClient;
import cn.zalnevik.web.TransHtmlBridge;
import cn.zalnevik.web.UserAgentWebView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class WebReadActivity extends BaseReadActivity {
    /**
     * Position in chapterList of the chapter being preloaded; loadNextUncached moves it past
     * cached entries, and onChapterLoaded increments it when a load finishes.
     */
    private int loadIndex;
    /**
     * Queue of chapters to preload, replaced whole by setChapterList; a null or empty list is
     * ignored, so the previous queue stays.
     */
    private List<Book> chapterList;
    /**
     * Chapter targeted by loaderWebView, ChapterFetchTask and isChapterCached; both opening and
     * preloading overwrite it, so it names whichever load ran last.
     */
    private Book currentChapter;
    /**
     * True while a queue is being worked through; onChapterLoaded and the PreloadTask callbacks
     * use it to tell preload results from an opened chapter and to stop reporting progress.
     */
    private boolean preloading = false;
    private PreloadTask preloadTask;
    /**
     * Set in loadBook to the book directory plus the source id; every chapter file is this
     * directory plus "/" plus the key's hash code.
     */
    private String cacheDir;
    /**
     * Read-only map and byte length of the current chapter file, both written by CacheIndexLoader;
     * a fileSize of 0 makes onPageShown show progress 0.
     */
    private MappedByteBuffer mappedBuffer;
    private int fileSize = 0;
    private UserAgentWebView loaderWebView;
    private UserAgentWebView pageWebView;
    /**
     * Keys of chapters already in the book, built once in initPageWebView and extended by
     * addNewChapters so repeated chapters are dropped.
     */
    private HashSet<String> loadedUrls;
    private boolean firstLoad = true;
    /**
     * Starts from the catalog-loading setting; while false, getBookId returns null, and choosing
     * the row past the last chapter sets it true.
     */
    private boolean autoLoad = ReadSettings.getInstance().isLoadCatalog();
    private boolean toastEnabled = false;
    /**
     * Only ever set to true, by onRefresh; from then on each catalog fetch that merges chapters
     * loads the next page again.
     */
    private boolean pendingReload = false;

    private LeftView.ChapterListener leftViewListener = new LeftView.ChapterListener() {

        @Override
        public void onLoadMore(boolean isNeedLoadCache) {
            loadContent(isNeedLoadCache);
        }

        @Override
        public void onRefresh() {
            pendingReload = true;
        }

        // Returns the catalog URL for the drawer to load next, or null when there is none, auto
        // loading is off, or pageWebView is already on that URL.
        @Override
        public String getBookId() {
            if (book.getNextPageUrl() == null) {
                return null;
            }
            if (!autoLoad) {
                return null;
            }
            if (pageWebView != null) {
                String url = pageWebView.getUrl();
                if (book.getNextPageUrl().equals(url)) {
                    return null;
                }
            }
            return book.getNextPageUrl();
        }

        @Override
        public void onChapterSelected(int menuIndex) {
            // Indexes inside the chapter list open that chapter; any index past the last chapter
            // acts as a footer that stops a running catalog load, or starts one if the catalog is
            // not finished.
            if (menuIndex < book.getChapters().size()) {
                openCatalogChapter(menuIndex);
            } else {
                if (catalogView.isLoading()) {
                    if (pageWebView != null) {
                        pageWebView.stopLoading();
                    }
                    catalogView.onLoadDone();
                    ToastUtil.showCustomToast2(context, R.string.site_stop_loading);
                } else if (!catalogView.isFinished()) {
                    autoLoad = true;
                    catalogView.loadMore(true);
                }
            }
        }
    };

    /**
     * JavaScript path: a cached file skips the web entirely; otherwise preloading is cleared
     * first, so onChapterLoaded treats the result as the opened chapter and not as a preload step.
     */
    private void openChapter() {
        if (isChapterCached()) {
            loadCachedChapter();
        } else {
            progressBar.setVisibility(View.VISIBLE);
            preloading = false;
            initLoaderWebView();
            loadChapterUrl();
        }
    }

    /*
     * 弹出更多菜单
     */
    private void showMoreMenu(View anchor) {
        // The flag picks the styled colour and item arrays; it is true for premium themes, the
        // play edition, or when the named package is not installed.
        boolean premium = ThemeSettings.isPremium() || AppSettings2.getInstance().isPlayEdition()
                || !IntentUtil.isPackageInstalled("com.coolapk.market");
        final OptionPopup menu = new OptionPopup(this);
        menu.setColorsFromResource(premium ? R.array.styler_popup_colors : R.array.popup_colors);
        menu.setItemsFromThemeResource(premium ? R.array.styler_webread_popup_items : R.array.webread_popup_items);
        menu.setNightMode(true);
        menu.setOnItemSelectListener(new OptionPopup.OnItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                // Positions follow the item array: 0 opens the book URL, 1 copies it, 2 asks to
                // clear the cache, 3 runs applyDisplayOption; other positions do nothing.
                switch (position) {
                    case 0:
                        IntentUtil.openShowActivity(WebReadActivity.this, book.getUrl());
                        break;
                    case 1:
                        IntentUtil.copyTextWithDefaultToast(book.getUrl());
                        break;
                    case 2:
                        showClearCacheDialog();
                        break;
                    case 3:
                        applyDisplayOption();
                        break;
                }
            }
        });
        menu.showBelowView(anchor);
    }

    /*
     * 更多菜单第四项，需先获得权限
     */
    private void applyDisplayOption() {
        // Returns without action when the permission helper reports the permission is not granted.
        if (!new PermissionHelper(this).ensurePhoneStatePermission()) {
            return;
        }
        if (ThemeSettings.isPremium()) {
            helper.showDownloadDialog(book);
        } else {
            helper.showAddBookDialog(book);
        }
    }

    /*
     * 初始化目录加载视图
     */
    private void initPageWebView() {
        // Created only once, so loadedUrls is also built only once; chapters added later reach it
        // through addNewChapters.
        if (pageWebView != null) {
            return;
        }
        pageWebView = new UserAgentWebView(this);
        pageWebView.setWebView(book.getUrl());
        BlockingWebViewClient client = new BlockingWebViewClient(this);
        client.setCurrentUrl(book.getUrl());
        pageWebView.setWebViewClient(client);
        TransHtmlBridge transBridge = new TransHtmlBridge();
        transBridge.setTransListener(new TransHtmlBridge.TransHtmlListener() {
            @Override
            public void onHtmlTranslated(String html, String url, String text) {
                postChapters(parseChapters(html, url, text));
            }
        });
        // The page calls back through the "meta" object; postChapters moves the parsed list onto
        // the UI thread before any view is touched.
        pageWebView.addJavascriptInterface(transBridge, "meta");
        loadedUrls = new HashSet<>();
        for (Book book : book.getChapters()) {
            loadedUrls.add(book.getKey());
        }
    }

    /*
     * 初始化章节加载视图
     */
    @SuppressLint("AddJavascriptInterface")
    private void initLoaderWebView() {
        // These resets run on every call, even when the view already exists: the local path
        // becomes the key that loadChapterUrl loads, and the downloaded flag is cleared so
        // onChapterLoaded sees only this load's outcome.
        currentChapter.setLocalPath(currentChapter.getKey());
        currentChapter.setUrl("");
        currentChapter.setDownloaded(false);
        if (loaderWebView != null) {
            return;
        }
        loaderWebView = new UserAgentWebView(this);
        loaderWebView.setWebView(currentChapter.getKey());
        BlockingWebViewClient client = new BlockingWebViewClient(this);
        client.setCurrentUrl(book.getUrl());
        loaderWebView.setWebViewClient(client);
        TransHtmlBridge transBridge = new TransHtmlBridge();
        transBridge.setTransListener(new TransHtmlBridge.TransHtmlListener() {
            @Override
            public void onHtmlTranslated(String html, String url, String text) {
                // The text is stored against currentChapter before the UI thread is told the load
                // finished.
                saveReadRecord(text);
                postChapterLoaded();
            }
        });
        loaderWebView.addJavascriptInterface(transBridge, "meta");
    }

    private boolean isChapterCached() {
        // A cache hit needs a non-empty file; a zero-length file counts as uncached and is fetched
        // again.
        File file = new File(cacheDir + "/" + currentChapter.getKey().hashCode());
        return file.exists() && file.length() > 0;
    }

    /*
     * 当前章节加载后
     */
    private void onChapterLoaded() {
        // A null local path marks the chapter as finished; a non-null one reaches the
        // loadChapterUrl call at the end, which loads that path again in loaderWebView.
        boolean stopNext = currentChapter.getLocalPath() == null;
        if (stopNext) {
            progressBar.setVisibility(View.GONE);
        }
        if (preloading) {
            if (stopNext) {
                loadIndex++;
            }
            // Progress text appears only for queues of more than 5 chapters, so the small
            // neighbour preload from applyBackgroundColor stays silent.
            if (stopNext && chapterList.size() > 5) {
                int formatRes = currentChapter.isDownloaded() ? R.string.row_loaded : R.string.row_not_loaded;
                String chapterName = currentChapter.getTitle();
                pageView.setInfo(getString(formatRes, chapterName, loadIndex, chapterList.size()));
            }
            // Queue exhausted: preloading ends only if this last load finished, and the finish
            // toast shows only for large queues.
            if (loadIndex >= chapterList.size()) {
                if (stopNext) {
                    preloading = false;
                    if (chapterList.size() > 5) {
                        pageView.setInfo(null);
                        ToastUtil.showCustomToast2(context, R.string.preload_finish);
                    }
                }
                return;
            }
            if (stopNext) {
                loadNextUncached();
                return;
            }
        } else if (!currentChapter.isDownloaded()) {
            if (pageView != null) {
                pageContainer.removeView(pageView);
            }
            ToastUtil.showCustomToast(context, R.string.chapter_load_failed);
            return;
        } else if (stopNext) {
            if (firstLoad) {
                firstLoad = false;
            }
            controlListener.setChapterReady(true);
            applyBackgroundColor(book.getChapterIndex());
            new CacheIndexLoader().execute();
            return;
        }
        loadChapterUrl();
    }

    /*
     * 被捕获到内容后
     */
    private void postChapterLoaded() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onChapterLoaded();
            }
        });
    }

    /*
     * 打开已缓存章节
     */
    private void loadCachedChapter() {
        // Same finishing steps as a successful ChapterFetchTask or onChapterLoaded, but without
        // any network load.
        if (firstLoad) {
            firstLoad = false;
        }
        controlListener.setChapterReady(true);
        applyBackgroundColor(book.getChapterIndex());
        new CacheIndexLoader().execute();
    }

    /*
     * 重新下载当前章节
     */
    private void reloadChapter() {
        // Deleting the file of the current index makes the following isChapterCached check fail,
        // so reopening fetches the chapter again.
        File file = new File(cacheDir + "/" + book.getChapters().get(book.getChapterIndex()).getKey().hashCode());
        file.delete();
        onChapterSelected(book.getChapterIndex());
    }

    private void fetchChapter() {
        // Non-JavaScript path: ChapterFetchTask downloads in the background, and its onPostExecute
        // does the same finishing steps.
        if (isChapterCached()) {
            loadCachedChapter();
        } else {
            progressBar.setVisibility(View.VISIBLE);
            new ChapterFetchTask().execute();
        }
    }

    /*
     * 增加不重复章节集合
     */
    private boolean addNewChapters(List<Book> siteChapterList) {
        // Example: with keys a and b known and the site list b, c, c, only the first c is added,
        // because it enters loadedUrls at once, and the method returns true.
        boolean isNeedLoadCache = false;
        for (Book chapter : siteChapterList) {
            if (!loadedUrls.contains(chapter.getKey())) {
                book.getChapters().add(chapter);
                loadedUrls.add(chapter.getKey());
                isNeedLoadCache = true;
            }
        }
        return isNeedLoadCache;
    }

    /*
     * 抓取目录
     */
    private List<Book> parseChapters(String url, String pageUrl, String pageHtml) {
        // findScript yields the next catalog page; only an http URL replaces the stored next-page
        // URL and saves the book.
        CatalogParser catalogParser = new CatalogParser(url, pageUrl, pageHtml);
        String findUrl = catalogParser.findScript();
        if (UrlChecker.isHttpUrl(findUrl)) {
            book.setNextPageUrl(findUrl);
            BookDao.getInstance().save(book);
        }
        return catalogParser.parseCatalog();
    }

    /*
     * 设置预加载章节列表并开始加载
     */
    private void setChapterList(List<Book> bookList) {
        if (bookList == null || bookList.size() == 0) {
            return;
        }
        chapterList = bookList;
        loadIndex = 0;
        // With JavaScript the queue is worked one chapter at a time through loaderWebView; without
        // it, PreloadTask downloads the whole list in the background.
        if (ReadSettings.getInstance().isJsEnable()) {
            loadNextUncached();
        } else {
            preloadTask = new PreloadTask();
            preloadTask.execute();
        }
    }

    /*
     * 判断是否包含且重复目录
     */
    private boolean containsChapter(List<Book> siteChapterList) {
        boolean contains = false;
        // Only the middle entry is compared; for a list of 4 that is index 2. If its key is
        // already known, the whole page is treated as seen. Callers pass non-empty lists, since an
        // empty one is handled first.
        String checkUrl = siteChapterList.get(siteChapterList.size() / 2).getKey();
        for (Book book : book.getChapters()) {
            if (book.getKey().equals(checkUrl)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /*
     * 加载结束后
     */
    private void onChaptersFetched(List<Book> siteChapterList) {
        // An empty page ends catalog loading; the toast shows only when the load was started with
        // toasts enabled.
        if (siteChapterList.size() == 0) {
            catalogView.onLoadEnd();
            if (toastEnabled) {
                ToastUtil.showCustomToast2(context, R.string.site_loaded);
            }
        } else {
            if (containsChapter(siteChapterList)) {
                catalogView.onLoadEnd();
                return;
            }
            // Merges new chapters, renumbers each chapter's progress to its list index, refreshes
            // the drawer and replaces the stored catalog with the merged list.
            showLoading(addNewChapters(siteChapterList));
            updateChapterIndexes(book.getChapters());
            catalogView.setList(book.getChapters());
            CatalogDao.getInstance().replaceAll(book.getSourceId(), book.getChapters());
            // After a refresh, each merge that reached this point loads the next page without
            // showing the more-info toast.
            if (pendingReload) {
                loadContent(toastEnabled);
                return;
            }
            if (toastEnabled) {
                ToastUtil.showCustomToast2(context, R.string.site_more_info);
            }
        }
    }

    /*
     * 获取完成后
     */
    private void postChapters(final List<Book> siteChapterList) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onChaptersFetched(siteChapterList);
            }
        });
    }

    /*
     * 更新目录排序
     */
    private void updateChapterIndexes(List<Book> bookList) {
        // Progress becomes the list index; PreloadTask relies on it to find a queued chapter in
        // book.getChapters().
        for (int i = 0; i < bookList.size(); i++) {
            bookList.get(i).setProgress(i);
        }
    }

    /*
     * 开始全部章节预加载
     */
    private void startFullPreload(List<Book> bookList) {
        // Preloading is set before the queue starts, so the first load is already counted as a
        // preload step.
        preloading = true;
        setChapterList(bookList);
        ToastUtil.showCustomToast2(context, R.string.preloading);
    }

    /*
     * 加载目录网页
     */
    private void loadContent(boolean showToast) {
        // Remembered so onChaptersFetched knows whether to toast when the page comes back.
        toastEnabled = showToast;
        initPageWebView();
        pageWebView.loadUrl(book.getNextPageUrl());
    }

    /*
     * 加载结果显示
     */
    private void showLoading(boolean isNeedLoadCache) {
        // The drawer stays open for more only when a next page exists, differs from the page just
        // loaded, and new chapters were merged; otherwise loading is marked ended.
        String nextPageUrl = book.getNextPageUrl();
        if (nextPageUrl != null && !pageWebView.getUrl().equals(nextPageUrl) && isNeedLoadCache) {
            catalogView.onLoadDone();
        } else {
            catalogView.onLoadEnd();
        }
    }

    /*
     * 预加载后续2章和前1章内容
     * 批量预加载中且数量大于5则忽略
     */
    private void applyBackgroundColor(int selectedIndex) {
        // Skipped while a large preload runs, so it does not replace that queue.
        if (preloading && chapterList.size() > 5) {
            return;
        }
        List<Book> bookList = new ArrayList<>();
        int chapterCount = book.getChapters().size();
        // Example: index 4 of 10 chapters gives preloadCount 7, so chapters 5 and 6 are queued,
        // then 3; at index 9 of 10 only chapter 8 is queued.
        int preloadCount = selectedIndex + 3 <= chapterCount ? selectedIndex + 3 : chapterCount;
        for (int i = selectedIndex + 1; i < preloadCount; i++) {
            bookList.add(book.getChapters().get(i));
        }
        if (selectedIndex > 0) {
            bookList.add(book.getChapters().get(selectedIndex - 1));
        }
        // A single-chapter book yields an empty list, which setChapterList ignores.
        setChapterList(bookList);
    }

    /*
     * 预加载指定数量章节
     */
    private void preloadRange(int rangeValue) {
        List<Book> bookList = new ArrayList<>();
        int position = book.getChapterIndex();
        int maxIndex = book.getChapterIndex();
        // bookCount is the last valid index, not the size, so the loop below runs up to and
        // including maxIndex. With chapter index 5 and 101 chapters, option 0 yields chapters 5
        // to 15, eleven in all.
        int bookCount = book.getChapters().size() - 1;
        // A rangeValue outside 0 to 3 leaves position and maxIndex at the current chapter index, so
        // only the current chapter is queued.
        switch (rangeValue) {
            case 0:
                position = book.getChapterIndex();
                maxIndex = position + 10 <= bookCount ? position + 10 : bookCount;
                break;
            case 1:
                position = book.getChapterIndex();
                maxIndex = position + 50 <= bookCount ? position + 50 : bookCount;
                break;
            case 2:
                position = book.getChapterIndex();
                maxIndex = bookCount;
                break;
            case 3:
                position = 0;
                maxIndex = bookCount;
                break;
        }
        for (int i = position; i <= maxIndex; i++) {
            bookList.add(book.getChapters().get(i));
        }
        // A running preload is not replaced; the user is only told one is in progress.
        if (preloading) {
            ToastUtil.showCustomToast2(this, R.string.preloading_cancellable);
        } else {
            startFullPreload(bookList);
        }
    }

    /*
     * 保存章节内容
     */
    private void saveReadRecord(String text) {
        // The downloader is given the book id and catalog before the text is stored against
        // currentChapter.
        ChapterDownloader.getInstance().setBookId(book.getSourceId());
        ChapterDownloader.getInstance().setChapters(book.getChapters());
        ChapterDownloader.getInstance().loadChapter(currentChapter, text);
    }

    /*
     * 选择预加载范围
     */
    private void applyNightMode() {
        ListDialog dialog = new ListDialog(this);
        dialog.setItems(R.array.preload_range);
        dialog.setAddListener(new ListDialog.AddListener() {
            @Override
            public void onItemClick(int which) {
                // The dialog index is passed on as the preloadRange option; dismissing it notifies
                // controlListener.
                preloadRange(which);
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                controlListener.onDialogDismiss();
            }
        });
        dialog.show();
    }

    /*
     * 清除缓存
     */
    private void showClearCacheDialog() {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setTitle(R.string.save_tip);
        dialog.setMessage("确定清除本书所有缓存？");
        dialog.setButtonListener(new ConfirmDialog.ButtonListener() {
            @Override
            public void onPositive() {
                // Removes the whole cache directory of this book, so every chapter is fetched
                // again when next opened.
                FileUtils.deleteRecursively(new File(cacheDir));
                ToastUtil.showCustomToast(context, "已清除缓存");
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

    /*
     * 加载未缓存章节
     */
    private void loadNextUncached() {
        // Cached chapters are skipped and clear preloading; if all remaining chapters are cached,
        // the loop ends with preloading false and no finish message.
        for (int i = loadIndex; i < chapterList.size(); i++) {
            loadIndex = i;
            currentChapter = chapterList.get(i);
            if (isChapterCached()) {
                preloading = false;
            } else {
                // The first uncached chapter starts a web load and returns; onChapterLoaded
                // continues the queue when its text arrives.
                preloading = true;
                initLoaderWebView();
                loadChapterUrl();
                return;
            }
        }
    }

    private void loadChapterUrl() {
        // Loads the local path, which initLoaderWebView set to the chapter key, or a later
        // non-null path left by the stored result.
        loaderWebView.loadUrl(currentChapter.getLocalPath());
    }

    @Override
    protected void onSpeechRange(int progress, int startPos, int endPos) {
        super.onSpeechRange(progress, startPos, endPos);
        // A start position of -1 skips saving; otherwise index and offset are kept in memory and
        // in the database.
        if (startPos != -1) {
            book.setChapterIndex(progress);
            book.setChapterOffset(startPos);
            BookDao.getInstance().updateProgress(progress, startPos, book.getSourceId());
        }
    }

    @Override
    protected void onSeekProgress(int progress) {
        super.onSeekProgress(progress);
        // Progress is saved with offset 0 only when the chapter changes and the page is loaded;
        // neighbour preload is skipped while speech is bound, but the line index is rebuilt on
        // every seek.
        if (progress != book.getChapterIndex() && pageView.isLoaded()) {
            book.setChapterIndex(progress);
            BookDao.getInstance().updateProgress(progress, 0, book.getSourceId());
            if (!speechBound) {
                applyBackgroundColor(progress);
            }
        }
        new CacheIndexLoader().execute();
    }

    @Override
    protected void onPageSelected(int position) {
        // The page view could not open this chapter (not cached): it is fetched as the drawer does,
        // and a failed fetch reports chapter_load_failed. It opens at its start, or, reached going
        // back (PageLoader.loadPrev, from the chapter after it), at its last page as a cached one
        // does: an offset past its end.
        book.setChapterOffset(position < book.getChapterIndex() ? Integer.MAX_VALUE : 0);
        book.setChapterIndex(position);
        onChapterSelected(position);
    }

    @Override
    protected void onChapterSelected(int position) {
        super.onChapterSelected(position);
        // Positions outside the chapter list are ignored after the superclass call.
        if (position < book.getChapters().size()) {
            currentChapter = book.getChapters().get(position);
            // The JavaScript setting chooses the WebView path or the background download path.
            if (ReadSettings.getInstance().isJsEnable()) {
                openChapter();
            } else {
                fetchChapter();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Marks each chapter downloaded when its cache file exists, empty or not, unlike
     * isChapterCached; it runs off the UI thread and updates nothing on completion.
     */
    private class CacheStateChecker extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            for (Book book : book.getChapters()) {
                File file = new File(cacheDir + "/" + book.getKey().hashCode());
                book.setDownloaded(file.exists());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
        }
    }

    @Override
    public void initListeners() {
        super.initListeners();
        catalogView.setListener(leftViewListener);
    }

    @Override
    protected void showControls() {
        super.showControls();
        // The top bar shows the key of the current chapter.
        String key = book.getChapters().get(book.getChapterIndex()).getKey();
        topView.setUrl(key);
    }

    @Override
    protected void onPageShown() {
        super.onPageShown();
        // Progress maps the chapter offset onto the line count: 101 indexed lines give max 100,
        // and offset 500 in a 2000-byte file gives 100 * 500 / 2000 = 25.
        if (pageOffsets != null && pageOffsets.size() != 0) {
            int maxProgress = pageOffsets.size() - 1;
            int currentProgress = fileSize != 0 ?
                    maxProgress * book.getChapterOffset() / fileSize : 0;
            bottomView.setMax(maxProgress);
            bottomView.setProgress(currentProgress);
        }
    }

    private class CacheIndexLoader extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // 建立当前章节缓存文件的行偏移索引
            Book chapter = book.getChapters().get(book.getChapterIndex());
            String filePath = cacheDir + "/" + chapter.getKey().hashCode();
            File file = new File(filePath);
            if (file.exists()) {
                // The old index is cleared only when the file exists; a missing file leaves the
                // previous offsets in place.
                pageOffsets.clear();
                try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r")) {
                    FileChannel fileChannel = randomAccessFile.getChannel();
                    long fileSize = file.length();
                    // The whole file is mapped read-only, and its length is kept as an int in the
                    // activity field used below.
                    mappedBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileSize);
                    WebReadActivity.this.fileSize = (int) file.length();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                byte[] temp = new byte[fileSize];
                mappedBuffer.get(temp);
                ((Buffer) mappedBuffer).position(0);
                int lineCount = 0;
                // Entry n holds the byte offset just after the nth newline, the start of the next
                // line: for "ab\ncd\n" the entries are 0 to 3 and 1 to 6. Text after the last
                // newline gets no entry.
                for (int i = 0; i < fileSize; i++) {
                    if (temp[i] == '\n') {
                        pageOffsets.put(lineCount, i + 1);
                        lineCount++;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Downloads the queued chapters one after another in the background and reports each one to
     * the page view's info line.
     */
    private class PreloadTask extends AsyncTask<Void, Book, Void> {
        private int taskCount;
        private int currentCount = 0;

        @Override
        protected Void doInBackground(Void... params) {
            taskCount = chapterList.size();
            for (Book chapter : chapterList) {
                // Progress holds the chapter's index in the book, as set by updateChapterIndexes,
                // so the result is written to the book's own entry.
                int position = chapter.getProgress();
                ChapterDownloader.getInstance().setBookId(book.getSourceId());
                ChapterDownloader.getInstance().setChapters(book.getChapters());
                boolean downSuccess = ChapterDownloader.getInstance().cacheChapter(chapter);
                book.getChapters().get(position).setDownloaded(downSuccess);
                publishProgress(book.getChapters().get(position));
                currentCount++;
                // Cancellation is checked only after each chapter finishes; onReadExit cancels
                // with interruption.
                if (isCancelled()) {
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // If preloading was cleared meanwhile, no finish text or toast is shown.
            if (!preloading) {
                return;
            }
            preloading = false;
            pageView.setInfo(null);
            ToastUtil.showCustomToast2(context, R.string.preload_finish);
        }

        @Override
        protected void onProgressUpdate(Book... values) {
            if (!preloading) {
                return;
            }
            String chapterName = values[0].getTitle();
            int formatRes = values[0].isDownloaded() ? R.string.row_loaded : R.string.row_not_loaded;
            // Shows the chapter title with a count such as 3 of 10, using the loaded or not-loaded
            // format.
            pageView.setInfo(ResourceUtil.getFormattedString(formatRes, chapterName, currentCount, taskCount));
        }
    }

    private class ChapterFetchTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            ChapterDownloader.getInstance().setBookId(book.getSourceId());
            ChapterDownloader.getInstance().setChapters(book.getChapters());
            // Downloads currentChapter into the cache on a background thread; the result flag
            // decides the outcome in onPostExecute.
            boolean saved = ChapterDownloader.getInstance().cacheChapter(currentChapter);
            currentChapter.setDownloaded(saved);
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            progressBar.setVisibility(View.GONE);
            // Success runs the same finishing steps as loadCachedChapter; failure removes the page
            // view and shows a failure toast.
            if (currentChapter.isDownloaded()) {
                if (firstLoad) {
                    firstLoad = false;
                }
                controlListener.setChapterReady(true);
                applyBackgroundColor(book.getChapterIndex());
                new CacheIndexLoader().execute();
            } else {
                if (pageView != null) {
                    pageContainer.removeView(pageView);
                }
                ToastUtil.showCustomToast(context, R.string.chapter_load_failed);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loaderWebView != null) {
            loaderWebView.destroy();
        }
        if (pageWebView != null) {
            pageWebView.destroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ThemeSettings.onLoad();
    }

    @Override
    protected void onReadExit() {
        super.onReadExit();
        // Stops any background preload before leaving.
        if (preloadTask != null) {
            preloadTask.cancel(true);
        }
        // If a task record already exists for this book, the activity closes at once; otherwise a
        // dialog offers to keep the book, remove it, or stay.
        if (TaskStore.getInstance().findById(book.getSourceId()) != null) {
            finish();
        } else {
            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setTitle(R.string.save_tip);
            dialog.setMessage(R.string.book_remove_tip);
            dialog.setNeutralText(R.string.neutral_remove);
            dialog.setButtonListener(new ConfirmDialog.ButtonListener() {
                @Override
                public void onPositive() {
                    // A retry count of 3 is stored; after saving, the action state is marked and
                    // CoverSaveTask closes the activity once the cover is handled.
                    DownloadRecord record = new DownloadRecord();
                    record.setPriority(book.getSourceId());
                    record.setFileName(book.getUrl());
                    record.setFilePath(book.getName());
                    record.setRetryCount(3);
                    record.setUrl(StoragePaths.bookDir);
                    TaskStore.getInstance().save(record);
                    ActionState.getInstance().markFive();
                    ToastUtil.showCustomToast(context, R.string.row_download);
                    new CoverSaveTask().execute();
                }

                @Override
                public void onNegative() {

                }

                @Override
                public void onNeutral() {
                    // Removes the book row, its catalog and its cached chapter files, then closes.
                    BookDao.getInstance().deleteById(book.getSourceId());
                    CatalogDao.getInstance().deleteByBook(book.getSourceId());
                    FileUtils.deleteRecursively(new File(cacheDir));
                    finish();
                }
            });
            dialog.show();
        }
    }

    /**
     * Downloads the cover, shrinks it to an 80 by 120 thumbnail and saves it keyed by the cover
     * URL; any exception is ignored and onPostExecute closes the activity in every case.
     */
    private class CoverSaveTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            String coverUrl = book.getCoverUrl();
            if (TextUtils.isEmpty(coverUrl)) {
                return null;
            }
            try {
                URL url = new URL(book.getCoverUrl());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                InputStream inputStream = new BufferedInputStream(conn.getInputStream());
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                // OPTIONS_RECYCLE_INPUT frees the full-size bitmap; a failed decode leaves
                // thumbBitmap null, so nothing is saved.
                Bitmap thumbBitmap = ThumbnailUtils.extractThumbnail(bitmap, 80, 120, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                conn.disconnect();
                inputStream.close();
                if (thumbBitmap != null) {
                    FileUtils.saveBitmapToCache(coverUrl, thumbBitmap);
                }
            } catch (Exception ignored) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            finish();
        }
    }

    @Override
    protected void onBookLoaded() {
        super.onBookLoaded();
        // Wires the top bar: the cache button opens the preload range dialog, reload deletes and
        // refetches the chapter, and more opens the option menu.
        topView.getCacheView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyNightMode();
            }
        });
        topView.getReloadView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadChapter();
            }
        });
        topView.getMoreView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreMenu(v);
            }
        });
    }

    @Override
    public void loadBook() {
        super.loadBook();
        if (book == null) return;
        // Chapters are read from the database before anything else, and cacheDir is set before
        // onChapterSelected because the cache checks use it.
        book.setChapters(CatalogDao.getInstance().getByBook(book.getSourceId()));
        cacheDir = StoragePaths.bookDir + "/" + book.getSourceId();
        catalogView.setList(book.getChapters());
        // The stored index is replaced by the one the helper returns for this book.
        book.setChapterIndex(helper.getValidChapterIndex(book));
        onChapterSelected(book.getChapterIndex());
        bottomView.setMax(book.getChapters().size() - 1);
        // Downloaded flags are refreshed in the background after the first chapter has been
        // requested.
        new CacheStateChecker().execute();
    }
}
