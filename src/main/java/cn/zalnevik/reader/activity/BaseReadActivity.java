/*
 * Base reader screen that reading activities build on. It hosts the page view in a drawer layout
 * with overlay panels (top, bottom, font, setting, speech, night and the catalog drawer) and a
 * text-to-speech service binding. controlListener is the single hub: the panels call it, and it
 * calls back into the page and the panels. pageListener receives page-view events and forwards
 * them to empty hooks for subclasses. onCreate sets up the window, then the views, listeners and
 * book in that order, and only then the speech connection and intent. Opening a panel is deferred:
 * an open call records panelMode and closePanel shows that panel, and a catalog jump likewise
 * waits until the drawer has closed.
 */
package cn.zalnevik.reader.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.history.HistoryManager;
import cn.zalnevik.database.BookDao;
import cn.zalnevik.database.TaskStore;
import cn.zalnevik.settings.AppSettings;
import cn.zalnevik.settings.ReadSettings;
import cn.zalnevik.model.BookInfo;
import cn.zalnevik.model.settings.ReaderLayout;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.reader.R;
import cn.zalnevik.reader.view.read.BottomView;
import cn.zalnevik.reader.view.read.FontView;
import cn.zalnevik.reader.view.read.GroupView;
import cn.zalnevik.reader.view.read.LeftView;
import cn.zalnevik.reader.view.read.NightView;
import cn.zalnevik.reader.view.read.SettingView;
import cn.zalnevik.reader.view.read.SpeechView;
import cn.zalnevik.reader.view.read.TopView;
import cn.zalnevik.tts.SpeechService;
import cn.zalnevik.reader.control.ControlListener;
import cn.zalnevik.reader.menu.ReaderMenuHelper;
import cn.zalnevik.page.BasePageView;
import cn.zalnevik.page.PageCallback;
import cn.zalnevik.page.PageViewImpl;
import cn.zalnevik.util.AndroidVersion;
import cn.zalnevik.util.FullScreenHelper;
import cn.zalnevik.util.NavigationBarUtil;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.ScreenUtil;
import cn.zalnevik.util.StatusBarUtil;

import java.io.File;
import java.util.HashMap;

/**
 * 阅读页面的基础类
 */
public class BaseReadActivity extends AppCompatActivity {
    /**
     * closePanel has cases only for CATALOG, FONT, SETTING and SPEECH. The other values are simply
     * cleared there.
     */
    public enum PanelMode {
        CATALOG, FONT, SPEECH, SETTING, BRIGHTNESS, BACKGROUND, DIMENSION
    }

    protected Context context;
    protected BookInfo book;
    protected BasePageView pageView;
    protected HashMap<Integer, Integer> chapterMap = new HashMap<>();
    // 页面的偏移量
    protected HashMap<Integer, Integer> pageOffsets = new HashMap<>();
    protected int chapterBase = 0; // 章节基准偏移量
    /**
     * pendingChapter and jumpPending hold a catalog choice between openCatalogChapter and the
     * drawer-closed callback that applies it.
     */
    private int pendingChapter;
    private boolean jumpPending = false;

    protected DrawerLayout drawerLayout;
    protected ActionBarDrawerToggle drawerToggle;
    protected LeftView catalogView;
    protected FontView fontView;
    protected SpeechView speechView;
    protected SettingView settingView;
    protected BottomView bottomView;
    protected TopView topView;
    protected GroupView groupView;
    protected NightView nightView;
    protected RelativeLayout pageContainer;
    protected FrameLayout contentMask;
    protected ProgressBar progressBar;
    protected View navSpacer;
    protected ReaderMenuHelper helper;
    /**
     * Handed to every panel in initListeners. Its methods call each other and refreshPage
     * directly, so panel actions and page reloads share one path.
     */
    protected ControlListener controlListener = new ControlListener() {
        @Override
        public void nextPage() {
            // The chapter index stays within 0 to chapters.size() - 1. Next and previous do
            // nothing at either end.
            if (book.getChapterIndex() < book.getChapters().size() - 1) {
                book.setChapterIndex(book.getChapterIndex() + 1);
                // With a loaded page view and no forced refresh, this only moves the view to the
                // new chapter index.
                refreshPage(false);
            }
        }

        @Override
        public void prevPage() {
            if (book.getChapterIndex() > 0) {
                book.setChapterIndex(book.getChapterIndex() - 1);
                refreshPage(false);
            }
        }

        // Nothing is shown yet. closePanel opens the drawer at the current chapter once it sees
        // CATALOG.
        @Override
        public void openCatalog() {
            panelMode = PanelMode.CATALOG;
            // 隐藏控制条
            hideControls();
        }

        // Unlike the catalog and speech entries, only the bottom bar and the night button are
        // hidden here, so the top bar stays up.
        @Override
        public void openFont() {
            panelMode = PanelMode.FONT;
            bottomView.hide();
            nightView.hide();
        }

        @Override
        public void openSpeech() {
            panelMode = PanelMode.SPEECH;
            // 隐藏控制条
            hideControls();
        }

        @Override
        public void openSettings() {
            panelMode = PanelMode.SETTING;
            bottomView.hide();
            nightView.hide();
        }

        // 打开选中的面板
        @Override
        public void closePanel() {
            // panelMode is cleared after each call, so a second closePanel without a new open call
            // does nothing. For example, openFont followed by closePanel shows the font panel
            // once.
            if (panelMode == null) return;
            switch (panelMode) {
                case CATALOG:
                    catalogView.setCurrentChapter(book.getChapterIndex());
                    drawerLayout.openDrawer(catalogView);
                    break;
                case FONT:
                    fontView.show();
                    break;
                case SETTING:
                    settingView.show();
                    break;
                case SPEECH:
                    toggleSpeech();
                    break;
            }
            panelMode = null;
        }

        // While speech is in state 1 or 2, the first back press stops it and resets the state to
        // 0. Only a back press in state 0 reaches the onReadExit hook.
        @Override
        public void handleBack() {
            if (speechState != 0) {
                SpeechService.sendDone(BaseReadActivity.this);
                speechState = 0;
            } else {
                onReadExit();
            }
        }

        @Override
        public void toggleSpeech() {
            // 朗读服务未运行时重置状态
            if (!SpeechService.running) {
                speechState = 0;
            }
            switch (speechState) {
                default:
                    // 播放当前页面内容
                    speakFromButton = true;
                    pageView.releasePageData();
                    // onSpeakContent puts speakFromButton into speechIntent and then clears it.
                    // speechBound keeps the bind result, so onFinish and onDestroy unbind only a
                    // connection that was made.
                    speechBound = bindService(speechIntent, speechConnection, Context.BIND_AUTO_CREATE);
                    break;
                case 1:
                    speechView.pause();
                    break;
                case 2:
                    speechView.resume();
                    break;
            }
        }

        @Override
        public void toggleControls() {
            // 显示或隐藏控制条
            if (topView.isShowing()) {
                hideControls();
            } else {
                showControls();
            }
        }

        @Override
        public void jumpToPage(int position) {
            // Example: with chapterBase 5 and position 2 the key is 7. An offset of 120 becomes
            // the book's chapter offset, while a missing or zero entry leaves the offset
            // unchanged.
            if (pageOffsets == null || pageOffsets.size() == 0) {
                return;
            }
            int factChapter = position + chapterBase;
            int offset = pageOffsets.get(factChapter) == null ? 0 : pageOffsets.get(factChapter);
            if (offset > 0) {
                book.setChapterOffset(offset);
            }
        }

        @Override
        public void hideControls() {
            // Once the mask is invisible, it stops taking the clicks that hide the controls.
            contentMask.setVisibility(View.INVISIBLE);
            // 隐藏已显示的元素
            topView.hide();
            groupView.hide();
            // 隐藏调节栏
            nightView.hide();
        }

        @Override
        public void refreshPage(boolean refresh) {
            // A forced refresh, or no page view at all, builds a new PageViewImpl. Otherwise a
            // loaded view only switches chapter, and an unloaded view is left alone.
            if (pageView == null || refresh) {
                // 移除页面旧的内容
                if (pageView != null) {
                    // The old view is removed first so the container never holds two page views.
                    // The new view goes in at index 0, so it is drawn before the container's other
                    // children.
                    pageContainer.removeView(pageView);
                }
                // 添加到视图
                pageView = new PageViewImpl(BaseReadActivity.this, book, pageListener);

                // 获取当前字体的大小
                int fontSize = ReadSettings.getInstance().getFontSize();
                // 获取当前行间距
                float lineSpace = ReadSettings.getInstance().getLineHeight();

                // 获取字体的颜色
                int fontColor;
                // Night mode uses the fixed highlight colour. Otherwise the saved colour string
                // goes through Color.parseColor, which throws on a malformed string.
                if (ThemeSettings.isNightMode()) {
                    fontColor = ResourceUtil.getColor(R.color.night_highlight);
                } else {
                    String color = ReadSettings.getInstance().getFontColor();
                    fontColor = Color.parseColor(color);
                }
                pageView.loadContent(null);
                pageView.setColors(fontColor, fontColor);
                pageView.setFontParams(fontSize, lineSpace);
                // batteryLevel holds the last broadcast value, so a freshly built view shows the
                // charge without waiting for the next broadcast.
                pageView.setBattery(batteryLevel);
                pageContainer.addView(pageView, 0);
            } else if (pageView.isLoaded()) {
                int offset = book.getChapterIndex();
                pageView.setChapter(offset);
            }
        }

        @Override
        public void onBackgroundColorChanged(String color) {
            int value = Color.parseColor(color);
            drawerLayout.setBackgroundColor(value);
            pageContainer.setBackgroundColor(value);
            catalogView.setBackgroundColor(value);
        }

        @Override
        public void onSpeedChanged(float speed) {
            SpeechService.sendSpeed(BaseReadActivity.this, speed);
        }

        @Override
        public void onThemeChanged() {
            boolean night = ThemeSettings.isNightMode();

            // Night mode forces a black background in place of the saved colour, and the window
            // alpha drops to 0.7.
            String color = ThemeSettings.isNightMode() ? "#000000" : ReadSettings.getInstance().getBackgroundColor();
            // 修改背景色
            controlListener.onBackgroundColorChanged(color);
            ScreenUtil.setWindowAlpha(BaseReadActivity.this, night ? 0.7f : 1f);
        }

        @Override
        public void onSpeechStateChanged(int state) {
            speechState = state;
        }

        @Override
        public void setLoading(boolean loading) {
            // Ending a load always rebuilds the page. setChapterReady hides the spinner in every
            // case but rebuilds only when the chapter is ready.
            progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
            if (!loading) {
                refreshPage(true);
            }
        }

        @Override
        public void setChapterReady(boolean ready) {
            progressBar.setVisibility(View.GONE);
            if (ready) {
                refreshPage(true);
            }
        }

        @Override
        public void onDialogDismiss() {
            hideControls();
        }
    };

    // 是否通过点击播放按钮而播放朗读
    protected boolean speakFromButton;
    protected int batteryLevel; // 电池电量
    protected int speechState; // 朗读的状态 0未开始 1朗读中 2已暂停
    /**
     * True only while a bindService call from toggleSpeech has succeeded and neither onFinish nor
     * onDestroy has undone it.
     */
    protected boolean speechBound;
    protected Intent speechIntent;
    protected ServiceConnection speechConnection;
    // 电池信息广播
    protected BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBatteryChanged(intent);
        }
    };
    /**
     * null means no panel is waiting to be shown.
     */
    protected PanelMode panelMode;

    /**
     * The crop writes its output here. After a successful crop, the same path is saved as the
     * background image.
     */
    private String coverPath = StoragePaths.filesDir + "/reader.png";

    // 剪切图片
    private void cropImage(Uri uri) {
        // Starts the system crop action on the picked image under request code 10004. It asks for
        // the screen's aspect ratio and an output size passed through pxToDpSize, and has the
        // result written to coverPath rather than returned.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", true);

        // 裁剪结果宽高比
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", ScreenUtil.getScreenWidth());
        intent.putExtra("aspectY", ScreenUtil.getScreenHeight());

        // 输出结果的宽高
        intent.putExtra("outputX", ScreenUtil.pxToDpSize(ScreenUtil.getScreenWidth()));
        intent.putExtra("outputY", ScreenUtil.pxToDpSize(ScreenUtil.getScreenHeight()));

        // 不返回数据，用URI方式
        intent.putExtra("return-data", false);
        intent.putExtra("output", Uri.fromFile(new File(coverPath)));
        startActivityForResult(intent, 10004);
    }

    /**
     * 应用背景色
     *
     * @param color 颜色
     */
    private void applyBackgroundColor(int color) {
        // The navigation bar is recoloured only on Lollipop or later, and only when StatusBarUtil
        // reports a light bar. initListeners calls this with Color.BLACK.
        topView.setBackgroundColor(color);
        bottomView.setBackgroundColor(color);
        fontView.setBackgroundColor(color);
        speechView.setBackgroundColor(color);
        settingView.setBackgroundColor(color);
        navSpacer.setBackgroundColor(color);
        // 对当前NavigationBar的颜色做调整
        if (AndroidVersion.isLollipopOrLater() && StatusBarUtil.isLightNavigationBar()) {
            getWindow().setNavigationBarColor(color);
        }
    }

    /**
     * 应用夜间模式
     */
    private void applyNightMode() {
        // Always passes true. initListeners calls it without checking ThemeSettings.
        topView.setNight(true);
        catalogView.setNight(true);
        bottomView.setNight(true);
        fontView.setNight(true);
        speechView.setNight(true);
        settingView.setNight(true);
    }

    // 语音朗读时跟踪到指定的范围
    protected void onSpeechRange(int range, int index, int length) {

    }

    /**
     * Given to each PageViewImpl built in refreshPage. Most of its callbacks forward to
     * overridable hooks of this activity.
     */
    protected PageCallback pageListener = new PageCallback() {
        @Override
        public void onPageReady() {
        }

        @Override
        public void onCenterTouch() {
            controlListener.toggleControls();
        }

        @Override
        public void onSpeakContent(String content) {
            // The flag tells the service whether this content came from the play button. It is
            // cleared after the first content, so later calls report false.
            speechIntent.putExtra("speechButton", speakFromButton);
            speechIntent.putExtra("content", content);
            startService(speechIntent);
            speakFromButton = false;
        }

        @Override
        public void onSpeechRange(int range, int index, int length) {
            BaseReadActivity.this.onSpeechRange(range, index, length);
        }

        @Override
        public void onPageSelected(int position) {
            BaseReadActivity.this.onPageSelected(position);
        }

        @Override
        public void onSeekProgress(int position) {
            BaseReadActivity.this.onSeekProgress(position);
        }
    };

    /**
     * 收到电池变化的广播信息 子类可重写
     *
     * @param intent 电池变化的广播
     */
    protected void onBatteryChanged(Intent intent) {
        // The percentage is level times 100 divided by scale, with integer division. For example,
        // level 45 of 100 gives 45 and level 2 of 3 gives 66. A scale of 0 returns early so
        // nothing is divided by zero.
        if (intent == null) return;
        Bundle bundle = intent.getExtras();
        if (bundle == null) return;
        int current = bundle.getInt("level");// 获得当前电量
        int total = bundle.getInt("scale");// 获得总电量
        if (total == 0) return;
        int percent = current * 100 / total;

        batteryLevel = percent;
        if (pageView != null) {
            pageView.setBattery(percent);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 记录按下时的触屏点
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // The down point is stored before normal dispatch, so it is already set when any child
            // handles the same touch.
            ReaderLayout.setPageWidth(ev.getX());
            ReaderLayout.setPageHeight(ev.getY());
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Empty hook for subclasses, called through pageListener.
     */
    protected void onSeekProgress(int progress) {

    }

    // 关闭目录后跳转到选中的章节
    public void openCatalogChapter(int position) {
        // The jump is applied in onDrawerClosed. That callback also checks pendingChapter against
        // the chapter count and resets the offset to 0.
        pendingChapter = position;
        jumpPending = true;
        drawerLayout.closeDrawer(catalogView);
    }

    protected void onPageSelected(int progress) {
    }

    protected void onChapterSelected(int position) {
    }

    /**
     * 初始化控件类
     */
    public void initViews() {
        // navSpacer is a plain view added to groupView with the navigation bar offset as its
        // height. context is already set by onCreate, so both offset calls use this activity.
        drawerLayout = findViewById(R.id.model);
        bottomView = findViewById(R.id.bottomView);
        topView = findViewById(R.id.topView);
        catalogView = findViewById(R.id.catalogView);
        pageContainer = findViewById(R.id.pageContainer);
        contentMask = findViewById(R.id.contentMask);
        progressBar = findViewById(R.id.progressBar);
        settingView = findViewById(R.id.settingView);
        speechView = findViewById(R.id.speechView);
        fontView = findViewById(R.id.fontView);
        groupView = findViewById(R.id.groupView);
        navSpacer = new View(this);
        groupView.addView(navSpacer);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                NavigationBarUtil.getNavigationBarOffset(this));
        navSpacer.setLayoutParams(layoutParams);
        nightView = findViewById(R.id.nightView);
        int offsetBottom = NavigationBarUtil.getNavigationBarOffset(context);
        int dip46 = ScreenUtil.dpToPixelSize(46);
        int dip23 = ScreenUtil.dpToPixelSize(23);
        RelativeLayout.LayoutParams nightLayout = new RelativeLayout.LayoutParams(dip46, dip46);
        nightLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        nightLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The night button is a 46 dp square. It sits 23 dp from the right edge and 46×2+23 = 115
        // dp plus the navigation bar offset from the bottom.
        nightLayout.setMargins(0, 0, dip23, dip46 * 2 + dip23 + offsetBottom);
        nightView.setLayoutParams(nightLayout);
    }

    /**
     * 用户选中系统图片后的回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 10001 passes the picked image to cropImage. Request 10004 stores coverPath with
        // a white background colour. In night mode that branch returns before the colour is
        // applied and before super is called.
        if (data == null) return;
        switch (requestCode) {
            case 10001:
                if (resultCode == RESULT_OK) {
                    // 剪切图像
                    Uri uri = data.getData();
                    cropImage(uri);
                }
                break;
            case 10004:
                if (resultCode == RESULT_OK) {
                    ReadSettings.getInstance().setBackgroundImage(coverPath);
                    ReadSettings.getInstance().setBackgroundColor("#FFFFFF");
                    // 若为夜间模式
                    if (ThemeSettings.isNightMode()) {
                        return;
                    }
                    controlListener.onBackgroundColorChanged(ReadSettings.getInstance().getBackgroundColor());
                    controlListener.refreshPage(true);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        context = this;
        // 恢复导航栏的状态
        if (state != null) {
            // Restores the flag that onSaveInstanceState wrote under nav_exist.
            StatusBarUtil.enabled = state.getBoolean("nav_exist");
        }
        setContentView(R.layout.activity_view);

        // The window modes are set right after the layout and before any view is looked up.
        FullScreenHelper.enableDisplayCutout(this);
        FullScreenHelper.enableFullscreen(this);
        NavigationBarUtil.enableImmersive(this);

        // 初始化面板管理器
        helper = new ReaderMenuHelper(this);

        // The order matters: initListeners wires the views found by initViews and the helper built
        // just above, and loadBook writes into topView.
        initViews();
        initListeners();
        loadBook();

        // The speech connection and intent exist only from here on, and toggleSpeech and
        // onSpeakContent rely on both.
        createSpeechConnection();
        speechIntent = new Intent(this, SpeechService.class);
        speechIntent.setAction("startService");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
        }
        if (speechBound) {
            unbindService(speechConnection);
            speechBound = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 当使用音量键控制时则翻上一页或下一页
        final AppSettings settings = AppSettings.getInstance();
        // The volume keys turn chapters only when that setting is on and speech is not bound.
        // While speech is bound, they fall through to super.onKeyDown.
        if (settings.isVoiceTurn() && !speechBound) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                if (pageView != null) pageView.loadPrevChapter();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                if (pageView != null) pageView.loadAdjacentChapter(false);
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            controlListener.handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The settings panel is active only between onResume and onPause.
        settingView.setActive(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        settingView.setActive(true);
    }

    // 保存页面的状态
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 保存底部导航栏的显示状态
        outState.putBoolean("nav_exist", StatusBarUtil.enabled);
    }

    protected void onReadExit() {
    }

    // 处理语音朗读服务连接
    protected void createSpeechConnection() {
        // On connection the binder is cast to SpeechService.LocalBinder and a callback is
        // registered. onSpeechDone posts the next-chapter load to the UI thread because it touches
        // the page view.
        speechConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                SpeechService.LocalBinder binder = (SpeechService.LocalBinder) service;
                SpeechService speechService = binder.getService();
                // 为朗读服务注册接口反馈
                speechService.setCallback(new SpeechService.SpeechCallback() {
                    @Override
                    public void onNoEngine() {

                    }

                    @Override
                    public void onInitFailed() {

                    }

                    @Override
                    public void onTimer(int timer) {
                        speechView.setTimer(timer);
                    }

                    @Override
                    public void onStateChanged(int state) {
                        speechState = state;
                    }

                    // 服务应注销绑定
                    @Override
                    public void onFinish() {
                        pageView.onFrameReady();
                        // speechBound guards against a second unbind when the service finishes
                        // after the binding was already released.
                        if (!speechBound) return;
                        unbindService(speechConnection);
                        speechBound = false;
                    }

                    @Override
                    public void onSpeechDone() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pageView.loadAdjacentChapter(true);
                            }
                        });
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
    }

    protected void onBookLoaded() {
    }

    /**
     * 加载小说的章节目录
     */
    public void loadBook() {
        // 通过Intent中的id查找书籍
        int id = getIntent().getIntExtra("id", 0);
        // 更新任务时间
        TaskStore.getInstance().updateTime(id);
        // 获取当前的书籍
        BookDao bookDao = BookDao.getInstance();
        // The id extra defaults to 0, and the task time is updated before the lookup. A missing
        // book finishes the screen and skips the title and history steps.
        book = bookDao.getById(id);
        if (book == null) {
            finish();
            return;
        }

        topView.setName(book.getName());
        onBookLoaded();

        // 将正在浏览的书籍写入到历史记录
        String key = "document:" + book.getUrl();
        // The history entry is keyed by "document:" plus the book url, so each url yields one key.
        String text = "[书籍]" + book.getName();
        HistoryManager.getInstance().add(key, text);
    }

    protected void onPageShown() {
    }

    /**
     * 初始化响应控件 子类可重写
     */
    public void initListeners() {
        // 注册电池信息变化广播
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registration happens in this overridable method, so a subclass that overrides
        // initListeners must call super to get battery updates.
        registerReceiver(batteryReceiver, filter);

        // 设置抽屉不再拖动打开
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // The drawer cannot be opened by dragging. It opens only through closePanel with CATALOG,
        // and the toggle only refreshes the options menu.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // 抽屉菜单关闭时调用
                invalidateOptionsMenu();
            }
        };
        // 设置抽屉图标是否显示
        drawerToggle.setDrawerIndicatorEnabled(true);
        // 跟随状态改变图标
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerSlide(View drawer, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawer) {
            }

            @Override
            public void onDrawerClosed(View drawer) {
                // An out-of-range pending chapter leaves jumpPending set. A valid one sets the
                // index, resets the offset to 0 and calls onChapterSelected.
                if (jumpPending && (pendingChapter < book.getChapters().size())) {
                    jumpPending = false;
                    book.setChapterIndex(pendingChapter);
                    book.setChapterOffset(0);
                    onChapterSelected(pendingChapter);
                }
            }

        });
        contentMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controlListener.hideControls();
            }
        });
        pageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controlListener.toggleControls();
            }
        });
        topView.setListener(controlListener);
        topView.setHelper(helper);
        bottomView.setListener(controlListener);
        bottomView.setHelper(helper);
        catalogView.setHelper(helper);
        settingView.setListener(controlListener);
        settingView.setHelper(helper);
        speechView.setListener(controlListener);
        speechView.setHelper(helper);
        fontView.setListener(controlListener);
        fontView.setHelper(helper);
        nightView.setListener(controlListener);
        groupView.setListener(controlListener);

        // Screen-on and brightness are restored from saved settings before the theme is applied.
        helper.applyKeepScreenOn();
        helper.applySavedBrightness();

        // onThemeChanged applies either the night background or the saved one. After that, the
        // bars get black and night styling regardless of theme.
        controlListener.onThemeChanged();
        applyBackgroundColor(Color.BLACK);
        applyNightMode();
    }

    // 显示控制条，朗读时显示朗读面板代替底部栏
    protected void showControls() {
        contentMask.setVisibility(View.VISIBLE);
        // While speech is off, the bottom bar and the night button show. During speech, the speech
        // panel replaces the bottom bar and the night button stays hidden.
        if (speechState == 0) {
            topView.show();
            fontView.setVisibility(View.GONE);
            settingView.setVisibility(View.GONE);
            speechView.setVisibility(View.GONE);
            bottomView.setVisibility(View.VISIBLE);

            onPageShown();
            nightView.show();
        } else {
            topView.show();
            fontView.setVisibility(View.GONE);
            settingView.setVisibility(View.GONE);
            bottomView.setVisibility(View.GONE);
            speechView.setVisibility(View.VISIBLE);
        }
        groupView.show();
    }
}
