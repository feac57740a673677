/*
 * Shows one cached-book row in a download list and runs the download of that book's chapters. With
 * JavaScript enabled, chapters are fetched one at a time through a hidden web view: downloadNext
 * loads a chapter, the page's HTML comes back through the meta bridge, and handleChapterResult
 * moves chapterIndex on and calls downloadNext again. Otherwise the chapters are split into
 * segments that background BookCheckTask instances check, and their completions are counted in
 * results. The downloading flag, the progress bar's visibility and the moreButton icon together
 * hold the row's state, which the click handlers read to choose between pause, resume and the
 * menu.
 */
package cn.zalnevik.reader.view.lite;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import cn.zalnevik.model2.Book;
import cn.zalnevik.reader.menu.ReaderMenuHelper;
import cn.zalnevik.task.BookCheckTask;
import cn.zalnevik.browser.pro.R;
import cn.zalnevik.chapter.CatalogParser;
import cn.zalnevik.chapter.ChapterDownloader;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.helper.PermissionHelper;
import cn.zalnevik.helper.ShareHelper;
import cn.zalnevik.model.BookInfo;
import cn.zalnevik.model.DownloadRecord;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.sync.ReaderLauncher;
import cn.zalnevik.database.BookDao;
import cn.zalnevik.database.CatalogDao;
import cn.zalnevik.database.TaskStore;
import cn.zalnevik.settings.ReadSettings;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.IntentUtil;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.ToastUtil;
import cn.zalnevik.view.OptionPopup;
import cn.zalnevik.view.dialog.ConfirmDialog;
import cn.zalnevik.web.BlockingWebViewClient;
import cn.zalnevik.web.TransHtmlBridge;
import cn.zalnevik.web.UserAgentWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载显示
 */
public class CacheDownloadView extends BookItemView implements View.OnClickListener, View.OnLongClickListener{

    /**
     * Set only by startDownload and cleared by pause or finish; downloadNext and the click
     * handlers read it, so clearing it is what stops the web view chain.
     */
    private boolean downloading = false;

    /**
     * Background tasks of the current non-JavaScript run; stays null until such a run starts,
     * which pauseDownload checks.
     */
    private List<BookCheckTask> tasks;
    /**
     * One entry per finished task; when its size reaches threadCount the run is complete.
     */
    private List<Boolean> results;
    private int threadCount;

    /*用于缓存书籍*/
    private UserAgentWebView webView;
    /**
     * Position in the book's chapter list of the chapter the web view is loading; the bridge
     * callback reads it when the HTML arrives.
     */
    private int chapterIndex;
    private BookInfo book;
    /**
     * Folder holding cached chapter files, set in bindContent; isChapterCached looks up files by
     * key hash inside it.
     */
    private String cacheDir;

    public CacheDownloadView(Context context, DownloadRecord item, ItemActionListener listener) {
        super(context, item, listener);
    }

    /*为一段章节启动检查任务*/
    private BookCheckTask startDownloadTask(List<Book> books){
        // Progress and completion come back per task through the listener; the chapters to check
        // are passed as the execute argument.
        BookCheckTask t = new BookCheckTask();
        t.setSourceId(item.getPriority());
        t.setBooks(book.getChapters());
        t.setListener(new BookCheckTask.Listener() {
            @Override
            public void onBookChecked(Book book) {
                updateProgress(book);
            }

            @Override
            public void onCheckDone(boolean success) {
                results.add(success);
                // Only the last task to finish gets here. Any false result shows the partial-cache
                // toast and returns early; e.g. results [true, false] give the partial message,
                // [true, true] the success one.
                if (results.size() == threadCount) {  //全部完毕
                    finishDownload();
                    //结果提示
                    for (Boolean res : results) {
                        if (!res) {
                            ToastUtil.showLongToast(R.string.partially_cache);
                            return;
                        }
                    }
                    ToastUtil.showShortToast(R.string.cache_success);
                }
            }
        });
        // The shared thread pool lets several segments run at the same time instead of one after
        // another.
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, books);
        return t;
    }

    private void showMoreMenu(View v){
        OptionPopup popup = new OptionPopup(getContext());
        // The menu resource depends on membership and on whether that package is installed; both
        // arrays are handled by the same switch below.
        int res = (!ThemeSettings.isMembershipActive() &&
                IntentUtil.isPackageInstalled("com.android.vending")) ?
                R.array.cache_task_menu_google : R.array.cache_task_menu;
        popup.setItemsFromResource(res);
        // Only index 1, the finished toggle, can show a check mark; the rest stay false.
        boolean[] checked = new boolean[7];
        checked[1] =  book.isFinished();
        popup.setChecked(checked);
        popup.setOnItemSelectListener(new OptionPopup.OnItemSelectListener() {
            @Override
            public void onItemSelected(int index) {
                switch (index) {
                    case 0: //重新下载
                        restartDownload();
                        break;
                    case 1:
                        // Flips the finished flag and saves it at once; loadCoverAndInfo reads
                        // this flag to decide whether to refresh the catalog.
                        book.setFinished(!book.isFinished());
                        BookDao.getInstance().save(book);
                        break;
                    case 2: //分享
                        new ShareHelper(context).shareFile(item.getFileName());
                        break;
                    case 3: //重命名
                        showRenameDialog();
                        break;
                    case 4:
                        confirmDelete();
                        break;
                    case 5:
                        exportBook();
                        break;
                }
            }
        });
        popup.showNearView(v);
    }

    private void loadChapter(Book chapter){
        webView.loadUrl(chapter.getLocalPath());
    }

    private boolean isChapterCached(Book chapter){
        // Cache files are named by the key's hashCode. A file that exists but is empty counts as
        // not cached, so it is fetched again.
        String fileName = cacheDir + "/" + chapter.getKey().hashCode();
        File file = new File(fileName);
        return file.exists() && file.length() > 0L;
    }

    /**
     * Posts to the UI thread because the bridge calls back off the main thread, while the web view
     * and progress views must be used on the main thread.
     */
    private void handleChapterResult(final Book chapter){
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null local path moves on: progress grows by one and the next chapter starts.
                // Any other path loads the same chapter again, so it is retried until the path
                // becomes null.
                if (chapter.getLocalPath() == null){
                    updateProgress(chapter);
                    chapterIndex ++;
                    downloadNext();
                } else {
                    loadChapter(chapter);
                }
            }
        });
    }

    private void updateProgress(Book book){
        // Adds one step per call rather than setting an absolute value, so each chapter must be
        // reported once; e.g. progress 4 with 10 chapters becomes 5 and the text shows 5 of 10.
        // The total comes from the field this.book, not the parameter.
        int idx = progressBar.getProgress();
        idx ++;
        progressBar.setProgress(idx);
        infoView.setText(ResourceUtil.getFormattedString(R.string.book_progress, idx,
                this.book.getChapters().size()));
        int resId = book.isDownloaded() ? R.string.check_last_chapter :
                R.string.download_last_chapter;
        lastChapterView.setText(ResourceUtil.getFormattedString(resId, book.getTitle()));

    }

    private void downloadNext(){
        // Checked first so that a pause stops the chain at the next chapter.
        if (!downloading) return;
        if (chapterIndex < book.getChapters().size()){
            Book tmp = book.getChapters().get(chapterIndex);
            // Cached chapters are skipped by recursing straight on, so a run of cached chapters
            // advances within one call without loading any page.
            if (isChapterCached(tmp)) { //本地已下载
                tmp.setDownloaded(true);
                updateProgress(tmp);
                chapterIndex ++;
                downloadNext();
            } else { //没下载，下载与检测
                //重新设置下url和路径
                tmp.setLocalPath(tmp.getKey());
                // The URL is blanked and the downloaded flag reset so the chapter is handled as
                // new.
                tmp.setUrl("");
                tmp.setDownloaded(false);
                // The key set as local path above is the address the web view loads; the chain
                // resumes in handleChapterResult once the bridge reports the page.
                loadChapter(tmp);
            }
        } else { //下载结束
            // Reached when chapterIndex passes the last chapter, which includes an empty list on
            // the first call.
            finishDownload();
        }
    }

    /*导出*/
    private void exportBook(){
        // Chapters are loaded before the permission check, so they are in place even if the export
        // stops there.
        loadChapters();

        // Without the phone-state permission the export ends here with no message.
        if (!new PermissionHelper((Activity) context).ensurePhoneStatePermission()) {
            return;
        }
        ReaderMenuHelper h = new ReaderMenuHelper((Activity) context);
        // Premium users get the download dialog; others get the add-book dialog for the same book.
        if (ThemeSettings.isPremium()) {
            h.showDownloadDialog(book);
        } else {
            h.showAddBookDialog(book);
        }
    }

    private void loadChapters(){
        /*章节*/
        if (book.getChapters() != null) return;
        // Read from the database only when the book has no chapter list yet, so a list already set
        // on the book is reused as is.
        List<Book> chapters = CatalogDao.getInstance().getByBook(item.getPriority());
        book.setChapters(chapters);
    }

    private void setupWebView(){
        // An existing web view is reused and only pointed at the book's URL again; the client and
        // bridge from the first setup stay in place.
        if (webView != null) {
            webView.setWebView(book.getUrl());
            return;
        }
        webView = new UserAgentWebView(context);
        webView.setWebView(book.getUrl());
        BlockingWebViewClient client = new BlockingWebViewClient(context);
        client.setCurrentUrl(book.getUrl());
        webView.setWebViewClient(client);
        TransHtmlBridge bridge = new TransHtmlBridge();
        bridge.setTransListener(new TransHtmlBridge.TransHtmlListener() {
            @Override
            public void onHtmlTranslated(String url, String mime, String data) {
                // Reads chapterIndex when the HTML arrives, so it must still name the chapter
                // whose page was loaded.
                Book tmp = book.getChapters().get(chapterIndex);
                // The shared downloader gets this book's id and chapter list before the chapter is
                // stored.
                ChapterDownloader.getInstance().setBookId(book.getSourceId());
                ChapterDownloader.getInstance().setChapters(book.getChapters());
                ChapterDownloader.getInstance().loadChapter(tmp, data);
                handleChapterResult(tmp);
            }
        });
        // Page scripts reach the bridge under the name meta.
        webView.addJavascriptInterface(bridge, "meta");
    }

    /*下载完毕*/
    private void finishDownload(){
        // Marking the record paused and hiding the bar makes the next moreButton click open the
        // menu instead of resuming.
        downloading = false;
        item.setPaused(true);
        TaskStore.getInstance().save(item);
        progressBar.setVisibility(INVISIBLE);
        timeView.setText(R.string.create_success);
        moreButton.setImageResource(R.drawable.k_more);
    }

    /*重新下载*/
    private void restartDownload(){
        startDownload();
    }

    /*开始下载*/
    public void startDownload(){
        // Progress always restarts at zero; chapters cached earlier are counted again as
        // downloadNext or the tasks pass over them.
        progressBar.setProgress(0);

        loadChapters();
        downloading = true;
        progressBar.setVisibility(VISIBLE);
        progressBar.setMax(book.getChapters().size());
        timeView.setText(R.string.download_continue);
        moreButton.setImageResource(R.drawable.k_pause);

        if (ReadSettings.getInstance().isJsEnable()){
            setupWebView();
            // The web view chain always begins at the first chapter.
            chapterIndex = 0;
            downloadNext();
        } else {
            tasks = new ArrayList<>();
            results = new ArrayList<>();
            // With one thread, i % 1 is always 0, so one segment holds every chapter; with 3,
            // chapters 0 to 6 would split as 0,3,6 then 1,4 then 2,5.
            threadCount = 1;
            for (int n = 0; n < threadCount; n++) {    //多线程
                List<Book> segment = new ArrayList<>();
                for (int i = 0; i < book.getChapters().size(); i++) {
                    if (i % threadCount == n) { //按线程数分段
                        segment.add(book.getChapters().get(i));
                    }
                }
                tasks.add(startDownloadTask(segment));
            }
        }
    }

    public void pauseDownload(){
        downloading = false;
        timeView.setText(R.string.download_paused);
        moreButton.setImageResource(R.drawable.k_start);

        // In JavaScript mode clearing the flag is enough, since downloadNext returns on its next
        // call.
        if (ReadSettings.getInstance().isJsEnable()){
            return;
        }

        // tasks is null when no background run has started.
        if (tasks == null) return;
        for (BookCheckTask t : tasks) {
            t.cancel(true);
        }
    }

    @Override
    public void deleteFile() {
        // Removes the book's whole folder, named by the item's priority value, which this class
        // also uses as the book id.
        String path = StoragePaths.bookDir + "/" + item.getPriority();
        File file = new File(path);
        FileUtils.deleteRecursively(file);
    }

    @Override
    public void clearProgress() {
        // Drops the task record, looked up by the item's file name.
        TaskStore.getInstance().deleteByUrl(item.getFileName());
    }

    /*修改书籍名字*/
    public void renameBook(String name){
        // A rename updates three places: the row title, the task record's file path, and the
        // stored book's name field.
        titleView.setText(name);
        item.setFilePath(name);
        TaskStore.getInstance().save(item);
        // Reloads the stored book, renames it and saves it; the row's own copy is renamed
        // separately below, so a later save from showMoreMenu keeps the new name.
        BookInfo book = BookDao.getInstance().getById(item.getPriority());
        book.setName(name);
        BookDao.getInstance().save(book);
        this.book.setName(name);
    }

    public void showRenameDialog(){
        final ConfirmDialog dialog = new ConfirmDialog(getContext());
        dialog.setTitle(R.string.modify_name);
        // The dialog starts with the current name, which renameBook stores in the file path; the
        // confirmed text is passed on as entered.
        dialog.setInputText(item.getFilePath());
        dialog.setButtonListener(new ConfirmDialog.ButtonListener() {
            @Override
            public void onPositive() {
                renameBook(dialog.getInputText());
            }
            @Override
            public void onNegative() {}
            @Override
            public void onNeutral() {}
        });
        dialog.show();
    }

    /**
     * 网页异步加载书籍信息。
     * 检查有没有更新章节列表
     */
    private class ChapterRefreshTask extends AsyncTask<Void, Void, Boolean>{

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the main thread and compares the stored catalog with a freshly parsed one.
            List<Book> catalog = CatalogDao.getInstance().getByBook(book.getSourceId());
            //解析目录
            CatalogParser parser = new CatalogParser(book.getUrl(),
                    book.getName(), null);
            List<Book> chapters = parser.parseCatalog();
            // Only a longer parsed list replaces the stored one; e.g. 120 stored and 125 parsed
            // rewrites all 125 and returns true, while 120 parsed or fewer leaves the store
            // untouched.
            if (chapters.size() > catalog.size()){
                CatalogDao.getInstance().deleteByBook(book.getSourceId());
                CatalogDao.getInstance().replaceAll(book.getSourceId(), chapters);
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Nothing changes on screen unless new chapters were stored.
            if (!result) return;
            String lastTitle = CatalogDao.getInstance().getLastTitle(book.getSourceId());
            if (null != lastTitle) {
                infoView.setText(ResourceUtil
                        .getFormattedString(R.string.book_last_chapter, new Object[]{ lastTitle }));
            }
            timeView.setText(R.string.update_toast);
        }
    }

    @Override
    public void bindContent() {
        // The cache folder joins the item URL with the file name's hash; it must be set before any
        // download, because isChapterCached builds its paths from it.
        cacheDir = item.getUrl() + "/" + item.getFileName().hashCode();
        titleView.setText(item.getFilePath());
        moreButton.setImageResource(R.drawable.k_more);
        loadCoverAndInfo();
    }

    @Override
    public void setupListeners() {
        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three states: an active download pauses; a bar still visible after a pause
                // resumes through startDownload; otherwise the menu opens.
                if (downloading){
                    pauseDownload();
                } else if (progressBar.getVisibility() == VISIBLE){
                    startDownload();
                } else {
                    showMoreMenu(v);
                }
            }
        });

        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    /*获取书籍信息*/
    public void loadCoverAndInfo(){
        int bookId = item.getPriority();
        // The item's priority serves as the book id for every lookup in this method.
        book = BookDao.getInstance().getById(bookId);

        if (book == null) {
            // Still inside the constructor: the row has no parent until it is added, so the
            // removal waits for the attach.
            post(new Runnable() {
                @Override
                public void run() {
                    updateState(true);
                }
            });
            return;
        }

        String cover = book.getCoverUrl();
        if (!TextUtils.isEmpty(cover)) {
            // Covers are stored under a path built from the cover URL's hash; a missing or
            // unreadable file leaves the current cover.
            Bitmap b = BitmapFactory.decodeFile(
                    String.format(StoragePaths.iconPathPattern, cover.hashCode()));
            if (null != b) {
                coverView.setImageBitmap(b);
            }
        }

        String lastTitle = CatalogDao.getInstance().getLastTitle(bookId);
        if (null != lastTitle) {
            infoView.setText(ResourceUtil
                    .getFormattedString(R.string.book_last_chapter, new Object[]{ lastTitle }));
        }

        // The book's saved chapter index picks the last-read title; no title leaves the view
        // unchanged.
        String title = CatalogDao.getInstance().getTitle(bookId, book.getChapterIndex());
        if (title != null) {
            lastChapterView.setText(ResourceUtil.getFormattedString(R.string.book_last_read, title));
        }

        // Only books marked finished check the web for new chapters.
        if (book.isFinished()) {
            new ChapterRefreshTask().execute();
        }
    }

    @Override
    public void onClick(View v) {
        // Only an active, unpaused download pauses on a row tap; any other state opens the book.
        if (!item.isPaused() && downloading) {
            pauseDownload();
        } else {
            ReaderLauncher.getInstance().openItem(context, item.getPriority());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        showMoreMenu(v);
        // Returning true consumes the long press, so no click follows it.
        return true;
    }
}
