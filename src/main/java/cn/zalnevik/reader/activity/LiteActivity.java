/*
 * Shows a main shelf screen with a side drawer, a search bar that opens a suggestion overlay, and
 * a vertical list of download and book item views filled from TaskStore. initialize sets the
 * content view, binds views, attaches listeners, loads the list, handles the launch intent,
 * requests storage permission and checks for updates, in that order. Drawer menu clicks only store
 * a pendingAction and close the drawer, and the drawer-closed listener then runs that action. A
 * new download passes through an add dialog and then ResolveUrlTask, which either opens the
 * address as a link or adds a stored, started item. displayedIds is shared by list loading,
 * theming and item callbacks so each record id gets at most one view.
 */
package cn.zalnevik.reader.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import cn.zalnevik.OpenActivity;
import cn.zalnevik.R;
import cn.zalnevik.SplashActivity;
import cn.zalnevik.browser.activity.StorageSettingActivity;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.database.TaskStore;
import cn.zalnevik.settings.AppSettings2;
import cn.zalnevik.settings.BrowserSettings;
import cn.zalnevik.helper.DownloadHelper;
import cn.zalnevik.helper.PermissionHelper;
import cn.zalnevik.helper.ShareHelper;
import cn.zalnevik.helper.UpdateChecker;
import cn.zalnevik.model.DownloadRecord;
import cn.zalnevik.model.settings.ReaderLayout;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.reader.view.lite.BookItemView;
import cn.zalnevik.reader.view.lite.CacheDownloadView;
import cn.zalnevik.reader.view.lite.LeftView;
import cn.zalnevik.reader.view.lite.ReadingBookItemView;
import cn.zalnevik.reader.view.lite.SearchSuggestView;
import cn.zalnevik.reader.view.lite.TopView;
import cn.zalnevik.toolbar.ActionState;
import cn.zalnevik.util.AppFlavor;
import cn.zalnevik.util.FileTypes;
import cn.zalnevik.util.IntentUtil;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.ScreenUtil;
import cn.zalnevik.util.StatusBarUtil;
import cn.zalnevik.util.ToastUtil;
import cn.zalnevik.util.UrlUtil;
import cn.zalnevik.view.dialog.UaSettingDialog;
import cn.zalnevik.webapp.activity.WebAppActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class LiteActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;
    private TopView topView;
    private FrameLayout overlayLayout;
    private SearchSuggestView bottomView;
    private LeftView leftView;
    private LinearLayout bookListLayout;
    protected ActionBarDrawerToggle drawerToggle;
    /**
     * Record ids (getPriority values) that already have an entry in bookListLayout; addItemView
     * checks it to skip duplicates, applyTheme walks it to find views by tag, and onRemove drops
     * an id so the record can be shown again later.
     */
    private HashSet<Integer> displayedIds = new HashSet<>();
    private TextView emptyView;
    private ImageView addButton;
    /**
     * Created and registered lazily on the first enqueued download, and reused for every later
     * one.
     */
    private BroadcastReceiver downloadReceiver;
    /**
     * Maps download ids from DownloadHelper to the address that was enqueued, so the completion
     * broadcast can be traced back to its address; stays null until something is enqueued.
     */
    private HashMap<Long, String> downloadUrls;

    protected PermissionHelper permissionHelper = new PermissionHelper(this);
    protected Animation overlayAnimation;
    protected String pendingUrl;
    /**
     * Action to run once the drawer has closed: 1 open pendingUrl, 2 settings, 3 add TXT page, 4
     * apply theme, 5 storage settings, 6 web apps, 0 nothing.
     */
    protected int pendingAction = 0;
    protected boolean nightMode;
    /**
     * Read in onDestroy; restartApp clears it so the process survives while the splash screen
     * starts.
     */
    protected boolean exitFlag = false; // 退出时是否结束进程
    /**
     * Time in milliseconds of the last back press that only showed the exit toast; handleBackPress
     * compares against it.
     */
    protected long lastBackPressTime = 0L;

    // TopView的事件回调
    TopView.TopViewListener topViewListener = new TopView.TopViewListener() {

        @Override
        public void onShowOverlay() {
            // The suggestion view lives inside the overlay area, so both are made visible before
            // the fade-in animation starts.
            bottomView.setVisibility(View.VISIBLE);
            overlayLayout.setVisibility(View.VISIBLE);
            overlayLayout.startAnimation(overlayAnimation);
        }

        @Override
        public void onSearchTextChanged(String keyword) {
            bottomView.search(keyword);
        }

        @Override
        public void onSearchClick() {
            // Switches the top bar into search mode first, then reuses onShowOverlay to show
            // suggestions.
            topView.showSearch();
            onShowOverlay();
        }

        @Override
        public void onOpenUrl(String content) {
            openLink(content);
        }

        @Override
        public void onHideOverlay() {
            hideOverlay();
        }

        @Override
        public void onMenuClick() {
            drawerLayout.openDrawer(leftView);
        }
    };

    // BookItemView的事件回调
    BookItemView.ItemActionListener itemListener = new BookItemView.ItemActionListener() {
        @Override
        public void onRemove(int id) {
            displayedIds.remove(id);
        }

        @Override
        public void onRename(String path) {
            // The rename callback here hands the path to ShareHelper.shareFile rather than
            // renaming anything.
            new ShareHelper(LiteActivity.this).shareFile(path);
        }

        @Override
        public void onPathAction(String path) {
            IntentUtil.openUrl(LiteActivity.this, permissionHelper, path);
        }

        @Override
        public void onRefresh() {
            // Safe to call repeatedly, because loadBookList adds only records whose id is not yet
            // in displayedIds.
            loadBookList();
        }
    };

    // LeftView的事件回调, 关闭侧栏后再执行对应操作
    LeftView.LeftViewListener leftViewListener = new LeftView.LeftViewListener() {
        @Override
        public void onThemeClick() {
            // Each drawer callback only stores the action and closes the drawer; the work runs in
            // the drawer-closed listener registered in setupListeners, after the closing animation
            // has finished.
            pendingAction = 4;
            drawerLayout.closeDrawer(leftView);
        }

        @Override
        public void onUrlClick(String url) {
            // Stored separately because action 1 needs the address when the drawer finishes
            // closing.
            pendingUrl = url;
            pendingAction = 1;
            drawerLayout.closeDrawer(leftView);
        }

        @Override
        public void onWebAppClick() {
            pendingAction = 6;
            drawerLayout.closeDrawer(leftView);
        }

        @Override
        public void onStorageClick() {
            pendingAction = 5;
            drawerLayout.closeDrawer(leftView);
        }

        @Override
        public void onSettingsClick() {
            pendingAction = 2;
            drawerLayout.closeDrawer(leftView);
        }

        @Override
        public void onAddTxtClick() {
            pendingAction = 3;
            drawerLayout.closeDrawer(leftView);
        }
    };

    // SearchSuggestView的事件回调
    SearchSuggestView.SuggestListener bottomViewListener = new SearchSuggestView.SuggestListener() {
        @Override
        public void onSuggestionClick(String url) {
            // Hides the overlay before leaving, so it is not still shown when the user comes back.
            hideOverlay();
            openLink(url);
        }

    };

    // 记录下载任务, 并监听下载完成的广播
    private DownloadHelper.DownloadListener2 downloadListener = new DownloadHelper.DownloadListener2() {
        @Override
        public void onEnqueued(long id, String url) {
            // Lazy creation: both the map and the receiver exist only once some download is
            // enqueued through this listener.
            if (downloadUrls == null) {
                downloadUrls = new HashMap<>();
            }
            downloadUrls.put(id, url);
            // Only one receiver is registered no matter how many downloads are enqueued; later ids
            // only go into the map.
            if (downloadReceiver != null) {
                return;
            }
            downloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Falls back to -1 when the extra is missing; handleDownloadComplete then
                    // finds no address for that id and does nothing.
                    long downloadId = intent.getLongExtra("extra_download_id", -1L);
                    handleDownloadComplete(downloadId);
                }
            };
            IntentFilter filter = new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE");
            // Listens for the system download-complete broadcast, which arrives for any finished
            // download, so handleDownloadComplete filters by the ids recorded above.
            registerReceiver(downloadReceiver, filter);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for request code 10005 go to permissionHelper; every other result takes the
        // default path.
        if (requestCode == 10005) {
            permissionHelper.onSettingsReturn(requestCode);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start builds the screen; a non-null saved state means the activity is being
        // recreated, and instead of restoring it the app is relaunched through the splash screen.
        if (savedInstanceState == null) {
            initialize();
        } else {
            // 重启应用
            restartApp();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The process is killed only in non-browser flavors and only when the finish came from
        // finishWithExit(true), such as the double back press.
        if (!AppFlavor.isBrowser() && exitFlag) {
            System.exit(0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first closes an open search overlay; only when it is hidden does the
            // double-press exit logic run. The key is always consumed.
            if (overlayLayout.getVisibility() == View.VISIBLE) {
                hideOverlay();
            } else {
                handleBackPress();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onPermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // nightMode holds the value used at the last applyTheme, so the theme is reapplied only
        // when the setting changed while another screen was in front.
        if (nightMode != ThemeSettings.isNightMode()) {
            // 主题设置有变
            applyTheme();
        }
        // ActionState.takeFive signals that the shelf needs reloading; loadBookList then adds only
        // records not yet displayed.
        if (ActionState.getInstance().takeFive()) {
            // 需要刷新书架
            loadBookList();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Records the position of every ACTION_DOWN through ReaderLayout.setPageWidth and
        // setPageHeight before normal dispatch; the event itself is not changed or consumed.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ReaderLayout.setPageWidth(event.getX());
            ReaderLayout.setPageHeight(event.getY());
        }
        return super.dispatchTouchEvent(event);
    }

    protected void finishWithExit(boolean exit) {
        // Must be set before finish, because onDestroy reads it once the activity is torn down.
        exitFlag = exit;
        finish();
    }

    /**
     * 绑定视图
     */
    public void bindViews() {
        // Needs setContentView to have run first, otherwise these lookups return null and the
        // casts and later listener setup fail.
        drawerLayout = (DrawerLayout) findViewById(2131296996);
        leftView = (LeftView) findViewById(2131296999);
        topView = (TopView) findViewById(2131296677);
        overlayLayout = (FrameLayout) findViewById(2131297008);
        bottomView = (SearchSuggestView) findViewById(2131297009);
        bookListLayout = (LinearLayout) findViewById(2131296676);
        addButton = (ImageView) findViewById(2131296674);
        emptyView = (TextView) findViewById(2131296675);
        overlayAnimation = AnimationUtils.loadAnimation(this, 2130771998);
        AnimationUtils.loadAnimation(this, 2130771999);
    }

    /**
     * 设置各视图的监听
     */
    public void setupListeners() {
        // The add button is shown only in the downloader flavor; it is still configured below in
        // every flavor.
        if (AppFlavor.isDownloader()) {
            addButton.setVisibility(View.VISIBLE);
        }
        overlayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideOverlay();
            }
        });
        topView.setListener(topViewListener);
        leftView.setListener(leftViewListener);
        bottomView.setListener(bottomViewListener);
        addButton.setColorFilter(ResourceUtil.getColor(R.color.colorWhite));
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddDialog(null, null);
            }
        });
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAddTxtPage();
            }
        });
        // Both overrides refresh the options menu whenever the drawer fully opens or closes;
        // syncState below aligns the indicator with the drawer's current state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                invalidateOptionsMenu();
            }
        };
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // 侧栏关闭后执行待处理的操作
                switch (pendingAction) {
                    case 1:
                        openLink(pendingUrl);
                        break;
                    case 2:
                        openSettings();
                        break;
                    case 3:
                        openAddTxtPage();
                        break;
                    case 4:
                        applyTheme();
                        break;
                    case 5:
                        openStorageSettings();
                        break;
                    case 6:
                        openWebApp();
                        break;
                    default:
                        break;
                }
                pendingAction = 0;
            }
        });
        // 侧栏宽度为屏幕宽度的一半
        ViewGroup.LayoutParams layoutParams = leftView.getLayoutParams();
        // Example: a 1080 px wide screen gives a 540 px drawer.
        layoutParams.width = getResources().getDisplayMetrics().widthPixels / 2;
        leftView.setLayoutParams(layoutParams);
        // mutate keeps the alpha change off other users of the same drawable; 127 of 255 is about
        // half opacity.
        overlayLayout.getBackground().mutate().setAlpha(127);
        // Runs last because it touches the views and listeners set up above.
        applyTheme();
    }

    /**
     * 加载书籍列表
     */
    public void loadBookList() {
        // The list is never cleared here; addItemView skips records already shown, so only new
        // ones are added. Items are inserted at index 0, so the last record in the list ends up at
        // the top.
        List<DownloadRecord> list = TaskStore.getInstance().listAll();
        // Based on the store's full list, not on how many views are shown.
        emptyView.setVisibility(list.size() == 0 ? View.VISIBLE : View.GONE);
        for (DownloadRecord record : list) {
            addItemView(record, false, false);
        }
    }

    /**
     * 处理返回键, 两次按下才退出
     */
    public void handleBackPress() {
        // Non-browser flavors need two presses within 2000 ms: a press at 10000 ms shows the toast
        // and stores the time, and a press at 11500 ms (1500 ms later) finishes with exit. The
        // browser flavor finishes on the first press.
        if (!AppFlavor.isBrowser() && System.currentTimeMillis() - lastBackPressTime > 2000L) {
            ToastUtil.showShortToast(getString(2131820646));
            lastBackPressTime = System.currentTimeMillis();
        } else {
            finishWithExit(true);
        }
    }

    /**
     * 应用设置的主题
     */
    private void applyTheme() {
        // 读取暗黑模式
        nightMode = ThemeSettings.isNightMode();
        // 书籍列表的分割线
        bookListLayout.setDividerDrawable(nightMode ? null : getResources().getDrawable(R.drawable.divider_main_book));
        // 全局透明度
        ScreenUtil.setWindowAlpha(this, nightMode ? 0.8f : 1);
        // 设置状态栏为沉浸式
        StatusBarUtil.setFullScreen(this, !BrowserSettings.getInstance().isFullscreen());
        // A mode of -1 means the status bar mode has not been initialized yet, so initialization
        // happens only on the first call.
        if (StatusBarUtil.getStatusBarMode() == -1) {
            // 初始化状态栏颜色模式
            StatusBarUtil.initStatusBarMode(this);
        }
        // 按主题颜色设置状态栏
        StatusBarUtil.setStatusBarColor(this, ThemeSettings.getThemeColor());
        // 按暗黑模式设置状态栏样式
        StatusBarUtil.setStatusBarTextDark(this, ThemeSettings.isNightMode());
        // 设置界面背景色
        applyBackgroundColor(ResourceUtil.getColor(ThemeSettings.isNightMode() ? R.color.colorGrey700 : R.color.colorWhite));
        // 重新加载视图
        leftView.applyTheme();
        topView.applyTheme();
        // Reloads the suggestion list so it picks up the new colors.
        bottomView.loadInitial();
        // 刷新书籍条目的主题
        for (int tag : displayedIds) {
            View view = bookListLayout.findViewWithTag(tag);
            if (view != null) {
                ((BookItemView) view).applyTheme();
            }
        }
    }

    /**
     * 处理文件下载完成
     * @param id 下载的ID
     */
    private void handleDownloadComplete(long id) {
        // Ignores broadcasts for downloads this activity did not enqueue, including the -1
        // fallback id.
        if (downloadUrls == null) return;
        String url = downloadUrls.get(id);
        if (url == null) return;
        ToastUtil.showCustomToast2(this, R.string.common_download_complete);
        // 如果下载的是apk文件,则自动安装, 否则不作处理
        if (FileTypes.isApk(url)) {
            IntentUtil.openUrl(this, permissionHelper, url);
        }
    }

    /**
     * 添加书籍条目
     * @param record    下载记录
     * @param startNow  立即开始下载
     * @param addToDb   添加到数据库
     */
    private void addItemView(DownloadRecord record, boolean startNow, boolean addToDb) {
        // The record's priority is the id; startDownload sets it to the hash of the original
        // address.
        int id = record.getPriority();
        if (displayedIds.contains(id)) return;
        // The id is marked as shown before the type check, so a record whose code is not 3 or 4 is
        // marked and optionally saved without getting a view.
        displayedIds.add(record.getPriority());
        if (addToDb) {
            TaskStore.getInstance().save(record);
        }
        // The retry count field holds the content type code set by ResolveUrlTask: 3 for html gets
        // a CacheDownloadView, 4 gets a ReadingBookItemView.
        switch (record.getRetryCount()) {
            case 3:
                // html类型
                CacheDownloadView cacheView = new CacheDownloadView(this, record, itemListener);
                if (startNow) {
                    cacheView.startDownload();
                }
                // Index 0 puts the newest item at the top of the list.
                bookListLayout.addView(cacheView, 0);
                break;
            case 4:
                ReadingBookItemView itemView = new ReadingBookItemView(this, record, itemListener);
                bookListLayout.addView(itemView, 0);
                break;

        }
    }

    /**
     * 打开网址
     *
     * @param url 网址
     */
    private void openLink(String url) {
        // 没有权限则不执行
        if (!permissionHelper.ensureStoragePermission()) return;
        // Every link, including search text and drawer URLs, is handed to OpenActivity as intent
        // data.
        Intent intent = new Intent(this, OpenActivity.class);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * 处理intent
     * @param intent intent
     */
    private void handleIntent(Intent intent) {
        if (intent == null) return;
        // 检查是否以id方式传递信息
        int id = intent.getIntExtra("id", 0);
        if (id != 0) {
            // id方式要求的权限: 存储
            if (!permissionHelper.ensureStoragePermission()) return;
            DownloadRecord record = TaskStore.getInstance().findById(id);
            // startNow is true and addToDb false: the record already exists in the store and only
            // needs a view and a running download.
            if (record != null) addItemView(record, true, false);
        }
        // 检查是否以url方式传递信息
        String content = intent.getDataString();
        // Only data strings with an http prefix reach the add dialog; other data is ignored.
        if (!TextUtils.isEmpty(content) && UrlUtil.isHttpPrefix(content)) {
            // 优先取title, 没有则取name
            String name = intent.getStringExtra("title");
            if (null == name) {
                name = intent.getStringExtra("name");
            }
            showAddDialog(content, name);
        }
    }

    /**
     * 打开软件设置界面
     */
    private void openSettings() {
        IntentUtil.openActivity(this, SettingActivity.class);
    }

    /**
     * 弹出添加下载的对话框
     */
    private void showAddDialog(String data, String name) {
        // 要求的权限: 存储
        if (!permissionHelper.ensureStoragePermission()) {
            return;
        }
        // The dialog is prefilled with the address and name; either may be null when opened from
        // the add button.
        UaSettingDialog dialog = new UaSettingDialog(this);
        dialog.showUaText(data);
        dialog.setName(name);
        dialog.showCancelButton();
        dialog.setOnConfirmListener(new UaSettingDialog.OnConfirmListener() {
            @Override
            public void onConfirm(int select, String value) {
                // Reads the dialog's current texts rather than the prefilled arguments, so the
                // user's edits apply; select and value are not used.
                startDownload(dialog.getUaText(), dialog.getNameText());
            }
        });
        dialog.show();
    }

    /**
     * 开始下载
     * @param url   下载地址
     * @param name  文件名
     */
    private void startDownload(String url, String name) {
        // The http check also accepts https; anything else, including empty input, is dropped
        // silently.
        if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
            DownloadRecord record = new DownloadRecord();
            // The hash of the address entered, taken before any redirect, becomes the record id,
            // so the same address maps to the same id even if the resolved address changes.
            record.setPriority(url.hashCode());
            // Until ResolveUrlTask rewrites them, the file name field carries the address, the
            // file path field carries the name, and the url field carries
            // StoragePaths.downloadDir.
            record.setFileName(url);
            record.setFilePath(name);
            record.setPaused(false);
            record.setUrl(StoragePaths.downloadDir);
            // 解析url, 再根据解析后的url加入列表
            new ResolveUrlTask().execute(record);
        }
    }

    private void applyBackgroundColor(int color) {
        drawerLayout.setBackgroundColor(color);
        leftView.setBackgroundColor(color);
        bottomView.setBackgroundColor(color);
        // The navigation bar color can only be set on Lollipop and later, and it is changed only
        // when StatusBarUtil reports a light navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && StatusBarUtil.isLightNavigationBar()) {
            getWindow().setNavigationBarColor(color);
        }
    }

    /**
     * 隐藏Overlay
     */
    private void hideOverlay() {
        // Guarded so repeated calls (back key, overlay tap, suggestion click) do nothing once the
        // overlay is hidden.
        if (overlayLayout.getVisibility() == View.VISIBLE) {
            topView.hideSearch();
            overlayLayout.setVisibility(View.GONE);
            bottomView.setVisibility(View.GONE);
        }
    }

    /**
     * 检查版本更新
     */
    private void startSyncCheck() {
        // Update checking is skipped only for the reader app in its Play edition.
        if (AppFlavor.isReaderApp() && AppSettings2.getInstance().isPlayEdition()) {
            return;
        }
        UpdateChecker checker = new UpdateChecker(this);
        checker.setPermissionHelper(permissionHelper);
        // Passes the activity's download listener so an update download is recorded and, if it is
        // an apk, opened once complete.
        checker.setDownloadListener(downloadListener);
        checker.checkUpdate(true);
    }

    /**
     * 初始化
     */
    private void initialize() {
        // Order matters: views must exist before binding, listeners and theming need bound views,
        // and the list is loaded before handling the intent so an item passed by id is not added
        // twice.
        setContentView(R.layout.activity_main);
        bindViews();
        setupListeners();
        loadBookList();
        handleIntent(getIntent());
        // 申请存储权限
        permissionHelper.ensureStoragePermission();
        // 检查更新
        startSyncCheck();
    }

    /**
     * 打开添加TXT界面
     */
    private void openAddTxtPage() {
        if (!permissionHelper.ensureStoragePermission()) {
            return;
        }
        // 跳转添加TXT界面
        IntentUtil.openActivity(this, AddTxtActivity.class);
    }

    /**
     * 打开存储设置界面
     */
    private void openStorageSettings() {
        Intent intent = new Intent(this, StorageSettingActivity.class);
        // Passes the fixed extra "key" with value "keyword" to the storage settings screen.
        intent.putExtra("key", "keyword");
        startActivity(intent);
    }

    /**
     * 打开WebApps页面
     */
    private void openWebApp() {
        startActivity(new Intent(this, WebAppActivity.class));
    }

    /**
     * 重启APP
     */
    private void restartApp() {
        startActivity(new Intent(this, SplashActivity.class));
        // false keeps onDestroy from killing the process, which would also stop the splash screen
        // just started.
        finishWithExit(false);
    }

    /**
     * Runs a network request off the main thread to find the final address and content type of a
     * new download, then adds or opens it on the main thread.
     */
    private class ResolveUrlTask extends AsyncTask<DownloadRecord, Void, DownloadRecord> {

        @Override
        protected DownloadRecord doInBackground(DownloadRecord... params) {
            // On any exception null is returned, and nothing is added.
            DownloadRecord record = params[0];
            String url = record.getFileName();
            String name = record.getFilePath();
            try {
                URL urlObj = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
                // 禁用压缩
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.connect();
                // 获取下载类型(1: 文件, 2: mpegurl, 3: html)
                int type = 1;
                String contentType = connection.getContentType();
                if (contentType != null) {
                    contentType = contentType.toLowerCase();
                    if (contentType.contains("mpegurl")) {
                        type = 2;
                    } else if (contentType.contains("html")) {
                        type = 3;
                    }
                }
                record.setRetryCount(type);
                // 获取重定向后的url
                String realUrl = connection.getURL().toString();
                connection.disconnect();
                // 更新url参数为真实url
                record.setFileName(realUrl);
                // 更新name
                if (TextUtils.isEmpty(name)) {
                    // A name given in the dialog is kept; only an empty one is derived from the
                    // resolved address.
                    name = UrlUtil.getFileName(realUrl);
                }
                // 如果是hls视频添加扩展名
                if (type == 2) {
                    // Added even to a name the user typed, so "clip" becomes "clip.ts".
                    name += ".ts";
                }
                record.setFilePath(name);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, such as a malformed address or a connection error, yields null,
                // which onPostExecute turns into an error toast.
                return null;
            }
            return record;
        }

        @Override
        protected void onPostExecute(DownloadRecord record) {
            if (record == null) {
                ToastUtil.showShortToast(R.string.download_error);
                return;
            }
            // An html address whose id is not yet in the store is treated as a page to open; html
            // already stored and every other type are added to the list.
            boolean isContentUrl = record.getRetryCount() == 3 && !TaskStore.getInstance().exists(record.getPriority());
            // 未记录的网页地址直接打开, 其他加入列表
            if (isContentUrl) {
                openLink(record.getFileName());
            } else {
                // Stores the record and starts the download right away; addItemView still skips it
                // if the id is already displayed.
                addItemView(record, true, true);
            }
        }
    }
}
