/*
 * Runs a tabbed web browser. A TabStack holds the tabs. Each Tab owns a list of BrowserWebView
 * pages shown in its own ScrollHideViewPager, so back and forward move through a WebView's history
 * first and then between page views. Every load goes through the seven-argument loadUrl: it builds
 * a fresh BrowserWebView, wires the inner PageWebViewClient and ChromeClient to it in
 * setupWebView, and adds it straight to an empty tab. Otherwise it parks the page in webContainer
 * until onReceivedTitle or onPageFinished moves it into its tab through attachPendingWebView and
 * addToTab. A separate hidden RuleWebView loads pages for extraction, and pendingType picks what
 * processPage builds from them on a worker thread; results return to the UI thread through
 * runOnUiThread. updateLayout recomputes toolbar nesting, margins and colours for whichever page
 * is current.
 */
package cn.zalnevik.browser.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.zalnevik.R;
import cn.zalnevik.SplashActivity;
import cn.zalnevik.browser.view.BottomActionBar;
import cn.zalnevik.browser.view.BottomToolbar;
import cn.zalnevik.browser.view.ContainerLayout;
import cn.zalnevik.browser.view.FindBar;
import cn.zalnevik.browser.view.HomeView;
import cn.zalnevik.browser.view.InputView;
import cn.zalnevik.browser.view.LinkListView;
import cn.zalnevik.browser.view.ReaderSettingsView;
import cn.zalnevik.browser.view.ShadowView;
import cn.zalnevik.browser.view.ShortcutPagerView;
import cn.zalnevik.browser.view.SlideListPanel;
import cn.zalnevik.browser.view.TopActionBar;
import cn.zalnevik.browser.view.TopBarView;
import cn.zalnevik.browser.view.VideoGestureView;
import cn.zalnevik.browser.viewpager.ScrollHideViewPager;
import cn.zalnevik.browser.viewpager.TabViewPager;
import cn.zalnevik.browser.widget.AnimProgressBar;
import cn.zalnevik.browser.widget.SeekView;
import cn.zalnevik.chapter.CatalogParser;
import cn.zalnevik.chapter.ChapterDetector;
import cn.zalnevik.chapter.ChapterDownloader;
import cn.zalnevik.chapter.HtmlPageBuilder;
import cn.zalnevik.chapter.MediaSniffer;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.ui.adapter.ShortcutAdapter;
import cn.zalnevik.ui.adapter.TabPagerAdapter;
import cn.zalnevik.cache.net.BrowserController;
import cn.zalnevik.cache.net.SoftKeyboardDetector;
import cn.zalnevik.cache.net.TabStore;
import cn.zalnevik.media.player.BrowserCallback;
import cn.zalnevik.media.player.DownloadHandler;
import cn.zalnevik.media.player.LongClickHandler;
import cn.zalnevik.media.player.OrientationController;
import cn.zalnevik.toolbar.ActionState;
import cn.zalnevik.history.HistoryManager;
import cn.zalnevik.adblock.AdBlockRules;
import cn.zalnevik.adblock.AdBlockSettings;
import cn.zalnevik.button.Tab;
import cn.zalnevik.button.TabStack;
import cn.zalnevik.sync.GuideManager;
import cn.zalnevik.sync.UrlBuilder;
import cn.zalnevik.view.dialog.ConfirmDialog;
import cn.zalnevik.view.dialog.ListDialog;
import cn.zalnevik.data.NetworkPolicy;
import cn.zalnevik.sync.BackupManager2;
import cn.zalnevik.sync.SearchEngine;
import cn.zalnevik.database.ResourceStore;
import cn.zalnevik.database.SiteRuleDao;
import cn.zalnevik.script.HideScripts;
import cn.zalnevik.script.PageScripts;
import cn.zalnevik.script.ReaderScripts;
import cn.zalnevik.script.SpeechScripts;
import cn.zalnevik.settings.AppSettings;
import cn.zalnevik.settings.BrowserSettings;
import cn.zalnevik.settings.AppSettings2;
import cn.zalnevik.settings.HomeSettings;
import cn.zalnevik.settings.ReadSettings;
import cn.zalnevik.sync.config.AppConfig;
import cn.zalnevik.helper.DialogHelper;
import cn.zalnevik.helper.DownloadHelper;
import cn.zalnevik.helper.PermissionHelper;
import cn.zalnevik.helper.ShareHelper;
import cn.zalnevik.helper.WebDialogHandler;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.model.settings.ReaderLayout;
import cn.zalnevik.player.activity.VideoActivity;
import cn.zalnevik.tts.SpeechService;
import cn.zalnevik.util.Animations;
import cn.zalnevik.util.FileTypes;
import cn.zalnevik.util.FullScreenHelper;
import cn.zalnevik.util.HtmlBuilder;
import cn.zalnevik.util.IntentUtil;
import cn.zalnevik.util.NavigationBarUtil;
import cn.zalnevik.util.ScreenUtil;
import cn.zalnevik.util.StatusBarUtil;
import cn.zalnevik.util.StreamUtils;
import cn.zalnevik.util.ToastUtil;
import cn.zalnevik.util.UrlChecker;
import cn.zalnevik.util.UrlUtil;
import cn.zalnevik.web.BrowserWebView;
import cn.zalnevik.web.JsBridge;
import cn.zalnevik.web.ReaderChromeClient;
import cn.zalnevik.web.ReaderWebViewClient;
import cn.zalnevik.web.ResourceResponse;
import cn.zalnevik.web.RuleWebView;
import cn.zalnevik.web.SafeWebView;
import cn.zalnevik.web.TransHtmlBridge;
import cn.zalnevik.web.session.PageSession;
import cn.zalnevik.web.session.ReadOnlySession;

import com.google.android.material.appbar.AppBarLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The activity is the BrowserCallback handed to its helpers, views and WebView clients, so most
 * public methods here are entry points those objects call.
 */
@SuppressLint("SourceLockedOrientationActivity")
public class BrowserActivity extends AppCompatActivity implements BrowserCallback {
    protected InputView inputView;
    protected ShadowView shadowView;
    protected FrameLayout webContainer;
    protected ImageView backSwipeImage;
    protected ImageView forwardSwipeImage;
    protected ShortcutPagerView sideMenuView;
    protected ReaderSettingsView bottomMenuView;
    protected FindBar overlayView;
    /**
     * Cleared in onPageStarted along with pageFinished.
     */
    protected boolean pageStartPending;
    protected LinkListView linkListView;
    /**
     * Time of the last ACTION_UP seen by dispatchTouchEvent, reset to 0 on every load.
     * shouldOverrideUrlLoading treats a navigation within 300 ms of it as started by the user.
     */
    protected long lastTouchTime;
    protected SlideListPanel tabBar;
    private BottomActionBar toolbarPanel;
    protected BottomToolbar addressBar;
    private TopActionBar menuPanel;
    /**
     * Off-screen loader used to fetch and run pages for catalog, chapter, image and media
     * extraction. prepareHiddenWebView creates it lazily; destroyHiddenWebView and onDestroy
     * release it.
     */
    protected RuleWebView hiddenWebView;
    /**
     * Extraction mode that processPage dispatches on: 1 catalog, 2 chapter, 3 images, 5 media
     * sniff. destroyHiddenWebView and onMediaSniffed set it back to 0, and no processPage case
     * acts on 0.
     */
    protected int pendingType;
    /**
     * Non-null while a page video is shown fullscreen through ChromeClient.onShowCustomView;
     * onKeyDown returns false for the back key in that state.
     */
    protected View customView;
    protected FrameLayout customViewLayout;
    protected VideoGestureView videoGestureView;
    protected WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Set true in onPageFinished and false in onPageStarted for any page, whether or not it is in
     * the current tab.
     */
    protected boolean pageFinished;
    protected Intent speechIntent;
    protected ServiceConnection speechConnection;
    protected boolean speechBound;
    /**
     * Last state reported by the speech service's onStateChanged. speak() sends a resume when it
     * reads 2; stopSpeechFor and a stopped service reset it to 0.
     */
    protected int speechState;
    private BroadcastReceiver downloadReceiver;
    /**
     * Download id to file path, filled by historyListener when a download is queued and read when
     * the completion broadcast arrives. Null until the first download.
     */
    private HashMap<Long, String> downloadPaths;
    protected OrientationController orientationController;
    private GestureDetector gestureDetector;
    protected SafeWebView tempWebView;
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Night-mode value last applied by applyNightMode; onResume compares it with the current
     * setting to decide whether to reapply.
     */
    protected boolean nightMode;
    /**
     * resetFlags sets this before findViews, because the top bar is built with it. When true, the
     * bottom bar is hidden, nesting is off and back on the first page can exit.
     */
    protected boolean isSingleTab;
    protected boolean isStartupPage;
    protected SoftKeyboardDetector screenRotationHelper;
    protected SeekView seekView;
    private boolean accelerometerRotation;
    protected RelativeLayout rootLayout;
    protected ContainerLayout containerLayout;
    protected TopBarView topBar;
    private ReaderWebViewClient pageLoader;
    protected RelativeLayout contentLayout;
    /**
     * touchDeltaX, touchDeltaY and touchDistance hold the drag offset from the ACTION_DOWN point
     * stored in ReaderLayout; they are updated on each move while swiping is allowed.
     */
    protected float touchDeltaX;
    protected AnimProgressBar progressBar;
    protected float touchDeltaY;
    protected TabViewPager tabPager;
    protected float touchDistance;
    /**
     * Set by finishBrowser. onDestroy ends the process when it is true, except in single-tab or
     * startup-page mode.
     */
    protected boolean exitRequested = false;
    /**
     * Time of the first back press of a possible double-press exit; onBackExit compares it against
     * a 2000 ms window.
     */
    protected long lastBackTime = 0L;
    protected TabStack tabManager = new TabStack();
    /**
     * Shared download listener. It records each queued id with its path so onDownloadComplete can
     * find the file when the system broadcast arrives.
     */
    private DownloadHelper.DownloadListener2 historyListener = new DownloadHelper.DownloadListener2() {
        @Override
        public void onEnqueued(long id, String path) {
            if (BrowserActivity.this.downloadPaths == null) {
                BrowserActivity.this.downloadPaths = new HashMap<>();
            }
            BrowserActivity.this.downloadPaths.put(id, path);
        }
    };
    protected PermissionHelper permissionHelper;
    protected BrowserController browserController;
    protected cn.zalnevik.cache.net.JsBridge actionHandler;
    protected LongClickHandler longPressHandler;
    private InputView.SearchListener inputListener;
    private TopBarView.TopBarListener menuListener;
    /**
     * Height of a toolbar in pixels: 46 dp converted, plus one pixel. updateLayout and
     * onKeyboardChanged reserve it as the content's top or bottom margin when that bar does not
     * scroll away.
     */
    private int toolbarHeight;
    /**
     * Attached to contentLayout only when the top bar nests, so the content moves with a
     * collapsing top bar instead of sitting below a fixed one.
     */
    private CoordinatorLayout.Behavior scrollBehavior;
    /**
     * The margins last applied; updateMargins closes popups only when one of them changes.
     */
    private int lastTopMargin;
    private int lastBottomMargin;
    private DownloadHandler.DownloadCallback pageActionListener;
    /**
     * Swipe navigation state. swipeEnabled and the four can* flags are set by page callbacks;
     * swipeActive marks a gesture whose direction has been decided.
     */
    protected boolean swipeEnabled;
    protected boolean swipeActive;
    /**
     * Drag distance, 50 dp in pixels, that a horizontal swipe must reach to navigate. It also caps
     * how far the indicator images follow the finger.
     */
    protected float swipeThreshold;
    protected boolean canSwipeBack;
    protected boolean canSwipeForward;
    protected boolean canDragLeftTab;
    protected boolean canDragRightTab;

    /**
     * Only objects that need the activity as context and callback are built here; views do not
     * exist until initBrowser, so the listeners read view fields only when they fire.
     */
    public BrowserActivity() {
        permissionHelper = new PermissionHelper(this);
        browserController = new BrowserController(this, permissionHelper, this);
        actionHandler = new cn.zalnevik.cache.net.JsBridge(this, permissionHelper, this);
        longPressHandler = new LongClickHandler(this, this);
        new HashMap<>();
        // The input view hides the toolbars while it shows and restores them when it closes, so
        // onShow maps to hideToolbars and onHide to showToolbars.
        inputListener = new InputView.SearchListener() {
            @Override
            public void onSearch(String url) {
                BrowserActivity.this.loadUrl(url);
            }

            @Override
            public void onShow(boolean withBottom) {
                BrowserActivity.this.hideToolbars(withBottom);
            }

            @Override
            public void onHide(boolean withBottom) {
                BrowserActivity.this.showToolbars(withBottom);
            }
        };
        // Routes top-bar events to activity methods. The home button exits the browser, and title
        // clicks open the input view over the page.
        menuListener = new TopBarView.TopBarListener() {
            @Override
            public void onHomeClick() {
                BrowserActivity.this.exit();
            }

            @Override
            public void onMenuAction(int backwardAction, int forwardAction) {
                BrowserActivity.this.setToolbarActions(backwardAction, forwardAction);
            }

            @Override
            public void onLoadUrl(String url) {
                BrowserActivity.this.loadUrl(url);
            }

            @Override
            public void onGuideChanged(boolean disableNested) {
                BrowserActivity.this.updateLayout(disableNested);
            }

            @Override
            public void onTitleClick() {
                BrowserActivity.this.showInput();
            }

            @Override
            public void onAdbAction(String action) {
                BrowserActivity.this.runMenuAction(action);
            }

            @Override
            public void onRightItemClick() {
                BrowserActivity.this.reloadPage();
            }

            @Override
            public void onSettingsChanged() {
                // Re-reads the reader's keep-screen-on setting whenever the top bar reports a
                // settings change.
                BrowserActivity.this.browserController.setKeepScreenOn(ReadSettings.getInstance().isScreenOn());
            }

            @Override
            public void onCloseTab() {
                BrowserActivity.this.stopLoading();
            }

            @Override
            public void onRefreshClick() {
                BrowserActivity.this.runPendingAction();
            }
        };
        toolbarHeight = ScreenUtil.dpToPixelSize(46.0F) + 1;
        scrollBehavior = new AppBarLayout.ScrollingViewBehavior();
        lastTopMargin = 0;
        lastBottomMargin = 0;
        // Callback for each page's DownloadHandler. A download prompt is shown only for a page
        // that has left the pending container, and a started download discards any page still
        // pending.
        pageActionListener = new DownloadHandler.DownloadCallback() {
            @Override
            public void onBlocked() {
                BrowserActivity.this.topBar.refreshState();
            }

            @Override
            public boolean shouldShowPrompt(BrowserWebView webView) {
                return BrowserActivity.this.isCommitted(webView);
            }

            @Override
            public void onDownloadStarted(BrowserWebView webView) {
                BrowserActivity.this.clearPending(webView);
            }
        };
        swipeEnabled = false;
        swipeActive = false;
        swipeThreshold = ScreenUtil.dpToPx(50.0F);
        canSwipeBack = false;
        canSwipeForward = false;
        canDragLeftTab = false;
        canDragRightTab = false;
    }

    /**
     * Needs findViews to have run first, since it reaches topBar, inputView and shadowView; a tap
     * on the dim shadow closes every open panel.
     */
    private void bindListeners() {
        topBar.setListener(menuListener);
        inputView.setListener(inputListener);
        shadowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BrowserActivity.this.hidePanels();
            }
        });
    }

    /**
     * webContainer holds only pages that are not yet in a tab. Children are removed from last to
     * first so the indices stay valid, and each BrowserWebView is destroyed, so any earlier
     * pending load is dropped for good.
     */
    private void removeAllWebViews() {
        int childCount = webContainer.getChildCount();
        if (childCount == 0) {
            return;
        }
        for (int i = childCount - 1; i >= 0; i--) {
            View child = webContainer.getChildAt(i);
            webContainer.removeView(child);
            if (child instanceof BrowserWebView) {
                ((BrowserWebView) child).destroy();
            }
        }
    }

    /**
     * Also drops the page loader and resets pendingType, so the next prepareHiddenWebView builds a
     * new client and no stale mode lingers.
     */
    private void destroyHiddenWebView() {
        if (hiddenWebView != null) {
            hiddenWebView.destroy();
            hiddenWebView = null;
            pageLoader = null;
            pendingType = 0;
        }
    }

    /**
     * Builds tab state once the views exist: an orientation controller whose callback does
     * nothing, the tab pager bound to the TabStack's adapter, the tab list, and the speech service
     * plumbing.
     */
    private void initTabs() {
        orientationController = new OrientationController(this, new OrientationController.OrientationCallback() {
            @Override
            public void onRotationChanged(boolean horizontal) {
            }
        });
        updateOrientationListener();

        browserController.setTabManager(tabManager);

        // ViewPager treats limits below 1 as 1, so the pages next to the current tab are still
        // kept alive.
        tabPager.setOffscreenPageLimit(0);
        tabPager.setAdapter(tabManager.observer);

        tabBar.setItems(tabManager.tabs);

        // speechConnection must exist before startSpeech binds to the service with it.
        initSpeechConnection();

        // The service intent is built once; startSpeech adds the text as extras on each call.
        speechIntent = new Intent(this, SpeechService.class);
        speechIntent.setAction("startService");
    }

    private void reloadCurrentPage() {
        BrowserWebView webView = tabManager.getCurrentItem();
        if (webView == null) {
            return;
        }

        webView.reload();
    }

    private void openFileChooser() {
        IntentUtil.openFilePicker(this, "*/*");
    }

    /**
     * The receiver matches only the system DOWNLOAD_COMPLETE action, so any merged-download notice
     * must arrive with that action and extra_download_merged set.
     */
    private void registerDownloadReceiver() {
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getBooleanExtra("extra_download_merged", false)) {
                    String url = intent.getStringExtra("extra_download_url");
                    // Away from the downloads page a toast is enough; on it, a dialog shows the
                    // merged file's URL.
                    if (!"meta:download".equals(BrowserActivity.this.getCurrentUrl())) {
                        ToastUtil.showCustomToast(BrowserActivity.this, R.string.download_finished);
                        return;
                    }
                    ConfirmDialog dialog = new ConfirmDialog(BrowserActivity.this);
                    dialog.setMessage(R.string.download_finished);
                    dialog.setDetail(url);
                    dialog.setSingleButton();
                    dialog.show();
                } else {
                    // A missing id reads as -1, which has no entry in downloadPaths, so nothing
                    // further happens.
                    long id = intent.getLongExtra("extra_download_id", -1L);
                    BrowserActivity.this.onDownloadComplete(id);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE");
        registerReceiver(downloadReceiver, intentFilter);
    }

    /**
     * Clears the bottom bar's buttons and rebuilds the shortcut panel through ensureShortcutView,
     * which creates a new one because the field is null.
     */
    private void resetMenuPanel() {
        addressBar.clearButtons();
        sideMenuView = null;
        ensureShortcutView();
    }

    /**
     * Runs at each ACTION_UP. It puts both indicator images back off-screen and releases the tab
     * pager's touch hold set during a tab drag.
     */
    private void resetSwipeState() {
        ScrollHideViewPager.setTouch(false);

        backSwipeImage.setTranslationX(0.0F);
        forwardSwipeImage.setTranslationX(0.0F);

        backSwipeImage.setVisibility(View.GONE);
        forwardSwipeImage.setVisibility(View.GONE);

        swipeEnabled = false;
        swipeActive = false;
    }

    /**
     * Only the intent's single data URI is passed on. A cancel or an empty result sends null,
     * which a WebView file chooser needs before it can open again; the callback is then dropped.
     */
    private void onFileChooserResult(int resultCode, Intent data) {
        Uri[] result = null;
        if (resultCode == RESULT_OK && data != null) {
            String dataString = data.getDataString();
            if (dataString != null) {
                result = new Uri[]{Uri.parse(dataString)};
            }
        }

        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(result);
            filePathCallback = null;
        }
    }

    /**
     * With a home image the bars become fully transparent (alpha 0) over the root's image; with a
     * colour they are opaque (alpha 255). light is true in night mode or when the image is marked
     * dark, and it drives both status-bar text and panel styling.
     */
    private void applyToolbarBackground(int color, boolean useImage) {
        boolean light = false;
        int alpha = useImage ? 0 : 255;
        if (useImage) {
            rootLayout.setBackground(new BitmapDrawable(null, BitmapFactory.decodeFile(HomeSettings.getInstance().getImage())));
        } else {
            rootLayout.setBackgroundColor(color);
        }
        topBar.setBackgroundColor(color);
        topBar.setAlpha(alpha);
        addressBar.setBackgroundColor(color);
        addressBar.getBackground().mutate().setAlpha(alpha);
        if (ThemeSettings.isNightMode() || useImage && HomeSettings.getInstance().isDark()) {
            light = true;
        }
        setBarsLight(light);
        setPanelsLight(light);
    }

    /**
     * Only downloads recorded by historyListener are handled. A toast follows, and an APK path is
     * then opened for install.
     */
    private void onDownloadComplete(long id) {
        if (downloadPaths == null) {
            return;
        }
        String path = downloadPaths.get(id);
        if (path == null) {
            return;
        }
        ToastUtil.showCustomToast(this, 2131821650);
        if (!FileTypes.isApk(path)) {
            return;
        }
        IntentUtil.openUrl(this, permissionHelper, path);
    }

    /**
     * Used whenever another page or tab becomes current. It refreshes the bars and layout, loads
     * the session URL, clears the background flag and then runs any ON_RESUME_CALLBACK script
     * stored in the page session.
     */
    private void switchToPage(Tab tab, BrowserWebView webView) {
        refreshPage(tab, webView);
        updateLayout(webView);
        cacheTab(webView);
        tabBar.refresh();
        webView.loadSessionUrl();
        PageSession pageSession = webView.getSession();
        if (pageSession.isBackground()) {
            pageSession.setBackground(false);
        }
        String callback = pageSession.getString("ON_RESUME_CALLBACK", (String) null);
        if (callback != null) {
            webView.evaluate(callback);
        }
    }

    /**
     * Each tab gets its own page list, adapter and pager; position -1 marks a tab with no page
     * yet, and addToTab moves it to 0. currentIndex is set before the load, so loadUrl's
     * foreground test (tabIndex == currentIndex) matches only for a foreground open.
     */
    private void openNewTab(String url, String data, boolean foreground) {
        hidePanels(false);
        Tab tab = new Tab();
        ArrayList<BrowserWebView> webViews = new ArrayList<>();
        TabPagerAdapter adapter = new TabPagerAdapter(webViews);
        ViewPager pager = new ScrollHideViewPager(this, this);
        pager.setAdapter(adapter);
        tab.setPosition(-1);
        tab.setItems(webViews);
        tab.setPage(adapter);
        tab.setView(pager);
        tab.selected = !foreground;
        tabManager.tabs.add(tab);
        // Example: with 2 tabs and currentIndex 0, a background open gives index 2. loadUrl then
        // sees 2 != 0, saves the tabs and adds the page as a background page of the new, empty
        // tab.
        int index = tabManager.getTabCount() - 1;
        if (foreground) {
            tabManager.currentIndex = index;
        }
        if (data == null) {
            loadUrl(url, index);
        } else {
            loadData(url, data, index);
        }
        // The pager and tab list are moved only after the load, when the new tab already holds its
        // first page.
        if (foreground) {
            tabManager.resetFlags();
            tabPager.setCurrentItem(tabManager.currentIndex);
            tabBar.setSelected(tabManager.currentIndex);
        }
        tabBar.refresh();
        // The bottom bar shows the tab count.
        addressBar.setWindow(tabManager.getTabCount());
    }

    private void openNewTab(String url, boolean foreground) {
        openNewTab(url, null, foreground);
    }

    /**
     * Margins are stored even when unchanged; popups are closed only when a margin really moves,
     * since their positions depend on the layout.
     */
    private void updateMargins(int topMargin, int bottomMargin) {
        if (this.lastTopMargin != topMargin || this.lastBottomMargin != bottomMargin) {
            dismissPopups();
        }
        this.lastTopMargin = topMargin;
        this.lastBottomMargin = bottomMargin;
    }

    /**
     * Result of request 10003; a "data" extra is loaded as a URL in the current tab.
     */
    private void onMenuResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null && data.hasExtra("data")) {
            loadUrl(data.getStringExtra("data"));
        }
    }

    private void refreshPage(Tab tab, BrowserWebView webView) {
        topBar.setWebView(webView);
        topBar.refreshState();
        updateToolbarState(tab, webView);
    }

    /**
     * Empty URLs and URLs refused by the network policy do nothing. URLs needing sniffing go to
     * the hidden loader in mode 5. Others open in the configured external player, falling back to
     * VideoActivity when no player is set or it cannot open the link.
     */
    private void playVideo(String url, String title, boolean useCurrentTitle) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (!NetworkPolicy.getInstance().allowPlay(this)) {
            return;
        }
        addHistory(url, UrlUtil.getFileName(url));
        if (UrlUtil.needsSniffing(url)) {
            pendingType = 5;
            prepareHiddenWebView(url, 5);
            hiddenWebView.loadUrl(url);
        } else {
            String playerPackage = AppSettings.getInstance().getPlayer();
            // An empty title becomes the current page title only on the public playVideo(url,
            // title) path; loadUrl passes false and sends no title.
            if (TextUtils.isEmpty(title)) {
                if (useCurrentTitle) {
                    title = getCurrentTitle();
                } else {
                    title = null;
                }
            }
            if (playerPackage == null || !IntentUtil.openExternalLink(this, permissionHelper, url, playerPackage, title)) {
                Intent intent = new Intent(this, VideoActivity.class);
                intent.putExtra("key", title);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, 0);
            }
        }
    }

    /**
     * Returns {nestTop, nestBottom}. A disabled call, single-tab mode or a meta page forces false;
     * a special URL forces true; otherwise a Boolean stored in the page session decides. A null
     * there falls back to true in fullscreen, else to the home setting for hiding that bar.
     */
    private boolean[] getNestedScrollFlags(BrowserWebView webView, boolean disabled) {
        String url = webView.getShowUrl();
        String title = webView.getTitle();
        boolean localPage = UrlChecker.isMetaUrl(url);
        boolean scrollable = UrlUtil.isSpecialUrl(url, title);
        boolean fullScreen = BrowserSettings.getInstance().isFullscreen();
        ReadOnlySession session = webView.getSession();
        Boolean topNested;
        if (disabled || isSingleTab || localPage) {
            topNested = false;
        } else if (scrollable) {
            topNested = true;
        } else {
            topNested = session.getBoolean("TOP_NESTED_SCROLLING_ENABLED", (Boolean) null);
        }
        // Example: not fullscreen, hide-top setting off, no session value, ordinary page: nestTop
        // ends false, so updateLayout gives the content a top margin of toolbarHeight.
        boolean nestTop = fullScreen ? true : HomeSettings.getInstance().isHideTop();
        if (topNested != null) {
            nestTop = topNested;
        }
        Boolean bottomNested;
        if (disabled || isSingleTab || localPage) {
            bottomNested = false;
        } else if (scrollable) {
            bottomNested = true;
        } else {
            bottomNested = session.getBoolean("BOTTOM_NESTED_SCROLLING_ENABLED", (Boolean) null);
        }
        boolean nestBottom = fullScreen ? true : HomeSettings.getInstance().isHideBottom();
        return new boolean[]{nestTop, bottomNested != null ? bottomNested.booleanValue() : nestBottom};
    }

    /**
     * A null intent opens the home page. A data URI opens in a new tab, and a "query" extra opens
     * the search engine's resolution of it in a new tab. Anything else restores the saved tabs.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            browserController.openHomePage();
        } else {
            String dataString = intent.getDataString();
            if (!TextUtils.isEmpty(dataString)) {
                openInNewTab(dataString);
            } else {
                String query = intent.getStringExtra("query");
                if (!TextUtils.isEmpty(query)) {
                    openInNewTab(SearchEngine.getInstance().resolveInput(true, query));
                } else {
                    browserController.restoreTabs(tabPager, tabBar, addressBar);
                }
            }
        }
    }

    /**
     * Acts only on the current page of the current tab. single is true only with exactly one tab
     * and no startup page. Ends the progress bar and marks the session as no longer loading.
     */
    private void updateToolbarState(Tab tab, BrowserWebView webView) {
        if (webView != null && tab != null && tabManager.isCurrentItem(webView)) {
            boolean single = true;
            if (isStartupPage || tabManager.tabs == null || tabManager.getTabCount() != 1) {
                single = false;
            }
            addressBar.bindState(tab, webView, single);
            topBar.resetState();
            progressBar.finishProgress();
            tabPager.resetScroll();
            webView.getSession().setProgressing(false);
        }
    }

    /**
     * Parsing runs on a new thread; showCatalog moves the result back to the UI thread.
     */
    private void parseCatalog(final String url, final String title, final String html) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                CatalogParser parser = new CatalogParser(url, title, html);
                String htmlTitle = parser.getPageTitle();
                String htmlBody = parser.toHtml();
                BrowserActivity.this.showCatalog(url, htmlTitle, htmlBody);
            }
        }).start();
    }

    /**
     * Turns off JavaScript on the hidden loader once its content is taken, and prefers the
     * loader's own URL, which reflects where it ended up, over the one passed in.
     */
    private void showCatalog(final String url, final String title, final String html) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (hiddenWebView != null) {
                    hiddenWebView.getSettings().setJavaScriptEnabled(false);
                }
                String loadedUrl = hiddenWebView == null ? url : hiddenWebView.getUrl();
                addHistory("catalog:" + loadedUrl, title);
                // When the current page is already a catalog page, the new content goes into it as
                // a script; otherwise a catalog: page is loaded from the built HTML.
                if (UrlUtil.isCatalogUrl(getCurrentUrl())) {
                    evaluateScript(HtmlBuilder.buildPagedHtml(title, html, false));
                } else {
                    loadData("catalog:" + loadedUrl, HtmlBuilder.buildPage(title, html));
                }
            }
        });
    }

    private void addHistory(String url, String title) {
        HistoryManager.getInstance().add(url, title);
    }

    /**
     * Image extraction runs on its own thread like the catalog path; showImages completes it on
     * the UI thread.
     */
    private void parseImages(final String url, final String title, final String html) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HtmlPageBuilder builder = new HtmlPageBuilder(url, title, html);
                BrowserActivity.this.showImages(url, builder.getDisplayTitle(), builder.buildHtml());
            }
        }).start();
    }

    /**
     * The page session records the target tab, whether it replaces the current page, and whether
     * it loaded in the background. Only a foreground page that addToTab accepted refreshes the
     * layout, the tab cache and the tab list.
     */
    private void attachPendingWebView(BrowserWebView webView) {
        webContainer.removeView(webView);

        PageSession pageSession = webView.getSession();
        int tabIndex = pageSession.getTabPosition();
        boolean replace = pageSession.isReplace();
        boolean isCurrent = !pageSession.isBackground();

        if (addToTab(webView, tabIndex, replace, isCurrent) && isCurrent) {
            updateLayout(webView);
            cacheTab(webView);
            tabBar.refresh();
        }
    }

    /**
     * Same flow as showCatalog with the image: prefix; an app-scheme title on the current page
     * selects the in-page script path instead of a new load.
     */
    private void showImages(final String url, final String title, final String html) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (hiddenWebView != null) {
                    hiddenWebView.getSettings().setJavaScriptEnabled(false);
                }
                String loadedUrl = hiddenWebView == null ? url : hiddenWebView.getUrl();
                addHistory("image:" + loadedUrl, title);
                if (UrlUtil.isAppSchemeAlt(getCurrentTitle())) {
                    evaluateScript(HtmlBuilder.buildPagedHtml(title, html, true));
                } else {
                    loadData("image:" + loadedUrl, HtmlBuilder.buildImageHtml(title, html));
                }
            }
        });
    }

    /**
     * The session flag is set only when the script's result returns, and onPageStarted clears it
     * for each new URL, so the entry script runs once per page load.
     */
    private void injectTitleScript(final BrowserWebView view) {
        if (view.getSession().isStartScriptInjected()) {
            return;
        }
        view.evaluateJavascript(UrlBuilder.getInstance().buildEntryData(view), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                view.getSession().setStartScriptInjected(true);
            }
        });
    }

    /**
     * The chapter HTML is built on a worker thread; the label prefixes the downloading text to the
     * chapter title.
     */
    private void downloadChapter(final String url, final String title, final String html) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String label = BrowserActivity.this.getString(R.string.reader_downloading) + title;
                String content = ChapterDownloader.getInstance().buildChapterHtml(url, title, html);
                BrowserActivity.this.showChapter(url, label, content);
            }
        }).start();
    }

    /**
     * Result of request 103. On success the install path stored in AppConfig is opened, if there
     * is one.
     */
    private void onInstallResult(int resultCode) {
        if (resultCode != RESULT_OK) {
            return;
        }

        String apkPath = AppConfig.getInstance().getInstallUri();
        if (apkPath == null) {
            return;
        }

        IntentUtil.openUrl(this, permissionHelper, apkPath);
    }

    /**
     * When the current page already shows reader content, the chapter is passed to it as a script
     * and the bottom bar's forward button switches to type 12; otherwise a read: page is loaded.
     */
    private void showChapter(final String url, final String title, final String html) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (hiddenWebView != null) {
                    hiddenWebView.getSettings().setJavaScriptEnabled(false);
                }
                String loadedUrl = hiddenWebView == null ? url : hiddenWebView.getUrl();
                addHistory("read:" + loadedUrl, title);
                if (UrlUtil.isAppScheme(getCurrentTitle())) {
                    evaluateScript(HtmlBuilder.buildPagedHtml(title, html, false));
                    addressBar.setForwardType(12);
                } else {
                    loadData("read:" + loadedUrl, HtmlBuilder.buildScriptedHtml(title, html));
                }
            }
        });
    }

    // A page still sitting in the pending container has not been added to its tab yet.
    private boolean isCommitted(BrowserWebView webView) {
        return webView.getParent() != webContainer;
    }

    /**
     * Restyles the chrome for a page. The status-bar mode is set up once when it reads -1. The
     * screen is kept on only for reader pages with that setting, and each lazily created panel
     * that exists takes the page colour.
     */
    private void applyPageTheme(BrowserWebView webView) {
        String url = webView.getShowUrl();
        String title = webView.getTitle();
        if (StatusBarUtil.getStatusBarMode() == -1) {
            StatusBarUtil.initStatusBarMode(this);
        }
        StatusBarUtil.applyStatusBarColor(this);
        browserController.setKeepScreenOn(UrlUtil.isAppScheme(title) && ReadSettings.getInstance().isScreenOn());
        int backgroundColor = getPageColor(url, title);
        boolean useImage = HomeSettings.getInstance().isImageAvailable(url);
        applyToolbarBackground(backgroundColor, useImage);

        // The home page hides the nav controls and disables the bottom bar buttons.
        boolean isHome = UrlUtil.isHomeUrl(url);
        updateTopBarMode(isHome);
        topBar.setNavVisible(!isHome);
        addressBar.setButtonsEnabled(!isHome);

        tabBar.setBackgroundColor(backgroundColor);
        inputView.setContentBackground(!useImage ? backgroundColor : Color.TRANSPARENT);

        if (linkListView != null) {
            linkListView.setBackgroundColor(backgroundColor);
        }
        if (overlayView != null) {
            overlayView.setBackgroundColor(backgroundColor);
        }
        if (sideMenuView != null) {
            sideMenuView.setBackgroundColor(backgroundColor);
        }
        if (bottomMenuView != null) {
            bottomMenuView.setBackgroundColor(backgroundColor);
        }
        if (toolbarPanel != null) {
            toolbarPanel.setBackgroundColor(backgroundColor);
        }
        if (menuPanel != null) {
            menuPanel.setBackgroundColor(backgroundColor);
        }
        // setNavigationBarColor exists from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && StatusBarUtil.isLightNavigationBar()) {
            getWindow().setNavigationBarColor(backgroundColor);
        }
    }

    /**
     * Runs on a worker thread and passes the current tab's page, not the hidden loader, to the
     * sniffer; onMediaSniffed handles the result on the UI thread.
     */
    private void sniffMedia(final String url, String title, final String html) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BrowserActivity.this.onMediaSniffed(new MediaSniffer().findMediaUrl(BrowserActivity.this.tabManager.getCurrentItem(), url, html));
            }
        }).start();
    }

    /**
     * While speaking, it tells the service to finish, resets speechState, refreshes the toolbar,
     * clears the speaking flag and runs the page's stop script. When not speaking, a page with
     * cached media links gets a pause-media script instead.
     */
    private void stopSpeechFor(BrowserWebView webView) {
        if (ThemeSettings.isSpeaking()) {
            SpeechService.sendDone(this);
            speechState = 0;
            if (webView != null) {
                updateToolbarState(tabManager.getCurrentTab(), webView);
                ThemeSettings.setSpeaking(false);
                browserController.runScript(webView, SpeechScripts.getInstance().stopSpeechCode());
            }
        } else if (webView != null && LinkListView.getCachedLinks(webView.getUrl()) != null) {
            webView.evaluate(PageScripts.getInstance().pauseMediaCode());
        }
    }

    private void updateCurrentToolbar(BrowserWebView webView) {
        updateToolbarState(tabManager.getCurrentTab(), webView);
    }

    /**
     * The bottom bar and content come back only when withBottom is true; the top bar animates in.
     */
    private void showToolbars(boolean withBottom) {
        topBar.setVisibility(View.VISIBLE);
        topBar.startAnimation(Animations.topIn);
        if (withBottom) {
            addressBar.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hideToolbars(boolean withBottom) {
        topBar.setVisibility(View.INVISIBLE);
        topBar.startAnimation(Animations.topOut);
        if (withBottom) {
            addressBar.setVisibility(View.INVISIBLE);
            contentLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Punctuation is normalised first; an empty result of "@" or " @" stops speech instead. From
     * Android O the service must start in the foreground. bindService's return is kept so it is
     * unbound only if it bound.
     */
    private void startSpeech(String text) {
        String content = ChapterDetector.normalizePunctuation(text);
        if (!content.equals("@") && !content.equals(" @")) {
            speechIntent.putExtra("speechButton", true);
            speechIntent.putExtra("content", content);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(speechIntent);
            } else {
                startService(speechIntent);
            }
            speechBound = bindService(speechIntent, speechConnection, Context.BIND_AUTO_CREATE);
        } else {
            stopSpeech();
        }
    }

    /**
     * Called with true when panels close. The home page's nav controls and background image come
     * back only while visible is true.
     */
    private void updateHomeStyle(boolean visible) {
        String url = getCurrentUrl();
        updateTopBarMode(visible && UrlUtil.isHomeUrl(url));
        if (!UrlUtil.isHomeUrl(url)) {
            return;
        }

        topBar.setNavVisible(!visible);
        addressBar.setButtonsEnabled(!visible);
        applyToolbarBackground(getPageColor(getCurrentUrl(), getCurrentTitle()),
                visible && HomeSettings.getInstance().isImageAvailable(url));
    }

    /**
     * Runs on the UI thread. An empty result shows the unknown-video toast in mode 5 and the
     * unknown-audio toast otherwise; a found URL is cached for the page and played. pendingType
     * returns to 0 either way.
     */
    private void onMediaSniffed(final String mark) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(mark)) {
                    boolean video = pendingType == 5;
                    ToastUtil.showShortCustomToast(BrowserActivity.this, video ? R.string.video_unknown : R.string.audio_unknown);
                } else {
                    LinkListView.addCachedLink(getCurrentUrl(), mark);
                    playUrl(mark);
                }
                pendingType = 0;
            }
        });
    }

    /**
     * Panels other than inputView are created lazily, so each is checked for null first.
     */
    private void setPanelsLight(boolean light) {
        inputView.setLight(light);
        if (sideMenuView != null) {
            sideMenuView.setLight(light);
        }
        if (overlayView != null) {
            overlayView.setLight(light);
        }
        if (tabBar != null) {
            tabBar.setLight(light);
        }
        if (menuPanel != null) {
            menuPanel.setLight(light);
        }
        if (toolbarPanel != null) {
            toolbarPanel.setLight(light);
        }
    }

    /**
     * Home URLs skip this. Other URLs set the top bar's close mode, update the bottom bar and
     * start the progress animation.
     */
    private void prepareToolbarUrl(String url) {
        if (UrlUtil.isHomeUrl(url)) {
            return;
        }

        topBar.setCloseMode(url);
        addressBar.onUrlChanged(url);
        progressBar.startProgress();
    }

    private void setBarsLight(boolean light) {
        StatusBarUtil.setStatusBarTextDark(this, light);
        topBar.setLight(light);
        addressBar.setLight(light);
    }

    /**
     * The menu shows on every page but home, and on home only when the home setting keeps the
     * input shown.
     */
    private void updateTopBarMode(boolean isHome) {
        boolean alwaysShown = HomeSettings.getInstance().isShowInput();
        topBar.setMenuVisible(!isHome || alwaysShown);
    }

    @Override
    public void showPageInfo() {
        browserController.showPageInfo(tabManager.getCurrentItem());
    }

    /**
     * Repaints every page of every tab: transparent for the home page in day mode so the home
     * background shows, the page colour otherwise.
     */
    protected void updateWebViewColors() {
        for (int i = 0; i < tabManager.getTabCount(); i++) {
            List<BrowserWebView> webViews = tabManager.getTab(i).getItems();
            for (int j = 0; j < webViews.size(); j++) {
                WebView webView = webViews.get(j);
                String url = webView.getUrl();
                String title = webView.getTitle();
                webView.setBackgroundColor(!ThemeSettings.isNightMode() && UrlUtil.isHomeUrl(url) ? Color.TRANSPARENT : getPageColor(url, title));
            }
        }
    }

    /**
     * closePopups returns false after closing an open layer, so a forward press with a panel open
     * only closes the panel. WebView history comes first, then the next page view in the tab.
     */
    @Override
    public void goForward() {
        if (!closePopups()) {
            return;
        }
        stopLoading();
        stopSpeech();
        BrowserWebView webView = tabManager.getCurrentItem();
        if (tabManager.getTabCount() != 0 && webView != null) {
            webView.getSession().setReplace(false);
            Tab tab = tabManager.getCurrentTab();
            if (tab != null) {
                int position = tab.getPosition();
                ScrollHideViewPager pager = (ScrollHideViewPager) tab.getView();
                if (webView.canGoForward()) {
                    webView.goForward();
                    refreshPage(tab, webView);
                } else if (position < tab.getItems().size() - 1) {
                    dismissPopups();
                    position++;
                    pager.setCurrentItem(position);
                    tab.setPosition(position);
                    switchToPage(tab, tab.getItems().get(position));
                }
            }
        }

        // A pending URL set during the move replaces the current page after 200 ms.
        if (ThemeSettings.getPendingUrl() != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    BrowserActivity.this.replaceCurrentPage(ThemeSettings.getPendingUrl());
                }
            }, 200L);
        }
    }

    @Override
    public void showMainMenu() {
        new DialogHelper(this).showEngineDialog(this, containerLayout);
    }

    @Override
    public void refreshHome() {
        browserController.refreshTabViews(true);
    }

    @Override
    public void showHistory() {
        loadUrl("meta:history");
    }

    @Override
    public void showPageActions() {
        BrowserWebView webView = tabManager.getCurrentItem();
        if (webView == null) {
            return;
        }

        // The page-actions bar is created once, takes the page colour, and is then rebound to the
        // current page each time.
        if (toolbarPanel == null) {
            toolbarPanel = new BottomActionBar(this);
            toolbarPanel.setBackgroundColor(getPageColor(getCurrentUrl(), getCurrentTitle()));
            containerLayout.addView(toolbarPanel);
        }
        toolbarPanel.bindTab(webView);
    }

    @Override
    public void sharePage() {
        BrowserWebView webView = tabManager.getCurrentItem();
        if (webView == null) {
            return;
        }
        new ShareHelper(this).shareArticle(webView);
    }

    @Override
    public void showDownloads() {
        loadUrl("meta:download");
    }

    /**
     * The player-gesture guide that GuideManager hands over the first time a video goes fullscreen.
     */
    @Override
    public void showGuide(String content) {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage(Html.fromHtml(content).toString());
        dialog.setSingleButton();
        dialog.show();
    }

    @Override
    public void syncPage() {
        BackupManager2.getInstance().checkLogin();
    }

    @Override
    public void resetLayout() {
        updateLayout(tabManager.getCurrentItem(), false);
    }

    /**
     * Steps to the previous page view in the tab without using WebView history; at position 0 it
     * does nothing.
     */
    @Override
    public void returnToPreviousPage() {
        stopLoading();
        stopSpeech();
        ThemeSettings.reset();
        if (tabManager.tabs != null && tabManager.getTabCount() != 0) {
            Tab tab = tabManager.getCurrentTab();
            if (tab != null) {
                int position = tab.getPosition();
                if (position > 0) {
                    position--;
                    tab.setPosition(position);
                    switchToPage(tab, tab.getItems().get(position));
                }
            }
        }
    }

    @Override
    public void showToolMenu() {
        new DialogHelper(this).showMarketDialog(containerLayout);
    }

    @Override
    public void exitShortcutEditing() {
        browserController.toggleJsForCurrent();
    }

    @Override
    public void hideLinkList() {
        if (linkListView != null && linkListView.isShowing()) {
            linkListView.hide();
        }
    }

    @Override
    public void applyCurrentTheme() {
        applyPageTheme(tabManager.getCurrentItem());
    }

    @Override
    public void savePage() {
        browserController.saveCurrentPage(tabManager.getCurrentItem());
    }

    /**
     * The listener stays on when either the app's rotate setting or the system auto-rotate setting
     * read in onResume is on.
     */
    @Override
    public void updateOrientationListener() {
        if (!BrowserSettings.getInstance().isRotate() && !accelerometerRotation) {
            orientationController.disable();
        } else {
            orientationController.enable();
        }
    }

    /**
     * Starting sets the speaking flag and resets the forward button before the page's start-speech
     * script runs.
     */
    @Override
    public void toggleSpeech() {
        if (ThemeSettings.isSpeaking()) {
            stopSpeech();
        } else {
            ThemeSettings.setSpeaking(true);
            addressBar.setDefaultForward();
            evaluateScript(SpeechScripts.getInstance().startSpeechCode());
        }
    }

    @Override
    public void addBookmark() {
        browserController.showPageInfo(tabManager.getCurrentItem());
    }

    @Override
    public void stopSpeech() {
        stopSpeechFor(tabManager.getCurrentItem());
    }

    @Override
    public void updateStatusBar() {
        StatusBarUtil.setFullScreen(this, !BrowserSettings.getInstance().isFullscreen());
        updateLayout(tabManager.getCurrentItem());
    }

    @Override
    public void applyNightMode() {
        // The window is dimmed to 0.8 alpha in night mode, and the field is updated in the same
        // step so onResume can detect a later change.
        ScreenUtil.setWindowAlpha(this, (nightMode = ThemeSettings.isNightMode()) ? 0.8F : 1.0F);
        applyPageTheme(tabManager.getCurrentItem());
        updateWebViewColors();
        browserController.enableJsForTabs(PageScripts.getInstance().nightModeCode());
        refreshHomePage(false);
        tabBar.refresh();
    }

    @Override
    public void onSeek(float ratio) {
        browserController.syncScrollFraction(contentLayout, seekView, tabManager.getCurrentItem(), ratio);
    }

    public void setToolbarActions(int backwardAction, int forwardAction) {
        addressBar.setBackwardType(backwardAction);
        addressBar.setForwardType(forwardAction);
    }

    @Override
    public void showDownloadProgress(long id, String url, String name) {
        browserController.notifyTabWindow(addressBar, id, url, name);
    }

    public void updateLayout(BrowserWebView webView) {
        updateLayout(webView, false);
    }

    @Override
    public void notifyResource(BrowserWebView webView, int type) {
        onResourceFound(webView, type);
    }

    @Override
    public void onPageScroll(BrowserWebView webView, int left, int top, int oldLeft, int oldTop) {
        browserController.syncScrollOffset(contentLayout, seekView, webView, left, top, oldLeft, oldTop);
    }

    /**
     * The referer is stored in the session for every load; only a plain URL load sends it as a
     * header, and only when the current page is http. A null URL returns before any load, leaving
     * the view blank.
     */
    protected void loadInto(BrowserWebView webView, String url, String data, String mimeType, String encoding, String html) {
        if (url == null) {
            return;
        }

        BrowserWebView currentItem = tabManager.getCurrentItem();
        String currentUrl = currentItem == null ? null : currentItem.getShowUrl();
        webView.getSession().setReferer(currentUrl);

        if (data == null) {
            // html loads through loadHtml; data loads with the given MIME type and encoding
            // against the URL as base.
            if (html == null) {
                Map<String, String> extraHeaders = new HashMap<>();
                if (UrlChecker.isHttpUrl(currentUrl)) {
                    extraHeaders.put("Referer", currentUrl);
                }
                webView.loadUrl(url, extraHeaders);
            } else {
                webView.loadHtml(url, html);
            }
        } else {
            webView.loadHtmlWithBase(url, data, mimeType, encoding);
        }
    }

    /**
     * Progress is shown only for a foreground load that is not a lazy-loaded restored page. The
     * home page gets a HomeView overlay with nested scrolling off; other pages get the long-press
     * handler.
     */
    @Override
    public void setupWebView(BrowserWebView webView, String url, boolean foreground, boolean replace, int tabIndex) {
        webView.setWebView(url);
        PageSession pageSession = webView.getSession();
        boolean restored = pageSession.isLazyLoad();
        pageSession.setTabPosition(tabIndex);
        pageSession.setReplace(replace);
        pageSession.setBackground(!foreground);
        webView.setBrowserListener(this);
        webView.setGestureDetector(gestureDetector);
        webView.setDownloadListener(new DownloadHandler(this, permissionHelper, historyListener, webView, pageActionListener));
        // Page scripts reach the activity through the "meta" JavaScript object; the volume keys'
        // meta.scroll calls rely on it.
        webView.addJavascriptInterface(new JsBridge(webView, actionHandler, historyListener), "meta");
        boolean showProgress = foreground && !restored;
        webView.setWebViewClient(new PageWebViewClient(webView, url, showProgress));
        webView.setWebChromeClient(new ChromeClient(webView, url, foreground));
        if (UrlUtil.isHomeUrl(url)) {
            webView.setNestedScrollingEnabled(false);
            webView.addView(new HomeView(this, this));
        } else {
            webView.setOnLongClickListener(longPressHandler);
        }
    }

    /**
     * Order matters: the top bar is expanded when it will not nest so it is not left collapsed,
     * the theme is applied, then the margins and behavior are set.
     */
    public void updateLayout(BrowserWebView webView, boolean disableNested) {
        if (webView == null) {
            return;
        }

        boolean[] flags = getNestedScrollFlags(webView, disableNested);
        boolean nestTop = flags[0];
        boolean nestBottom = flags[1];
        addressBar.setNestedScrollEnabled(nestBottom);

        if (!nestTop) {
            expandTopBar();
        }
        applyPageTheme(webView);

        setTopNested(nestTop);

        int topMargin = nestTop ? 0 : toolbarHeight;
        // The bottom margin is 0 when the bottom bar is hidden (single tab) or scrolls away;
        // otherwise it is toolbarHeight.
        int bottomMargin = isSingleTab || nestBottom ? 0 : toolbarHeight;
        updateMargins(topMargin, bottomMargin);

        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(contentLayout.getLayoutParams());
        params.setMargins(0, topMargin, 0, bottomMargin);
        params.setBehavior(nestTop ? scrollBehavior : null);
        contentLayout.setLayoutParams(params);

        // The bottom bar is offset by the top bar's collapsed fraction. Example: top bar at y -70
        // with height 140 gives factor 0.5, so a 140-pixel bottom bar moves down 70.
        if (nestBottom) {
            float factor = Math.abs(topBar.getY()) / topBar.getHeight();
            addressBar.setTranslationY(addressBar.getHeight() * factor);
        } else {
            addressBar.setTranslationY(0.0F);
        }
        if (isSingleTab) {
            addressBar.setVisibility(View.GONE);
        }

        seekView.hideAnimated();
    }

    @Override
    public void loadUrl(String url) {
        loadUrl(url, tabManager.currentIndex);
    }

    /**
     * An empty URL still goes through the full loader with a null URL. A URL blocked by ad-block
     * for the current page is only logged and counted. show: URLs open a separate activity.
     */
    protected void loadUrl(String url, int tabIndex) {
        if (TextUtils.isEmpty(url)) {
            loadUrl(null, null, tabIndex, false, null, null, null);
            return;
        }

        BrowserWebView webView = tabManager.getCurrentItem();
        if (webView != null && AdBlockRules.getInstance().shouldBlock(webView.getUrl(), url)) {
            webView.getLog().markRead(url, true);
            topBar.refreshState();
            return;
        }

        if (url.startsWith("show:")) {
            IntentUtil.openShowActivity(this, url.replace("show:", ""));
            return;
        }

        // A site rule can supply a body for the URL. A JavaScript body runs in the current page;
        // any other body loads as data with its MIME type and encoding.
        ResourceResponse response = SiteRuleDao.getInstance().getSource(url);
        String responseBody = response == null ? null : StreamUtils.readTextLines(response.stream);
        if (responseBody != null) {
            if (UrlChecker.isJavascriptUrl(responseBody)) {
                evaluateScript(browserController.wrapScript(url, responseBody));
            } else {
                loadUrl(url, responseBody, tabIndex, false, response.mimeType, response.encoding, null);
            }
            return;
        }

        // A video URL plays directly only when loading into the current tab and that tab already
        // has a page; otherwise it loads like any page.
        if (FileTypes.isVideo(url) && tabIndex == tabManager.currentIndex
                && tabManager.getTab(tabIndex).getPosition() != -1) {
            playVideo(url, null, false);
        } else if (UrlUtil.isHttpOrFileUrl(url)) {
            loadData(url, null, tabIndex);
        } else if (UrlChecker.isFileUrl(url)) {
            if (FileTypes.isKnownFile(url)) {
                openFile(url);
            } else {
                loadData(url, null, tabIndex);
            }
        } else if (UrlChecker.isJavascriptUrl(url)) {
            evaluateScript(url);
        } else if (url.startsWith("document:")) {
            actionHandler.openDocument(url);
        } else if (url.startsWith("catalog:")) {
            actionHandler.openCatalog(url, null, null, null, null);
        } else if (url.startsWith("read:")) {
            extractPage(url, "", null, 2);
        } else if (url.startsWith("image:")) {
            extractPage(url, "", null, 3);
        } else {
            loadData(url, null, tabIndex);
        }

        // The current page is marked finished after dispatch, whatever branch ran.
        BrowserWebView newWebView = tabManager.getCurrentItem();
        if (newWebView != null) {
            newWebView.getSession().setFinished(true);
        }
    }

    @Override
    public void showMessage(String text, int duration, String action) {
        browserController.showInfoPopup(containerLayout, text, duration, action);
    }

    @Override
    public void loadPageHtml(String url, String html) {
        loadUrl(url, null, tabManager.currentIndex, false, null, null, html);
    }

    protected void loadData(String url, String data, int tabIndex) {
        loadUrl(url, data, tabIndex, false, null, null, null);
    }

    /**
     * Every load builds a fresh BrowserWebView. foreground is true only for the current tab
     * without replace; background and replace loads save the tab list first. Earlier pending
     * pages, popups, loading and speech are all stopped first.
     */
    protected void loadUrl(String url, String data, int tabIndex, boolean replace, String mimeType, String encoding, String html) {
        removeAllWebViews();
        closePopups();
        boolean foreground = tabIndex == tabManager.currentIndex && !replace;
        if (foreground) {
            dismissPopups();
        } else {
            new TabStore().saveTabs(tabManager);
        }
        lastTouchTime = 0L;
        ThemeSettings.reset();
        stopLoading();
        stopSpeech();

        BrowserWebView webView = new BrowserWebView(this);
        setupWebView(webView, url, foreground, replace, tabIndex);
        // Internal-scheme URLs are also stored in the session as the override URL.
        if (UrlChecker.isInternalScheme(url)) {
            webView.getSession().setOverrideUrl(url);
        }
        loadInto(webView, url, data, mimeType, encoding, html);
        webView.setBackgroundColor(!ThemeSettings.isNightMode() && UrlUtil.isHomeUrl(url) ? Color.TRANSPARENT : getPageColor(url, null));

        // An empty tab takes the page at once, since it has nothing to show meanwhile; otherwise
        // it waits in webContainer until its title or finish arrives.
        if (tabManager.getTab(tabIndex).getItems().size() == 0) {
            attachPendingWebView(webView);
        } else {
            webContainer.addView(webView);
        }
    }

    /**
     * Catalog mode hands the page straight to the action handler and frees the hidden loader;
     * other modes go through extractPage.
     */
    @Override
    public void onPageExtracted(String url, String title, String html) {
        if (pendingType == 1) {
            actionHandler.openCatalog(url, title, null, null, html);
            destroyHiddenWebView();
        } else {
            extractPage(url, title, html, pendingType);
        }
    }

    /**
     * Without HTML the hidden loader fetches the URL. HTML that has a next page is loaded into it
     * so the following page can be reached. Otherwise the HTML is processed at once and the loader
     * is freed.
     */
    protected void extractPage(String url, String title, String html, int type) {
        pendingType = type;
        String normalizedUrl = UrlUtil.stripCustomPrefix(url);
        if (html == null) {
            prepareHiddenWebView(normalizedUrl, type);
            hiddenWebView.loadUrl(normalizedUrl);
        } else if (ChapterDetector.hasNextPage(normalizedUrl, html)) {
            prepareHiddenWebView(normalizedUrl, type);
            hiddenWebView.loadHtml(normalizedUrl, html);
        } else {
            processPage(normalizedUrl, title, html);
            destroyHiddenWebView();
        }
    }

    /**
     * With no links and none cached for the URL the page is sniffed for media; otherwise the link
     * list is created if needed, filled and shown over the dim shadow.
     */
    @Override
    public void showLinks(String url, String title, String html, String links) {
        if (TextUtils.isEmpty(links) && LinkListView.getCachedLinks(url) == null) {
            sniffMedia(url, title, html);
        } else {
            ensureLinkListView();
            linkListView.parseLinks(url, links);
            if (!linkListView.isShowing()) {
                shadowView.show(false);
                linkListView.show();
            }
        }
    }

    @Override
    public void updateLayout(boolean disableNested) {
        updateLayout(tabManager.getCurrentItem(), disableNested);
    }

    @Override
    public void setSwipeOptions(boolean canGoBack, boolean canGoForward, boolean allowLeftScroll, boolean allowRightScroll) {
        this.canSwipeBack = canGoBack;
        this.canSwipeForward = canGoForward;
        this.canDragLeftTab = allowLeftScroll;
        this.canDragRightTab = allowRightScroll;
    }

    /**
     * An out-of-range tab index falls back to the current tab. Pages after the current position
     * are destroyed, as new navigation drops forward history. The loop never removes index 0.
     */
    protected boolean addToTab(BrowserWebView webView, int tabIndex, boolean replace, boolean foreground) {
        Tab tab;
        if (tabIndex >= 0 && tabIndex < tabManager.getTabCount()) {
            tab = tabManager.tabs.get(tabIndex);
        } else {
            tab = tabManager.getCurrentTab();
        }
        if (tab == null) {
            return false;
        }

        int position = tab.getPosition();
        int size = tab.getItems().size();
        int lastIndex = size - 1;
        // Example: four pages at position 1: indices 3 and 2 are removed, position becomes 2, and
        // the new page is added at index 2. A new tab has position -1 and no pages, so it just
        // moves to 0 and adds.
        if (position < lastIndex && size > 0) {
            while (lastIndex > position && lastIndex > 0) {
                tab.getItems().get(lastIndex).destroy();
                tab.getItems().remove(lastIndex);
                lastIndex--;
            }
        }
        // A replace load keeps the position, and the page is appended after it without moving the
        // pager.
        if (!replace) {
            tab.setPosition(position + 1);
        }

        tab.getItems().add(webView);

        ScrollHideViewPager pager = (ScrollHideViewPager) tab.getView();
        PagerAdapter adapter = tab.getPage();
        // Clearing the pager's views before notifyDataSetChanged makes the adapter build its views
        // again from the updated list.
        pager.removeAllViews();
        adapter.notifyDataSetChanged();
        if (!replace) {
            pager.setCurrentItem(tab.getItems().size() - 1, false);
        }

        return true;
    }

    /**
     * Clears the shortcut and home background caches before restyling, so the forced home refresh
     * uses the new data.
     */
    @Override
    public void refreshShortcuts() {
        ShortcutAdapter.refreshCache();
        HomeView.clearCachedBackground();
        applyPageTheme(tabManager.getCurrentItem());
        refreshHomePage(true);
    }

    @Override
    public void showInput() {
        BrowserWebView webView = tabManager.getCurrentItem();
        if (webView == null) {
            return;
        }

        expandTopBar();
        inputView.showForPage(webView);
    }

    @Override
    public boolean isInputFocused() {
        return inputView != null && inputView.isShowing();
    }

    /**
     * Closing the last tab first opens a home tab, so at least one tab remains. The other branches
     * handle a tab after, at, or before the current one.
     */
    @Override
    public void closeTab(int position) {
        if (tabManager.tabs == null) {
            return;
        }

        if (tabManager.getTabCount() == 1) {
            openNewTab(HomeSettings.getInstance().getHome(), true);
        }

        stopSpeech();
        ThemeSettings.reset();

        for (BrowserWebView webView : tabManager.getTab(position).getItems()) {
            webView.destroy();
        }
        int current = tabManager.currentIndex;
        // A tab after the current one leaves currentIndex unchanged.
        if (position > current) {
            tabManager.removeTab(position);
            if (position != tabManager.currentIndex + 1) {
                new TabStore().saveTabs(tabManager);
            } else {
                tabManager.resetFlags();
            }
            tabBar.setSelected(tabManager.currentIndex);
            tabBar.refresh();
        } else if (position >= current) {
            dismissPopups();
            int index;
            if (position == tabManager.getTabCount() - 1) {
                tabManager.removeCurrentTab();
                tabManager.resetFlags();
                index = tabManager.currentIndex - 1;
            } else {
                tabManager.removeCurrentTab();
                tabManager.resetFlags();
                index = tabManager.currentIndex;
            }
            selectTab(index);
        } else {
            // Removing an earlier tab shifts the current one down. Example: current 2, close 0:
            // currentIndex becomes 1.
            tabManager.removeTab(position);
            if (position != --tabManager.currentIndex) {
                new TabStore().saveTabs(tabManager);
            } else {
                tabManager.resetFlags();
            }
            tabBar.setSelected(tabManager.currentIndex);
            tabBar.refresh();
        }

        addressBar.setWindow(tabManager.getTabCount());
    }

    @Override
    public void showTopDownloadProgress(long id, String url, String name) {
        browserController.notifyTabListener(topBar, id, url, name);
    }

    /**
     * Refreshes the toolbar and discards pending pages once a download begins from one of them.
     */
    public void clearPending(BrowserWebView webView) {
        updateToolbar();
        removeAllWebViews();
    }

    /**
     * Ignored while the page is still loading. Types 2, 3, 4 and 11 enable read, image, catalog
     * and sniffer modes in the session; type 10 replaces the page with the pending URL.
     */
    @Override
    public void onResourceFound(BrowserWebView webView, int type) {
        if (webView == null) {
            return;
        }
        PageSession session = webView.getSession();
        if (session.isProgressing()) {
            return;
        }
        switch (type) {
            case 2:
                session.setReadModeEnabled(true);
                break;
            case 3:
                session.setImageModeEnabled(true);
                break;
            case 4:
                session.setCatalogModeEnabled(true);
                break;
            case 11:
                session.setSnifferEnabled(true);
                break;
        }
        updateToolbarState(tabManager.getCurrentTab(), webView);
        if (type == 10) {
            replaceCurrentPage(ThemeSettings.getPendingUrl());
        }
    }

    @Override
    public void handleText(String text) {
        browserController.handleLinkClick(getCurrentUrl(), text);
    }

    /**
     * The client is reused and given the new URL and mode each time. The view is built once with a
     * "meta" bridge whose translated HTML feeds processPage, and its progress drives the main
     * progress bar.
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected void prepareHiddenWebView(String url, int type) {
        if (pageLoader == null) {
            pageLoader = new ReaderWebViewClient(this, this);
        }
        pageLoader.setUrlAndMode(url, type);

        if (hiddenWebView == null) {
            hiddenWebView = new RuleWebView(this);
            hiddenWebView.setWebViewClient(pageLoader);
            TransHtmlBridge jsBridge = new TransHtmlBridge();
            jsBridge.setTransListener(new TransHtmlBridge.TransHtmlListener() {
                @Override
                public void onHtmlTranslated(String url, String title, String html) {
                    BrowserActivity.this.processPage(url, title, html);
                }
            });
            hiddenWebView.addJavascriptInterface(jsBridge, "meta");

            ReaderChromeClient.ProgressListener progressListener = new ReaderChromeClient.ProgressListener() {
                @Override
                public void onProgress(int progress) {
                    BrowserActivity.this.progressBar.setProgress(progress);
                }
            };
            ReaderChromeClient chromeClient = new ReaderChromeClient();
            chromeClient.setProgressListener(progressListener);
            hiddenWebView.setWebChromeClient(chromeClient);
        } else {
            // JavaScript is turned back on because showCatalog, showImages and showChapter turn it
            // off after each extraction.
            hiddenWebView.setJsEnabled(true);
        }

        hiddenWebView.setWebView(url);
    }

    @Override
    public void loadData(String url, String data) {
        loadData(url, data, tabManager.currentIndex);
    }

    /**
     * Dispatches on pendingType to the worker-thread builders; modes with no case here do nothing.
     */
    public void processPage(String url, String title, String html) {
        switch (pendingType) {
            case 1:
                parseCatalog(url, title, html);
                break;
            case 2:
                downloadChapter(url, title, html);
                break;
            case 3:
                parseImages(url, title, html);
                break;
            case 5:
                sniffMedia(url, title, html);
                break;
        }
    }

    @Override
    public void goBack(boolean ignoreHistory) {
        goBack(ignoreHistory, true);
    }

    @Override
    public void setSwipeBackForward(boolean canGoBack, boolean canGoForward) {
        this.canSwipeBack = canGoBack;
        this.canSwipeForward = canGoForward;
    }

    @Override
    public void showUrlActions() {
        browserController.showContextMenu(containerLayout);
    }

    @Override
    public void reloadPage() {
        BrowserWebView webView = tabManager.getCurrentItem();
        if (webView == null) {
            return;
        }
        if (UrlUtil.isHomeUrl(webView.getUrl())) {
            refreshHome();
        } else {
            webView.reload();
        }
    }

    @Override
    public void selectTab(int position) {
        hidePanels(false);
        stopSpeech();
        ThemeSettings.reset();

        tabManager.currentIndex = position;
        dismissPopups();
        tabPager.setCurrentItem(position);

        Tab tab = tabManager.getTab(position);
        tabBar.setSelected(tabManager.currentIndex);
        switchToPage(tab, tabManager.getCurrentItem());
    }

    public void cacheTab(BrowserWebView webView) {
        browserController.onTabActivated(webView);
    }

    @Override
    public void speak(String text) {
        if (!SpeechService.running) {
            speechState = 0;
        }

        if (speechState == 2) {
            SpeechService.sendResume(this);
        } else {
            startSpeech(text);
        }
    }

    @Override
    public void playVideo(String url, String title) {
        playVideo(url, title, true);
    }

    @Override
    public void setSwipeEnabled(boolean enabled) {
        this.swipeEnabled = enabled;
    }

    /**
     * ignoreHistory skips WebView history and moves between page views only. At the first page it
     * closes the tab when others exist, and exits in single-tab or startup mode; otherwise nothing
     * happens.
     */
    public void goBack(boolean ignoreHistory, boolean animate) {
        if (!closePopups()) {
            return;
        }
        stopLoading();
        stopSpeech();
        ThemeSettings.reset();

        BrowserWebView webView = tabManager.getCurrentItem();
        if (webView == null || tabManager.tabs == null || tabManager.getTabCount() == 0) {
            return;
        }

        Tab tab = tabManager.getCurrentTab();
        if (tab != null) {
            int position = tab.getPosition();
            ScrollHideViewPager pager = (ScrollHideViewPager) tab.getView();

            if (!ignoreHistory && webView.canGoBack()) {
                webView.goBack();
                refreshPage(tab, webView);
            } else if (position > 0) {
                dismissPopups();
                position--;
                pager.setCurrentItem(position, animate);
                tab.setPosition(position);
                switchToPage(tab, tab.getItems().get(position));
            } else if (position == 0) {
                if (tabManager.getTabCount() > 1) {
                    closeTab(tabManager.currentIndex);
                } else if (isSingleTab || isStartupPage) {
                    exit();
                }
            }
        }
    }

    /**
     * The tab list shows only when no other layer had to be closed first.
     */
    @Override
    public void showTabBar() {
        if (closePopups()) {
            addressBar.setLight(ThemeSettings.isNightMode());
            addressBar.setButtonsEnabled(true);
            shadowView.show(true);
            topBar.setExpanded(true);
            tabBar.showWithAnimation(true);
        }
    }

    /**
     * The reader's background colour applies only in day mode on read URLs or app-scheme titles;
     * everything else uses the theme colour.
     */
    public int getPageColor(String url, String title) {
        if (!ThemeSettings.isNightMode() && (UrlUtil.isReadUrl(url) || UrlUtil.isAppScheme(title))) {
            return Color.parseColor(ReadSettings.getInstance().getBackgroundColor());
        }
        return ThemeSettings.getThemeColor();
    }

    @Override
    public void showMoreMenu() {
        browserController.openSettings();
    }

    @Override
    public void showAdBlockSettings() {
        IntentUtil.openActivity(this, AdbSettingActivity.class);
    }

    @Override
    public void shareWithFriend() {
        new ShareHelper(this).shareCurrentPage(false);
    }

    /**
     * The bottom bar's guide tip holds the toolbars in place while it shows, as the top bar's
     * guide does (onGuideChanged).
     */
    @Override
    public void setGuideShowing(boolean showing) {
        updateLayout(showing);
    }

    /**
     * The home page search box's action icon scans a QR code; the result loads (onMenuResult).
     */
    @Override
    public void onActionIconClick() {
        actionHandler.startCapture();
    }

    /**
     * Opens the app link the page asked for, as forward type 17 does (its confirmation).
     */
    @Override
    public void openInApp() {
        addressBar.bookmarkCurrent();
    }

    /**
     * Forward type 7 (a chapter page) saves the chapter for local reading, as the reader menu's save entry.
     */
    @Override
    public void launchApp() {
        evaluateScript(PageScripts.getInstance().saveTxtCode());
    }

    /**
     * Forward type 5 (a picture page) opens the reader settings panel.
     */
    @Override
    public void launchAltApp() {
        showReaderSettings();
    }

    @Override
    public void openPageInNewWindow() {
        openInNewTab(getCurrentUrl());
    }

    public void prepareToolbars(BrowserWebView webView) {
        if (webView == null) {
            return;
        }
        prepareToolbarUrl(webView.getUrl());
    }

    /**
     * The ad-block counter's and the page menu's entries (TopBarView.showAdbMenu, showTopRightMenu)
     * for the current page: the host's white-list and third-party rules toggle, and the page's
     * logs show in a list.
     */
    private void runMenuAction(String action) {
        BrowserWebView webView = tabManager.getCurrentItem();
        if (webView == null) {
            return;
        }
        String url = webView.getUrl();
        String host = UrlUtil.getHost2(url);
        AdBlockRules rules = AdBlockRules.getInstance();
        switch (action) {
            // White-list and third-party blocking toggle per host as rules named host plus a
            // suffix; topBar.resetState shows the new state.
            case "adb:whitelist":
                if (rules.isWhiteListed(host)) {
                    rules.removeRuleSimple(host + "==white-list");
                } else {
                    rules.addRuleWithSource(host + "==white-list", url);
                }
                topBar.resetState();
                break;
            case "adb:3pblock":
                if (rules.is3pBlocked(host)) {
                    rules.removeRuleSimple(host + "==3p-block");
                } else {
                    rules.addThirdPartyBlock(host, url);
                }
                topBar.resetState();
                break;
            case "adb:showintercepted":
                // Intercepted request URLs come as plain strings, so no key is passed; the log and
                // console entries are objects shown by one field.
                showEntries(R.string.adb_mode_log, webView.getLog().getReadUrlsJson(), null);
                break;
            case "adb:markselect":
                evaluateScript("javascript:metaAddMarkAdRule();");
                break;
            case "topright:showlogcat":
                showEntries(R.string.top_menu_log, webView.getLog().toJson(), "url");
                break;
            case "topright:showconsole":
                showEntries(R.string.top_menu_console, webView.getConsole().toJsonArray(), "message");
                break;
            case "topright:showcode":
                loadUrl("meta:page");
                break;
        }
    }

    /**
     * A list of the entries of a JSON array the page's bridge gives (web/JsBridge): strings, or
     * objects shown by one field.
     */
    private void showEntries(int title, String json, String key) {
        // A malformed array only prints a stack trace, and no dialog opens.
        try {
            JSONArray array = new JSONArray(json);
            String[] items = new String[array.length()];
            for (int i = 0; i < items.length; i++) {
                items[i] = key == null ? array.getString(i) : array.getJSONObject(i).getString(key);
            }
            ListDialog dialog = new ListDialog(this);
            dialog.setTitle(title);
            dialog.setItems(items);
            dialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void evaluateScript(String script) {
        BrowserWebView webView = tabManager.getCurrentItem();
        if (webView != null) {
            browserController.runScript(webView, script);
        }
    }

    @Override
    public void extractChapter() {
        // Chapter extraction runs only on http or file pages not already showing reader content.
        if (UrlUtil.isHttpOrFileUrl(getCurrentUrl()) && !UrlUtil.isAppScheme(getCurrentTitle())) {
            startExtraction(2);
        }
    }

    /**
     * ACTION_DOWN stores the touch origin in ReaderLayout; ACTION_POINTER_DOWN is ignored so a
     * second finger does not reset it. The event always goes on to super, so pages still receive
     * every touch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int actionMasked = event.getActionMasked();
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            ReaderLayout.setPageWidth(event.getX());
            ReaderLayout.setPageHeight(event.getY());
        } else if (actionMasked != MotionEvent.ACTION_POINTER_DOWN) {
            // A move does something only with the slide setting on and a page that has enabled
            // swiping.
            if (actionMasked == MotionEvent.ACTION_MOVE) {
                if (AppSettings.getInstance().isSlide() && swipeEnabled) {
                    touchDeltaX = event.getX() - ReaderLayout.getPageWidth();
                    touchDeltaY = event.getY() - ReaderLayout.getPageHeight();
                    touchDistance = Math.abs(touchDeltaX);

                    // Decide the swipe direction once, on the first mostly horizontal move
                    if (!swipeActive && touchDistance > Math.abs(touchDeltaY)) {
                        // Back takes precedence over forward, then a tab drag; the tab drag hands
                        // the gesture to the tab pager.
                        swipeActive = true;
                        if (canSwipeBack && touchDeltaX > 0.0F) {
                            backSwipeImage.setVisibility(View.VISIBLE);
                        } else if (canSwipeForward && touchDeltaX < 0.0F) {
                            forwardSwipeImage.setVisibility(View.VISIBLE);
                        } else if (canDragLeftTab && touchDeltaX > 0.0F || canDragRightTab && touchDeltaX < 0.0F) {
                            dismissPopups();
                            ScrollHideViewPager.setTouch(true);
                        }
                    }
                    // Indicators follow the finger only up to the threshold, then stay put.
                    if (swipeActive && touchDistance <= swipeThreshold) {
                        if (canSwipeBack && touchDeltaX > 0.0F) {
                            backSwipeImage.setTranslationX(touchDeltaX);
                        } else if (canSwipeForward && touchDeltaX < 0.0F) {
                            forwardSwipeImage.setTranslationX(touchDeltaX);
                        }
                    }
                }
            } else if (actionMasked == MotionEvent.ACTION_UP) {
                lastTouchTime = System.currentTimeMillis();
                // Example: threshold 150 pixels, a rightward drag of 200 with canSwipeBack:
                // goBack(false) runs. A 120-pixel drag does nothing.
                if (AppSettings.getInstance().isSlide() && swipeEnabled && swipeActive && touchDistance >= swipeThreshold) {
                    if (canSwipeBack && touchDeltaX > 0.0F) {
                        goBack(false);
                    } else if (canSwipeForward && touchDeltaX < 0.0F) {
                        goForward();
                    }
                }
                resetSwipeState();
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Discards pending pages and stops both the hidden loader and the given page.
     */
    public void stopLoading(BrowserWebView webView) {
        updateToolbar();
        removeAllWebViews();
        if (hiddenWebView != null) {
            hiddenWebView.stopLoading();
        }
        if (webView != null) {
            webView.stopLoading();
        }
    }

    @Override
    public void showTitle(String title) {
        topBar.showTitle(title);
    }

    /**
     * Does nothing unless the dim shadow is showing, as every panel here opens with it. Each open
     * panel is closed and the home styling restored.
     */
    @Override
    public void hidePanels(boolean animate) {
        if (shadowView.isShowing()) {
            updateHomeStyle(true);
            tabPager.resetScroll();

            if (tabBar != null && tabBar.isShowing()) {
                tabBar.hideWithAnimation(animate);
            }
            if (bottomMenuView != null && bottomMenuView.isShowing()) {
                bottomMenuView.hidePanel();
            }
            if (sideMenuView != null && sideMenuView.isShowing()) {
                sideMenuView.hide(animate);
            }
            if (linkListView != null && linkListView.isShowing()) {
                linkListView.hide();
            }
            shadowView.hide();
        }
    }

    @Override
    public void extractCatalog() {
        // Catalogs are extracted only from http or file pages.
        if (!UrlUtil.isHttpOrFileUrl(getCurrentUrl())) {
            return;
        }
        startExtraction(1);
    }

    @Override
    public void stopLoading() {
        stopLoading(tabManager.getCurrentItem());
    }

    @Override
    public void openInNewTab(String url) {
        openNewTab(url, true);
    }

    @Override
    public void showFindBar(boolean keyboard) {
        BrowserWebView webView = tabManager.getCurrentItem();
        if (webView != null && !UrlUtil.isHomeUrl(webView.getUrl())) {
            expandTopBar();
            if (overlayView == null) {
                overlayView = new FindBar(this, new FindBar.FindListener() {
                    @Override
                    public void onClosed() {
                        BrowserActivity.this.showToolbars(false);
                    }

                    @Override
                    public void onOpened() {
                        BrowserActivity.this.hideToolbars(false);
                    }
                });
                overlayView.setBackgroundColor(getPageColor(getCurrentUrl(), getCurrentTitle()));
                containerLayout.addView(overlayView);
            }
            overlayView.show(webView, keyboard);
        }
    }

    @Override
    public void updateToolbar() {
        updateCurrentToolbar(tabManager.getCurrentItem());
    }

    @Override
    public void runPendingAction() {
        actionHandler.runPendingAction();
    }

    /**
     * pendingType is set before the page script runs, so handlers of the returned HTML see the
     * right mode.
     */
    protected void startExtraction(int type) {
        pendingType = type;
        evaluateScript(ReaderScripts.getInstance().transHtmlCode());
    }

    @Override
    public void download(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        DownloadHelper helper = new DownloadHelper(this);
        helper.setCallback(historyListener);
        helper.setPermissionHelper(permissionHelper);
        helper.startDownload(url, getCurrentTitle());
    }

    @Override
    public void setScrollBarEnabled(boolean enabled) {
        WebView webView = tabManager.getCurrentItem();
        if (webView == null) {
            return;
        }
        webView.setVerticalScrollBarEnabled(enabled);
    }

    @Override
    public String getState() {
        return browserController.saveTabsAsJson();
    }

    @Override
    public void openInBackground(String url) {
        openNewTab(url, false);
    }

    /**
     * An exit deletes the saved state file, while a restart keeps it; exitRequested is read in
     * onDestroy.
     */
    protected void finishBrowser(boolean exit) {
        exitRequested = exit;
        if (exit) {
            new File(StoragePaths.stateFile).delete();
        }
        finish();
    }

    @Override
    public void prepareCurrentToolbar() {
        prepareToolbars(tabManager.getCurrentItem());
    }

    /**
     * May be called off the UI thread, so the work is posted. The resolved URL is cached for the
     * page and played, and the hidden loader is freed.
     */
    @Override
    public void onMediaResolved(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BrowserActivity.this.updateToolbar();
                LinkListView.addCachedLink(BrowserActivity.this.getCurrentUrl(), url);
                BrowserActivity.this.playUrl(url);
                BrowserActivity.this.destroyHiddenWebView();
            }
        });
    }

    /**
     * force is true after shortcut changes and false after a night-mode switch.
     */
    public void refreshHomePage(boolean force) {
        browserController.applyLightTheme(force);
    }

    @Override
    public void showShortcutPanel() {
        // The shortcut panel is created on demand and shown for the current page once no other
        // layer is open.
        if (closePopups()) {
            addressBar.setLight(ThemeSettings.isNightMode());
            addressBar.setButtonsEnabled(true);
            topBar.setExpanded(true);
            shadowView.show(true);
            ensureShortcutView();
            if (sideMenuView != null) {
                sideMenuView.show(tabManager.getCurrentItem());
            }
        }
    }

    @Override
    public void runInPage(String script) {
        BrowserWebView webView = tabManager.getCurrentItem();
        if (webView != null) {
            browserController.runScript(webView, script);
        }
    }

    /**
     * True on resume; false when leaving through startActivity or the home or menu key, unless
     * speech is running or the home page is shown.
     */
    public void setPageActive(boolean active) {
        browserController.applyJsSetting(tabManager.getCurrentItem(), active);
    }

    @Override
    public void playUrl(String url) {
        playVideo(url, null);
    }

    public void setTopNested(boolean nested) {
        browserController.applyNestedScrolling(nested);
    }

    @Override
    @Deprecated
    public void legacyRefresh() {
        // Reloads the current page through the controller with its user-agent handling.
        browserController.reloadWithUserAgent((WebView) tabManager.getCurrentItem());
    }

    @Override
    public void handleLongClick(String script) {
        BrowserWebView webView = tabManager.getCurrentItem();
        if (webView == null) {
            return;
        }
        longPressHandler.showJsMenu(webView, script);
    }

    /**
     * The detector's shown callback passes false and its hidden callback passes true; true makes
     * the address bar visible. The margins are then recomputed. A bottom margin is reserved only
     * in single-tab mode, with a fixed bottom bar and a true argument.
     */
    public void onKeyboardChanged(boolean hidden) {
        addressBar.setVisibility(hidden ? View.VISIBLE : View.GONE);

        BrowserWebView webView = tabManager.getCurrentItem();
        if (webView == null) {
            return;
        }

        // updateLayout restyles the page first; the margins below then replace the ones it set,
        // reserving a bottom margin only when the keyboard is hidden.
        updateLayout(webView);

        boolean[] flags = getNestedScrollFlags(webView, false);
        boolean nestTop = flags[0];
        boolean nestBottom = flags[1];
        int topMargin = nestTop ? 0 : toolbarHeight;
        int bottomMargin = !isSingleTab || nestBottom || !hidden ? 0 : toolbarHeight;
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(contentLayout.getLayoutParams());
        params.setMargins(0, topMargin, 0, bottomMargin);
        params.setBehavior(nestTop ? scrollBehavior : null);
        contentLayout.setLayoutParams(params);
    }

    /**
     * Local files and links open through the shared intent helper with permission checks.
     */
    public void openFile(String path) {
        IntentUtil.openUrl(this, permissionHelper, path);
    }

    @Override
    public void goHome() {
        // Home loads only when no layer had to be closed and the current page is not already home.
        if (closePopups() && !HomeSettings.getInstance().getHome().equals(getCurrentUrl())) {
            loadUrl(HomeSettings.getInstance().getHome());
            expandTopBar();
        }
    }

    protected void replaceCurrentPage(String url) {
        if (tabManager.getCurrentItem() == null) {
            return;
        }
        // Replace loads go to the current tab but are not treated as foreground.
        loadUrl(url, null, tabManager.currentIndex, true, null, null, null);
    }

    @Override
    @Deprecated
    public void resetWebView() {
        // Resets the current page's view state to its own URL.
        tabManager.getCurrentItem().setWebView(getCurrentUrl());
    }

    /**
     * Builds the chrome in z-order: top bar, tab list, bottom bar and input view are added to
     * containerLayout in that order, which ensureLinkListView and the other panels rely on when
     * inserting below the last children.
     */
    public void findViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
        containerLayout = (ContainerLayout) findViewById(R.id.container_layout);
        topBar = new TopBarView(this, isSingleTab, isStartupPage);
        containerLayout.addView(topBar);
        contentLayout = (RelativeLayout) findViewById(R.id.content_layout);
        tabPager = (TabViewPager) findViewById(R.id.view_page);
        shadowView = (ShadowView) findViewById(R.id.shadow_view);
        // 127 of 255 makes the shadow about half transparent.
        shadowView.getBackground().mutate().setAlpha(127);
        webContainer = (FrameLayout) findViewById(R.id.web_container);
        seekView = (SeekView) findViewById(R.id.seek_view);
        seekView.setBrowserListener(this);
        backSwipeImage = (ImageView) findViewById(R.id.back_swipe);
        forwardSwipeImage = (ImageView) findViewById(R.id.forward_swipe);
        progressBar = (AnimProgressBar) findViewById(R.id.progress_bar);
        tabBar = new SlideListPanel(this, this);
        containerLayout.addView(tabBar);
        addressBar = new BottomToolbar(this, this, browserController);
        containerLayout.addView(addressBar);
        inputView = new InputView(this);
        containerLayout.addView(inputView);
        // Applies the fullscreen setting and the first layout pass once the views exist.
        updateStatusBar();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 10001 is the file chooser, 10003 the menu result, 10005 the permission settings screen
        // and 103 the install flow; other codes go to super.
        if (requestCode == 10001) {
            onFileChooserResult(resultCode, data);
        } else if (requestCode == 10003) {
            onMenuResult(resultCode, data);
        } else if (requestCode == 10005) {
            permissionHelper.onSettingsReturn(requestCode);
        } else if (requestCode == 103) {
            onInstallResult(resultCode);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The keyboard detector is turned off in landscape and back on in portrait.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                screenRotationHelper.setEnabled(false);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                screenRotationHelper.setEnabled(true);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gestureDetector = new GestureDetector(this, new GestureListener());
        screenRotationHelper = new SoftKeyboardDetector(this);

        // A recreated activity does not rebuild its browser state here; it restarts through the
        // splash screen and returns before the keyboard detector is attached to views that were
        // never built.
        if (savedInstanceState == null) {
            initBrowser();
        } else {
            restartFromSplash();
            return;
        }

        screenRotationHelper.init(containerLayout);
        screenRotationHelper.attachListener();
        // The shown callback passes false and the hidden callback true, matching
        // onKeyboardChanged's argument.
        screenRotationHelper.setOnKeyboardShown(new Runnable() {
            @Override
            public void run() {
                BrowserActivity.this.onKeyboardChanged(false);
            }
        });
        screenRotationHelper.setOnKeyboardHidden(new Runnable() {
            @Override
            public void run() {
                BrowserActivity.this.onKeyboardChanged(true);
            }
        });
        registerDownloadReceiver();
    }

    @Override
    public void onDestroy() {
        // Releases the receiver, the speech binding, both helper WebViews and every page of every
        // tab.
        super.onDestroy();

        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }

        if (speechBound) {
            unbindService(speechConnection);
            speechBound = false;
        }

        if (hiddenWebView != null) {
            hiddenWebView.destroy();
            hiddenWebView = null;
        }
        if (tempWebView != null) {
            tempWebView.destroy();
            tempWebView = null;
        }

        List<Tab> tabs = tabManager.tabs;
        if (tabs != null) {
            Iterator<Tab> iterator = tabs.iterator();
            while (iterator.hasNext()) {
                for (BrowserWebView webView : iterator.next().getItems()) {
                    if (webView != null) {
                        webView.destroy();
                    }
                }
            }
        }

        // After an explicit exit in normal mode the process is ended as well.
        if (!isSingleTab && !isStartupPage && exitRequested) {
            System.exit(0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the innermost layer first: shortcut editing, panels, input, find bar, then
        // the action or menu bars. Only when none is open does it navigate, close a tab or start
        // the exit.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (customView != null) {
                return false;
            }
            if (ShortcutAdapter.isEditing()) {
                exitShortcutEditing();
                return true;
            }
            if (shadowView.isShowing()) {
                hidePanels();
                return true;
            }
            if (inputView.isShowing()) {
                inputView.hide();
                return true;
            }
            if (overlayView != null && overlayView.isShowing()) {
                overlayView.hide();
                return true;
            }
            boolean actionsShown = toolbarPanel != null && toolbarPanel.isShowing();
            boolean menuShown = menuPanel != null && menuPanel.isShowing();
            if (!actionsShown && !menuShown) {
                BrowserWebView current = tabManager.getCurrentItem();
                // Example: tab 0 with no history and two tabs: the first test fails and tab 0 is
                // closed. A single tab with no history reaches onBackExit.
                if (tabManager.getCurrentIndex() > 0 || current != null && current.canGoBack()) {
                    goBack(false);
                    return true;
                }
                if (tabManager.getCurrentIndex() == 0 && tabManager.getTabCount() > 1) {
                    closeTab(tabManager.currentIndex);
                    return true;
                }
                onBackExit();
                return true;
            }
            if (actionsShown) {
                toolbarPanel.hideBar();
            }
            if (menuShown) {
                menuPanel.hide();
            }
            return true;
        }
        // With the volume-turn setting on and no speech running, volume up and down scroll the
        // page through the page's meta object.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && AppSettings.getInstance().isVoiceTurn() && !ThemeSettings.isSpeaking()) {
            evaluateScript("meta.scroll(false);");
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && AppSettings.getInstance().isVoiceTurn() && !ThemeSettings.isSpeaking()) {
            evaluateScript("meta.scroll(true);");
            return true;
        }
        // Home and menu keys deactivate the page unless speech runs or home is shown; the key
        // still goes to super.
        if ((keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_MENU)
                && !ThemeSettings.isSpeaking() && !UrlUtil.isHomeUrl(getCurrentUrl())) {
            setPageActive(false);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents carrying a URL or a query are handled, so a plain relaunch keeps the
        // current tabs.
        if (!TextUtils.isEmpty(intent.getDataString()) || !TextUtils.isEmpty(intent.getStringExtra("query"))) {
            handleIntent(intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (permissionHelper.onPermissionResult(requestCode, permissions, grantResults)) {
            // 104 reloads the page that needed the permission; 105 resumes the action handler's
            // pending action.
            if (requestCode == 104) {
                reloadCurrentPage();
            } else if (requestCode == 105) {
                actionHandler.runPendingAction();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // System auto-rotate is read again on each resume for updateOrientationListener.
        accelerometerRotation = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
        setPageActive(true);

        if (nightMode != ThemeSettings.isNightMode()) {
            applyNightMode();
        }

        ThemeSettings.onLoad();

        // Each ActionState check gates one refresh; they run in this order, and the document
        // reload applies only outside single-tab mode and on meta:document.
        if (ActionState.getInstance().takeFour()) {
            resetMenuPanel();
        }
        if (ActionState.getInstance().takeOne()) {
            refreshShortcuts();
        }
        if (ActionState.getInstance().takeTwo()) {
            updateLayout(tabManager.getCurrentItem());
        }
        if (ActionState.getInstance().takeSeven()) {
            browserController.enableJsForTabs(HideScripts.getInstance().getHideUrl());
        }
        if (!isSingleTab && ActionState.getInstance().takeFive() && "meta:document".equals(getCurrentUrl())) {
            BrowserWebView webView = tabManager.getCurrentItem();
            if (webView != null) {
                webView.reload();
            }
        }
        if (ActionState.getInstance().takeThree()) {
            syncPage();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Tabs and the ad-block counter are saved whenever the system saves state.
        new TabStore().saveTabs(tabManager);
        AdBlockSettings.getInstance().saveCount();
    }

    /**
     * The new home tab is appended last, then the loop removes every earlier tab from the top
     * down. Example: 3 tabs grow to 4, tabs 2, 1 and 0 are removed, and the home tab ends at index
     * 0.
     */
    @Override
    public void closeOtherTabs() {
        openNewTab(HomeSettings.getInstance().getHome(), true);
        for (int i = tabManager.getTabCount() - 2; i >= 0; i--) {
            for (BrowserWebView webView : tabManager.getTab(i).getItems()) {
                webView.destroy();
            }
            tabManager.removeTab(i);
        }
        tabManager.resetFlags();
        tabManager.currentIndex = 0;
        tabPager.setCurrentItem(0);

        tabBar.setSelected(0);
        tabBar.refresh();
        switchToPage(tabManager.getCurrentTab(), tabManager.getCurrentItem());

        addressBar.setWindow(tabManager.getTabCount());
    }

    /**
     * The first press shows a toast and starts a 2000 ms window; a second press inside it, or any
     * press in single-tab or startup mode, exits.
     */
    public void onBackExit() {
        if (!isSingleTab && !isStartupPage && System.currentTimeMillis() - lastBackTime > 2000L) {
            ToastUtil.showCustomToast(this, R.string.back_exit);
            lastBackTime = System.currentTimeMillis();
        } else {
            finishBrowser(true);
        }
    }

    @Override
    public void hidePanels() {
        hidePanels(true);
    }

    /**
     * Falls back to the URL when the title is empty, and to an empty string when no page exists.
     */
    protected String getCurrentTitle() {
        BrowserWebView webView = tabManager.getCurrentItem();
        if (webView == null) {
            return "";
        }
        String title = webView.getTitle();
        return TextUtils.isEmpty(title) ? getCurrentUrl() : title;
    }

    @Override
    public void showMenuPanel() {
        BrowserWebView webView = tabManager.getCurrentItem();
        if (webView == null) {
            return;
        }

        // The menu bar is created once with the page colour and rebound to the current page on
        // each call.
        if (menuPanel == null) {
            menuPanel = new TopActionBar(this);
            menuPanel.setBackgroundColor(getPageColor(getCurrentUrl(), getCurrentTitle()));
            containerLayout.addView(menuPanel);
        }
        menuPanel.bind(webView);
    }

    /**
     * Returns an empty string rather than null, so callers can compare and test it directly.
     */
    protected String getCurrentUrl() {
        WebView webView = tabManager.getCurrentItem();
        if (webView == null) {
            return "";
        }
        String url = webView.getUrl();
        return TextUtils.isEmpty(url) ? "" : url;
    }

    /**
     * Like goForward, but it closes no layers and ignores WebView history, moving only to the next
     * page view.
     */
    @Override
    public void goForwardInTab() {
        stopLoading();
        stopSpeech();

        BrowserWebView webView = tabManager.getCurrentItem();
        if (tabManager.tabs != null && tabManager.getTabCount() != 0) {
            webView.getSession().setReplace(false);
            Tab tab = tabManager.getCurrentTab();
            if (tab != null) {
                int position = tab.getPosition();
                if (position < tab.getItems().size() - 1) {
                    position++;
                    tab.setPosition(position);
                    switchToPage(tab, tab.getItems().get(position));
                }
            }
        }

        if (ThemeSettings.getPendingUrl() != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    BrowserActivity.this.replaceCurrentPage(ThemeSettings.getPendingUrl());
                }
            }, 200L);
        }
    }

    /**
     * Order matters. The layout must exist before findViews. resetFlags sets isSingleTab before
     * TopBarView is built with it. Tabs are restored before the intent may add to them.
     */
    public void initBrowser() {
        setContentView(R.layout.activity_browser);
        resetFlags();
        findViews();
        bindListeners();
        initTabs();
        handleIntent(getIntent());
        applyNightMode();

        if (!isSingleTab) {
            if (!AppSettings2.getInstance().isAgreement()) {
                new WebDialogHandler(this).showUserAgreement();
            } else if (permissionHelper.ensureStoragePermission()) {
                browserController.checkUpdate(historyListener);
            }
        }
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        if (!ThemeSettings.isSpeaking() && !UrlUtil.isHomeUrl(getCurrentUrl())) {
            setPageActive(false);
        }
    }

    @Override
    public void resetTabPager() {
        tabPager.resetScroll();
    }

    /**
     * On connect the service receives callbacks. A missing engine opens the TTS settings, state
     * changes are recorded, finishing unbinds once, and completion refreshes through the
     * controller.
     */
    protected void initSpeechConnection() {
        speechConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                ((SpeechService.LocalBinder) binder).getService().setCallback(new SpeechService.SpeechCallback() {
                    @Override
                    public void onNoEngine() {
                        BrowserActivity.this.browserController.openTtsSettings();
                    }

                    @Override
                    public void onTimer(int progress) {
                    }

                    @Override
                    public void onInitFailed() {
                    }

                    @Override
                    public void onStateChanged(int state) {
                        BrowserActivity.this.speechState = state;
                    }

                    @Override
                    public void onFinish() {
                        if (BrowserActivity.this.speechBound) {
                            BrowserActivity.this.unbindService(BrowserActivity.this.speechConnection);
                            BrowserActivity.this.speechBound = false;
                        }
                    }

                    @Override
                    public void onSpeechDone() {
                        BrowserActivity.this.browserController.refreshOnUiThread();
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
    }

    @Override
    public void exit() {
        finishBrowser(true);
    }

    /**
     * Created once. It is inserted below the last two children, or three once the find bar exists,
     * so it stays under those views.
     */
    protected void ensureLinkListView() {
        if (linkListView != null) {
            return;
        }
        linkListView = new LinkListView(this, this);
        linkListView.setBackgroundColor(getPageColor(getCurrentUrl(), getCurrentTitle()));
        ViewGroup container = containerLayout;
        container.addView(linkListView, container.getChildCount() - (overlayView == null ? 2 : 3));
    }

    @Override
    public void extractImages() {
        HtmlPageBuilder.clearSeenImages();
        if (UrlUtil.isHttpOrFileUrl(getCurrentUrl()) && !UrlUtil.isAppSchemeAlt(getCurrentTitle())) {
            startExtraction(3);
        }
    }

    /**
     * Created once and inserted at the same depth as the link list.
     */
    protected void ensureShortcutView() {
        if (sideMenuView != null) {
            return;
        }
        sideMenuView = new ShortcutPagerView(this, this);
        sideMenuView.setBackgroundColor(getPageColor(getCurrentUrl(), getCurrentTitle()));
        ViewGroup container = containerLayout;
        container.addView(sideMenuView, container.getChildCount() - (overlayView == null ? 2 : 3));
    }

    /**
     * Closes at most one layer per call, in the order shadow panels, input, find bar, shortcut
     * editing. It returns true only when nothing was open, which callers use as permission to go
     * on.
     */
    public boolean closePopups() {
        if (shadowView.isShowing()) {
            hidePanels();
            return false;
        }
        if (inputView != null && inputView.isShowing()) {
            inputView.hide();
            return false;
        }
        if (overlayView != null && overlayView.isShowing()) {
            overlayView.hide();
            return false;
        }
        if (ShortcutAdapter.isEditing()) {
            exitShortcutEditing();
            return false;
        }
        return true;
    }

    /**
     * Resets the mode flag before findViews builds the top bar with it.
     */
    protected void resetFlags() {
        isSingleTab = false;
    }

    /**
     * The reader settings panel is created once with the page colour, placed like the other
     * panels, and then shown.
     */
    @Override
    public void showReaderSettings() {
        if (closePopups()) {
            topBar.setExpanded(true);
            shadowView.show(true);
            if (bottomMenuView == null) {
                bottomMenuView = new ReaderSettingsView(this, this);
                bottomMenuView.setBackgroundColor(getPageColor(getCurrentUrl(), getCurrentTitle()));
                ViewGroup container = containerLayout;
                container.addView(bottomMenuView, container.getChildCount() - (overlayView == null ? 2 : 3));
            }
            bottomMenuView.showPanel();
        }
    }

    /**
     * Feeds the top bar's behavior an upward pre-scroll of its full height, which brings a
     * collapsed bar fully back, and puts the bottom bar back in place.
     */
    public void expandTopBar() {
        dismissPopups();
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) topBar.getLayoutParams()).getBehavior();
        if (behavior != null) {
            behavior.onNestedPreScroll(containerLayout, topBar, contentLayout, 0, 0 - topBar.getHeight(), new int[]{0, 0}, 0);
        }
        addressBar.setTranslationY(0.0F);
    }

    @Override
    public boolean dismissPopups() {
        return browserController.dismissPopups();
    }

    /**
     * Opens the splash screen and finishes without an exit, so the saved state file is kept.
     */
    protected void restartFromSplash() {
        startActivity(new Intent(this, SplashActivity.class));
        finishBrowser(false);
    }

    /**
     * Only flings matter: a vertical fling faster than 3000 px/s on a page more than twice the
     * viewport's height shows the seek bar. Every method returns false, so the page handles the
     * gesture too.
     */
    private class GestureListener implements GestureDetector.OnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
            WebView webView = BrowserActivity.this.tabManager.getCurrentItem();
            if (webView != null) {
                // Example: content height 1000 at scale 3 gives 3000 pixels, which exceeds 2 ×
                // 1200 for a 1200-pixel viewport, so a fast fling shows the seek bar.
                int contentHeight = (int) (webView.getContentHeight() * webView.getScale());
                int height = BrowserActivity.this.contentLayout.getHeight();
                if (Math.abs(velocityY) > 3000.0F && contentHeight > height * 2) {
                    BrowserActivity.this.seekView.showAnimated();
                }
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent event) {
        }

        @Override
        public boolean onScroll(MotionEvent start, MotionEvent end, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent event) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return false;
        }
    }

    /**
     * Black layer over the decor view for fullscreen video; it consumes every touch so none reach
     * the browser beneath.
     */
    protected class FullscreenContainer extends FrameLayout {

        public FullscreenContainer(Context context) {
            super(context);
            setBackgroundColor(context.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return true;
        }
    }

    /**
     * One instance per page; lastOrientation remembers the orientation from before fullscreen so
     * onHideCustomView can restore it.
     */
    protected class ChromeClient extends WebChromeClient {

        private int lastOrientation;
        private BrowserWebView tab;

        ChromeClient(BrowserWebView webView, String url, boolean foreground) {
            this.tab = webView;
        }

        @Override
        public View getVideoLoadingProgressView() {
            FrameLayout layout = new FrameLayout(BrowserActivity.this);
            layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            return layout;
        }

        @Override
        public void onCloseWindow(WebView window) {
            BrowserActivity.this.goBack(false);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            if (AppConfig.getInstance().isConsoleEnabled()) {
                tab.getConsole().addMessage(consoleMessage);
            }
            return true;
        }

        /**
         * Returning false refuses new windows, so pages cannot open popup windows.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            return false;
        }

        /**
         * Allowing grants location to the origin without remembering it, after requesting the app
         * permission; cancel and back deny it.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            tab.logConsole("onGeolocationPermissionsShowPrompt\uff1a" + origin);
            new AlertDialog.Builder(BrowserActivity.this)
                    .setTitle(origin)
                    .setMessage("This site wants to use your location.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BrowserActivity.this.permissionHelper.ensureLocationPermission();
                            callback.invoke(origin, true, false);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, false, false);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            callback.invoke(origin, false, false);
                        }
                    })
                    .show();
        }

        /**
         * Restores portrait (orientation value 1) only when fullscreen started in portrait and the
         * device is now landscape. Orientation and fullscreen are reset before the null check, so
         * they are restored even when no video is shown.
         */
        @Override
        public void onHideCustomView() {
            int orientation = BrowserActivity.this.getResources().getConfiguration().orientation;
            if (lastOrientation == Configuration.ORIENTATION_PORTRAIT && orientation == Configuration.ORIENTATION_LANDSCAPE) {
                BrowserActivity.this.setRequestedOrientation(1);
            }
            BrowserActivity.this.updateOrientationListener();
            FullScreenHelper.disableFullscreen(BrowserActivity.this);
            if (BrowserActivity.this.customView == null) {
                return;
            }

            ((FrameLayout) BrowserActivity.this.getWindow().getDecorView()).removeView(BrowserActivity.this.customViewLayout);
            BrowserActivity.this.videoGestureView.release();

            BrowserActivity.this.customViewLayout = null;
            BrowserActivity.this.videoGestureView = null;
            BrowserActivity.this.customView = null;

            BrowserActivity.this.customViewCallback.onCustomViewHidden();
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return new WebDialogHandler(BrowserActivity.this).showAlert(url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return new WebDialogHandler(BrowserActivity.this).showConfirm(url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return new WebDialogHandler(BrowserActivity.this).showPrompt(url, message, defaultValue, result);
        }

        /**
         * Reacts only for the current page and not on home. At 100 the load ends, the toolbar may
         * refresh, and history is recorded. Below 100 the progress bar follows, and past 50 the
         * entry script is injected.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            BrowserWebView currentItem = (BrowserWebView) view;
            PageSession pageSession = currentItem.getSession();
            if (BrowserActivity.this.tabManager.isCurrentItem(currentItem) && !UrlUtil.isHomeUrl(currentItem.getUrl())) {
                if (newProgress == 100) {
                    pageSession.setProgressing(false);

                    Tab currentTab = BrowserActivity.this.tabManager.getCurrentTab();
                    if (currentTab != null) {
                        // The toolbar is refreshed this way only when nothing is pending in
                        // webContainer and the page has sniffer mode or history to move through.
                        if ((pageSession.isSnifferEnabled() || currentItem.canGoBack() || currentItem.canGoForward())
                                && BrowserActivity.this.webContainer.getChildCount() == 0) {
                            BrowserActivity.this.updateToolbarState(currentTab, currentItem);
                        }
                        if (currentItem.canGoBack()) {
                            String url = currentItem.getShowUrl();
                            if (url != null) {
                                // A new URL with no forward history means the user navigated
                                // within this page, so later page views in the tab are destroyed,
                                // as addToTab does for new loads.
                                if (!url.equals(pageSession.getHistoryUrl()) && !currentItem.canGoForward()) {
                                    int position = currentTab.getPosition();
                                    int size = currentTab.getItems().size();
                                    int lastIndex = size - 1;
                                    if (position < lastIndex && size > 0) {
                                        while (lastIndex > position) {
                                            currentTab.getItems().get(lastIndex).destroy();
                                            currentTab.getItems().remove(lastIndex);
                                            lastIndex--;
                                        }
                                        currentTab.getPage().notifyDataSetChanged();
                                    }
                                }
                                // Each finished page with back history gets the type-detection
                                // script and a history entry.
                                BrowserActivity.this.browserController.runScript(currentItem, ReaderScripts.getInstance().transTypeCode(url));
                                BrowserActivity.this.addHistory(url, currentItem.getTitle());
                            }
                        } else if (currentItem.canGoForward()) {
                            BrowserActivity.this.addHistory(currentItem.getShowUrl(), currentItem.getTitle());
                        }
                    }
                } else if (pageSession.isProgressing()) {
                    BrowserActivity.this.progressBar.setProgress(newProgress);
                    if (newProgress > 50) {
                        BrowserActivity.this.injectTitleScript(tab);
                    }
                }
            }
            super.onProgressChanged(currentItem, newProgress);
        }

        /**
         * A title is the earliest sign a pending page has content, so it is moved into its tab
         * here. The session's history URL is cleared so the next finished load counts as new.
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            BrowserWebView currentItem = (BrowserWebView) view;
            currentItem.logConsole("onReceivedTitle:" + title);
            currentItem.getSession().setHistoryUrl(null);
            if (!BrowserActivity.this.isCommitted(currentItem)) {
                BrowserActivity.this.attachPendingWebView(currentItem);
            }

            String url = currentItem.getShowUrl();
            boolean isCurrent = BrowserActivity.this.tabManager.getCurrentItem() == currentItem;
            if (isCurrent) {
                BrowserActivity.this.topBar.setWebView(currentItem);
            }
            // Ad-block prompts and the entry script apply only to http or file pages; the prompt
            // shows only for the current page.
            if (!UrlUtil.isHttpOrFileUrl(url)) {
                return;
            }

            if (isCurrent) {
                AdBlockRules.getInstance().maybeShowPrompt(BrowserActivity.this, url, url);
            }
            BrowserActivity.this.injectTitleScript(currentItem);
        }

        /**
         * Fullscreen from portrait switches to landscape (orientation value 0), and the sensor
         * listener is turned off. A second request while a video is shown is refused at once.
         */
        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            if ((lastOrientation = BrowserActivity.this.getResources().getConfiguration().orientation) == Configuration.ORIENTATION_PORTRAIT) {
                BrowserActivity.this.setRequestedOrientation(0);
            }
            BrowserActivity.this.orientationController.disable();

            if (BrowserActivity.this.customView != null) {
                callback.onCustomViewHidden();
                return;
            }

            // The video fills the container, while the gesture view is inset on the right by the
            // navigation bar's offset.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(0, 0, NavigationBarUtil.getNavigationBarOffset(BrowserActivity.this), 0);

            BrowserActivity.this.getWindow().getDecorView();
            FrameLayout decorView = (FrameLayout) BrowserActivity.this.getWindow().getDecorView();
            BrowserActivity.this.customViewLayout = new FullscreenContainer(BrowserActivity.this);
            BrowserActivity.this.customViewLayout.setBackgroundColor(0xff000000);
            decorView.addView(BrowserActivity.this.customViewLayout, layoutParams);

            BrowserActivity.this.videoGestureView = new VideoGestureView(BrowserActivity.this, BrowserActivity.this);
            BrowserActivity.this.videoGestureView.addView(view, 0, layoutParams);
            BrowserActivity.this.videoGestureView.setPreOrentation(lastOrientation);
            BrowserActivity.this.customViewLayout.addView(BrowserActivity.this.videoGestureView, params);

            BrowserActivity.this.customView = view;
            FullScreenHelper.enableFullscreen(BrowserActivity.this);
            // The gesture guide is shown the first time a video goes fullscreen; showGuide
            // displays its text.
            GuideManager.getInstance().showGuideOnce(BrowserActivity.this);
            BrowserActivity.this.customViewCallback = callback;

            BrowserWebView webView = BrowserActivity.this.tabManager.getCurrentItem();
            if (webView == null) {
                return;
            }
            BrowserActivity.this.videoGestureView.setWebView(webView);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {
            // The callback is held until onActivityResult delivers request 10001; returning true
            // tells the WebView the chooser is handled.
            BrowserActivity.this.filePathCallback = filePathCallback;
            BrowserActivity.this.openFileChooser();
            return true;
        }
    }

    /**
     * One per page. host tracks the host of the page being loaded and is the context ad-block uses
     * to judge each sub-request.
     */
    protected class PageWebViewClient extends WebViewClient {

        private String host;

        PageWebViewClient(BrowserWebView webView, String url, boolean showProgress) {
            host = UrlUtil.getHost(url);
            // The toolbar shows the URL and starts progress only for foreground loads that are not
            // lazy restores.
            if (showProgress) {
                BrowserActivity.this.prepareToolbarUrl(url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            BrowserWebView webView = (BrowserWebView) view;
            // Finishing also moves a pending page into its tab, in case no title arrived first.
            if (!BrowserActivity.this.isCommitted(webView)) {
                BrowserActivity.this.attachPendingWebView(webView);
            }

            PageSession pageSession = webView.getSession();
            BrowserActivity.this.pageFinished = true;

            // Work runs only when the finished URL is the view's current one, so intermediate
            // redirects do not add history or scripts.
            if (url.equals(webView.getUrl())) {
                pageSession.setFinished(true);
                webView.logConsole("onPageFinished:" + url);
                BrowserActivity.this.addHistory(webView.getShowUrl(), webView.getTitle());
                if (BrowserActivity.this.tabManager.isCurrentItem(webView)) {
                    BrowserActivity.this.updateCurrentToolbar(webView);
                    BrowserActivity.this.topBar.refreshState();
                }
                BrowserActivity.this.ensureShortcutView();
                // The link-data script runs after each finished page, current or not.
                BrowserActivity.this.browserController.runScript(webView, UrlBuilder.getInstance().buildLinkData(webView));
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            BrowserWebView webView = (BrowserWebView) view;
            webView.logConsole("onPageStarted:" + url);

            PageSession pageSession = webView.getSession();
            // A start for the same URL as the session's is ignored, so the session's flags stay as
            // they are.
            if (pageSession.isSameUrl(url)) {
                return;
            }

            pageSession.setStartScriptInjected(false);
            pageSession.setProgressing(true);
            pageSession.setFinished(false);

            String newHost = UrlUtil.getHost(url);
            if (!newHost.equals(host)) {
                host = newHost;
            }

            // Only foreground pages update the toolbars; night mode also refreshes the tab pager's
            // pages.
            if (!pageSession.isBackground()) {
                BrowserActivity.this.prepareToolbars(webView);
                if (ThemeSettings.isNightMode()) {
                    BrowserActivity.this.tabPager.refreshPages();
                }
            }

            BrowserActivity.this.pageFinished = false;
            BrowserActivity.this.pageStartPending = false;
            // A new start clears any pending replacement URL, so a later goForward does not
            // replace this page.
            ThemeSettings.setPendingUrl(null);
        }

        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            super.onReceivedClientCertRequest(view, request);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            BrowserActivity.this.browserController.handleAuthRequest(view, handler, host, realm);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            new WebDialogHandler(BrowserActivity.this).onReceivedSslError(view, handler, error);
        }

        @Override
        @TargetApi(21)
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Both intercept overloads go through the string version, so local resources and
            // ad-block apply the same way.
            return shouldInterceptRequest(view, request.getUrl().toString());
        }

        /**
         * WebView calls this off the UI thread, so UI work is posted. Locally stored resources
         * win; requests with no page host get the default handling; blocked requests get an empty
         * response and are logged.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
            ResourceResponse resource = ResourceStore.getInstance().open2(url);
            if (resource != null) {
                return new WebResourceResponse(resource.mimeType, resource.encoding, resource.stream);
            }

            if (TextUtils.isEmpty(host)) {
                return super.shouldInterceptRequest(view, url);
            }

            boolean blocked = AdBlockRules.getInstance().shouldBlock(host, url);
            final BrowserWebView webView = (BrowserWebView) view;
            webView.getLog().markRead(url, blocked);
            if (blocked) {
                return new WebResourceResponse(null, null, null);
            }

            // Media requests are recorded for the page and reported as type 11 only when the
            // sniffer setting is on and the request is not the page itself.
            if (FileTypes.isMedia(url) && AppSettings.getInstance().isCheckSniffer()) {
                BrowserActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String pageUrl = view.getUrl();
                        if (url.equals(pageUrl)) {
                            return;
                        }
                        LinkListView.addCachedLink(pageUrl, url);
                        BrowserActivity.this.onResourceFound(webView, 11);
                    }
                });
            }
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * A URL with a site rule is always taken over: a reload when it is the same page,
         * otherwise a new load. A same-page URL without a rule loads in the view.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String destinationUrl) {
            BrowserWebView webView = (BrowserWebView) view;
            webView.logConsole("shouldOverrideUrlLoading:" + destinationUrl);
            String scheme = UrlChecker.getScheme(destinationUrl);
            String url = view.getUrl();
            boolean samePage = url.equals(destinationUrl);

            if (SiteRuleDao.getInstance().getSource(destinationUrl) != null) {
                if (samePage) {
                    webView.reload();
                } else {
                    BrowserActivity.this.loadUrl(destinationUrl);
                }
                return true;
            }
            if (samePage) {
                return false;
            }

            // Internal schemes go through loadUrl rather than the WebView.
            if (UrlChecker.isInternalScheme(scheme)) {
                BrowserActivity.this.loadUrl(destinationUrl);
                return true;
            }
            // A tap on a link (a hit-test target or a touch within 300 ms) opens the link as a new
            // page view in the tab, unless the current URL contains "/bd_page_type=1/".
            if (UrlChecker.isHttpUrl(scheme)) {
                boolean hasHitTarget = view.getHitTestResult().getExtra() != null;
                // Example: the finger lifts at time T and the navigation arrives at T+120 ms; it
                // counts as a tap and loads as a new page view.
                boolean recentTouch = System.currentTimeMillis() - BrowserActivity.this.lastTouchTime < 300L;
                boolean contains = url.contains("/bd_page_type=1/");
                if ((hasHitTarget || recentTouch) && !contains) {
                    webView.getSession().setFinished(false);
                    BrowserActivity.this.loadUrl(destinationUrl);
                    return true;
                }
                // Redirects without a tap stay in this view; the host moves to the destination so
                // ad-block judges that page's own requests, and a blocked destination is cancelled
                // and counted.
                host = UrlUtil.getHost(destinationUrl);
                if (AdBlockRules.getInstance().shouldBlock(host, destinationUrl)) {
                    webView.getLog().markRead(destinationUrl, true);
                    BrowserActivity.this.topBar.refreshState();
                    return true;
                }
                return false;
            }
            // Allowed schemes load in the view; anything else goes to the controller, whose result
            // decides whether the WebView skips the load.
            if (UrlChecker.isAllowedScheme(scheme)) {
                return false;
            }
            return BrowserActivity.this.browserController.launchIntentUrl(webView, destinationUrl);
        }
    }
}
