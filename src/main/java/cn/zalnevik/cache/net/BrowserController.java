/*
 * Runs the browser's tab and page actions for one Activity. It rebuilds saved tabs into pagers,
 * writes tab state to JSON, answers HTTP auth prompts, saves pages as web archives, hands intent
 * URLs to other apps, and switches JavaScript across tabs. It also moves a custom scrollbar and
 * refreshes home views after setting or theme changes. Most methods walk tabManager's tabs and
 * each tab's BrowserWebView list, and they send navigation back through the BrowserCallback.
 * Because they use tabManager without a null check, setTabManager must run before them.
 * restoreTabs sets the ready flag and resumeTabs consumes it.
 */
package cn.zalnevik.cache.net;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import cn.zalnevik.browser.activity.SettingActivity;
import cn.zalnevik.browser.activity.UaSettingActivity;
import cn.zalnevik.browser.view.BottomToolbar;
import cn.zalnevik.browser.view.HomeView;
import cn.zalnevik.browser.view.SlideListPanel;
import cn.zalnevik.browser.view.TopBarView;
import cn.zalnevik.browser.viewpager.ScrollHideViewPager;
import cn.zalnevik.browser.viewpager.TabViewPager;
import cn.zalnevik.browser.widget.CountdownPopup;
import cn.zalnevik.browser.widget.OpenAppDialog;
import cn.zalnevik.browser.widget.ShortcutEditDialog;
import cn.zalnevik.ui.adapter.ShortcutAdapter;
import cn.zalnevik.ui.adapter.TabPagerAdapter;
import cn.zalnevik.button.Group;
import cn.zalnevik.button.KeyValue;
import cn.zalnevik.button.Section;
import cn.zalnevik.button.Tab;
import cn.zalnevik.button.TabStack;
import cn.zalnevik.media.player.BrowserCallback;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.helper.DialogHelper;
import cn.zalnevik.helper.DownloadHelper;
import cn.zalnevik.helper.PermissionHelper;
import cn.zalnevik.helper.UpdateChecker;
import cn.zalnevik.model.HashedName;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.database.UserAgentDao;
import cn.zalnevik.script.ImageScripts;
import cn.zalnevik.script.SpeechScripts;
import cn.zalnevik.settings.AppSettings;
import cn.zalnevik.settings.AppSettings2;
import cn.zalnevik.settings.BrowserSettings;
import cn.zalnevik.settings.HomeSettings;
import cn.zalnevik.sync.storage.StorageDb;
import cn.zalnevik.util.IntentUtil;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.ToastUtil;
import cn.zalnevik.util.UrlChecker;
import cn.zalnevik.util.UrlUtil;
import cn.zalnevik.view.dialog.ConfirmDialog;
import cn.zalnevik.view.dialog.ListDialog;
import cn.zalnevik.web.BrowserWebView;
import cn.zalnevik.web.session.PageSession;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 浏览器控制器，主要用于窗口管理
 *
 */
public class BrowserController {

    private Activity activity;
    /**
     * Receives every navigation request this class makes: loading, reloading, new tabs, script
     * evaluation and web view setup.
     */
    private BrowserCallback tabNavigator; //	浏览器上层控制接口
    /**
     * Holds the last value passed to setKeepScreenOn, so window flags change only when that value
     * changes.
     */
    private boolean keepScreenOn = false; //	是否设置保持屏幕亮模式
    /**
     * restoreTabs sets this; resumeTabs clears it on its first call, so its rebuild runs once per
     * restore.
     */
    private boolean ready = false; //	是否有待恢复的标签页
    /**
     * In the shown code it is used to request storage permission before any save, settings or link
     * action, and it is passed on to UpdateChecker.
     */
    private PermissionHelper settings;
    /**
     * Not set by the constructor; setTabManager must supply it before any method that reads tabs
     * or the current item.
     */
    private TabStack tabManager;
    /**
     * Holds the most recent popup from showInfoPopup, so that dismissPopups can close it.
     */
    private CountdownPopup infoPopup;

    public BrowserController(Activity activity, //	上下文
                             PermissionHelper settings, //	用户设置
                             BrowserCallback tabNav //	标签页通知接口
    ) {
        this.activity = activity;
        this.settings = settings;
        this.tabNavigator = tabNav;
    }

    /**
     * Pre-fills the user name stored for this host under HTTP_AUTH_USERNAME. The password is
     * passed only to the handler and is never stored. Every exit answers the handler: proceed on
     * confirm, and cancel on the negative button or on dismissal. The neutral button does neither.
     */
    private void showLoginDialog(final HttpAuthHandler handler, final String url) {
        final String username = StorageDb.getInstance().getValue(url, "HTTP_AUTH_USERNAME");
        final ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setTitle("登录");
        dialog.setHint("请输入用户名");
        if (!TextUtils.isEmpty(username))
            dialog.setInputText(username);
        dialog.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        dialog.setSecondHint("请输入密码");
        dialog.setSecondInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        dialog.setButtonListener(new ConfirmDialog.ButtonListener() {
            @Override
            public void onPositive() {
                String inputName = dialog.getInputText();
                String password = dialog.getPassword();

                // When nothing was stored, username is null and equals returns false, so the first
                // name entered is always saved. A name equal to the stored one is not written
                // again.
                if (!inputName.equals(username))
                    StorageDb.getInstance().saveValue(url, "HTTP_AUTH_USERNAME", inputName);
                handler.proceed(inputName, password);
            }

            @Override
            public void onNeutral() {
            }

            @Override
            public void onNegative() {
                handler.cancel();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                handler.cancel();
            }
        });
        dialog.show();
    }

    //	保存网页资源
    private void saveArchiveAndNotify(final WebView v, final String path) {
        // Writes the archive first and collects the page's extra resources only from the callback,
        // once the file at path exists. The callback value is ignored, and the toast appears only
        // when saveMhtmlResources reports success.
        v.saveWebArchive(path, false, new ValueCallback<String>() {

            @Override
            public void onReceiveValue(String value2) {
                ImageSaver downloader = new ImageSaver(activity);
                boolean complete = downloader.saveMhtmlResources(v.getUrl(), path);
                if (complete)
                    ToastUtil.showShortCustomToast(activity, 2131821661);
            }
        });
    }

    //	下载网页
    private void downloadPage(String url) {
        // Sends meta:download as the target through handleLinkClick. That call reloads when url
        // equals it, opens it in place for a javascript URL or a home page, and otherwise opens it
        // in a new tab. All of these need storage permission.
        handleLinkClick(url, "meta:download");
    }

    //	打开其他应用
    private void launchAppOrDownload(String url, String packageName) {
        PackageManager packageManager = activity.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } else {
            downloadPage(url);
        }
    }

    // 打开下载管理器
    private void openDownloadManager(String url) {
        // Same flow as launchAppOrDownload, with a fixed package; a device without a launch intent
        // for it falls back to downloadPage.
        String pack = "com.android.providers.downloads.ui";

        PackageManager packageManager = activity.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(pack);
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } else {
            downloadPage(url);
        }
    }

    //	打开用户代理设置界面
    private void openUaSettings() {
        IntentUtil.openActivity(activity, UaSettingActivity.class);
    }

    //	在脚本前加上metax.URL的定义
    public String wrapScript(String url, String script) {
        //	去掉前11个字符
        String tmp = script.substring(11);
        String prefix = String.format("if(!metax) var metax={};metax.URL=%s;", JSONObject.quote(url));

        return prefix + tmp;
    }

    //	显示搜索引擎菜单
    public void showMenu(View v) {
        // The search engine menu appears only in the standard mode of AppSettings2; in any other
        // mode the call does nothing.
        if (!AppSettings2.getInstance().isStandard()) {
            return;
        }
        DialogHelper menu = new DialogHelper(activity);
        menu.showSearchEngineDialogOnUi(tabNavigator, v);
    }

    //	同步垂直滚动条
    public void syncScrollFraction(View v, View iv, BrowserWebView webView, float y) {
        if (webView == null)
            return;

        iv.setTranslationY(y);

        // 估计网页内容的高度
        int height = (int) (webView.getContentHeight() * webView.getScale());

        int height2 = v.getHeight(); //	这个高度包含icon的高度

        //	计算新的Y坐标
        int newY = (int) (y * (height - height2) / (height2 - iv.getHeight()));

        webView.scrollTo(0, newY);
    }

    /**
     * 设置垂直滚动条位置
     *
     * @param v          父控件
     * @param iv         滚动条控件
     * @param webView    网页视图
     * @param scrollX    水平滚动距离
     * @param scrollY    垂直滚动距离
     * @param oldScrollX 旧的水平滚动距离
     * @param oldScrollY 旧的垂直滚动距离
     */
    public void syncScrollOffset(View v, View iv, BrowserWebView webView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // 估计网页内容的高度
        int height = (int) (webView.getContentHeight() * webView.getScale());
        int height2 = v.getHeight(); //	这个高度包含icon的高度
        int iconHeight = iv.getHeight();

        // The thumb moves only when the content is taller than two track heights. Shorter pages
        // leave it wherever it was.
        if (height <= 2 * height2) {
            return;
        }

        //	移动滚动条
        float y = (float) (scrollY * (height2 - iconHeight) / (height - height2));
        iv.setTranslationY(y);
    }

    //	显示倒计时提示
    public void showInfoPopup(View v, String text, int delay, String url) {
        // Each call makes a new popup and replaces the stored reference, so dismissPopups can
        // reach only the newest one. Countdown actions go to tabNavigator, with url passed as the
        // action JSON.
        CountdownPopup pop = new CountdownPopup(activity);
        infoPopup = pop;
        pop.setListener(tabNavigator);
        pop.setMessage(text);
        pop.setActionJson(url);
        pop.setSeconds(delay);

        pop.showAt(v);
    }

    //	关闭显示中的提示, 有关闭的返回 true
    public boolean dismissPopups() {
        // Clears the reference after closing, so a second call returns false until another popup
        // is shown.
        if (infoPopup != null && infoPopup.isShowing()) {
            infoPopup.dismiss();
            infoPopup = null;
            return true;
        }
        return false;
    }

    //	保存页面
    public void saveCurrentPage(WebView v) {
        // Saving goes ahead only when UrlUtil.isOfflineUrl accepts the page URL; otherwise the
        // user gets a toast and nothing is written.
        boolean offline = UrlUtil.isOfflineUrl(v.getUrl());
        if (!offline) {
            ToastUtil.showShortToast(activity.getString(2131821662));
            return;
        }

        boolean granted = settings.ensureStoragePermission();
        if (!granted)
            return;
        // The file goes to downloadRoot as the converted title plus .mht. If the directory cannot
        // be made, the method returns without a message.
        boolean exists = StoragePaths.ensureDirectory(StoragePaths.downloadRoot);
        if (exists) {
            String title = v.getTitle();
            String safeTitle = UrlUtil.slashToDash(title);
            String path = StoragePaths.downloadRoot + "/" + safeTitle + ".mht";

            v.saveWebArchive(path, false, new ValueCallback<String>() {

                @Override
                public void onReceiveValue(String value) {
                    ToastUtil.showShortToast(activity.getString(2131821673));
                }
            });
        }
    }

    //	HTTP认证请求
    public void handleAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // window是否存在
        BrowserWebView webView = (BrowserWebView) view;
        // Requests from a web view that is not the tab manager's current item are cancelled at
        // once, so only the visible page can prompt. The host is the storage key for the
        // remembered user name.
        boolean exist = tabManager.isCurrentItem(webView);
        if (!exist) {
            handler.cancel();
        } else {
            showLoginDialog(handler, host);
        }
    }

    //	保存cache标签页
    public void saveArchiveTo(final WebView v, final String url) {
        // 没有读写权限，无法保存
        if (!settings.ensureStoragePermission())
            return;

        // Unlike saveCurrentPage, the path under cacheDir has no extension, and the url argument,
        // not the view's current URL, is passed to saveMhtmlFile once the archive is written.
        if (v != null && StoragePaths.ensureDirectory(StoragePaths.cacheDir)) {
            String safeTitle = UrlUtil.slashToDash(v.getTitle());
            final String path = StoragePaths.cacheDir + "/" + safeTitle;
            v.saveWebArchive(path, false, new ValueCallback<String>() {

                @Override
                public void onReceiveValue(String value2) {
                    ImageSaver downloader = new ImageSaver(activity);
                    boolean complete = downloader.saveMhtmlFile(url, path);

                    if (complete)
                        ToastUtil.showShortCustomToast(activity, 2131821661);
                }
            });
        }
    }

    /**
     * Views carry their id as a Long tag. The button text changes only when the id matches the
     * current tab's view, so updates from other tabs are ignored. A missing tag fails on unboxing.
     */
    public void notifyTabWindow(BottomToolbar window, long id, String oldText, String newText) {
        WebView v = tabManager.getCurrentItem();
        if (v == null)
            return;

        long tag = (Long) v.getTag();
        if (tag != id)
            return;

        window.updateButtonObject(oldText, newText);
    }

    /**
     * Same id check as notifyTabWindow, applied to the top bar.
     */
    public void notifyTabListener(TopBarView topBar, long id, String oldText, String newText) {
        WebView v = tabManager.getCurrentItem();
        if (v == null)
            return;

        long tag = (Long) v.getTag();
        if (tag != id)
            return;

        topBar.setButtonItem(oldText, newText);
    }

    //	恢复已保存的标签页
    public void restoreTabs(TabViewPager pager, SlideListPanel panel, BottomToolbar window) {
        // With no saved section, only the home page is opened. Otherwise each group becomes one
        // Tab. Each entry becomes a web view whose key is the URL and whose value is the title.
        // The session is set to lazy load, so nothing is fetched while tabs are rebuilt.
        TabStore store = new TabStore();
        Section section = store.loadTabs();
        if (section == null) {
            openHomePage();
        } else {
            List<Group> groups = section.groups;
            for (int i = 0; i < groups.size(); i++) {
                Group group = groups.get(i);
                List<KeyValue> values = group.entries;

                List<BrowserWebView> webViews = new ArrayList<>();
                for (KeyValue value : values) {
                    BrowserWebView webView = new BrowserWebView(activity);
                    String url = value.key;
                    String title = value.value;
                    //	webView的会话管理对象
                    PageSession session = webView.getSession();
                    session.setOverrideUrl(url);
                    session.setOverrideTitle(title);
                    session.setLazyLoad(true);

                    // The group index i is passed to the setup call, so each view knows which tab
                    // it belongs to.
                    tabNavigator.setupWebView(webView, url,
                            true, false, i);

                    webViews.add(webView);
                }
                TabPagerAdapter adapter = new TabPagerAdapter(webViews);
                ScrollHideViewPager tabPager = new ScrollHideViewPager(activity, tabNavigator);
                tabPager.setAdapter(adapter);
                // The group id serves both as the pager's starting page and as the tab's stored
                // position.
                tabPager.setCurrentItem(group.id);

                Tab tab = new Tab();
                tab.setPosition(group.id);
                tab.setItems(webViews);
                tab.setPage(adapter);
                tab.setView(tabPager);
                tabManager.addTab(tab);
            }
            TabStack manager2 = tabManager;
            // The section id picks the current tab, and the outer pager, the side panel and the
            // bottom toolbar count are then set to match it.
            manager2.currentIndex = section.id;
            manager2.resetFlags();

            // 更新其他组件
            pager.setCurrentItem(manager2.currentIndex);
            panel.setSelected(manager2.currentIndex);
            panel.refresh();
            window.setWindow(manager2.getTabCount());

            BrowserWebView t = manager2.getCurrentItem();
            if (t == null)
                return;

            // Only the current view loads its saved URL now; the other views keep their lazy
            // sessions. With no current item, the method returns before setting ready, so
            // resumeTabs is not run.
            t.loadSessionUrl();
            setReady(true);
            // ready was set on the line before, so this call always runs the rebuild and clears
            // the flag.
            resumeTabs();
        }
    }

    public void setTabManager(TabStack manager) {
        this.tabManager = manager;
    }

    public void checkUpdate(DownloadHelper.DownloadListener2 update) {
        // Runs only in the standard mode, and asks the checker to run its update check only when
        // the app is not in audit mode.
        if (!AppSettings2.getInstance().isStandard()) {
            return;
        }
        UpdateChecker task = new UpdateChecker(activity);
        task.setPermissionHelper(settings);
        task.setDownloadListener(update);
        task.setAdController(tabNavigator);
        task.checkUpdate(!AppSettings2.getInstance().isInAuditMode());
    }

    //	清空网页缓存
    public void clearPageCache(BrowserWebView view) {
        if (view == null)
            return;

        view.clearCache(true);
    }

    //	执行脚本
    public void runScript(BrowserWebView v, String script) {
        if (v != null) {
            v.evaluate(script, null);
        }
    }

    //	是否允许启用JavaScript
    @SuppressLint("SetJavaScriptEnabled")
    public void applyJsSetting(BrowserWebView view, boolean enable) {
        // When the background-JavaScript setting is on, per-view toggling is skipped, so views
        // keep their current state.
        if (AppSettings.getInstance().isBgJsEnabled())
            return;

        if (view == null)
            return;

        boolean jsEnabled = view.getSettings().getJavaScriptEnabled();
        if (jsEnabled == enable) { //	已经修改了
            return;
        }

        view.setJsEnabled(enable);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void enableJsForTabs(final String url) {
        // The current view's id is read once, before any script runs, so a tab switch while
        // scripts are pending does not change which view counts as current. A null current item
        // makes this line throw.
        final boolean flag = AppSettings.getInstance().isBgJsEnabled();
        final long id = (Long) tabManager.getCurrentItem().getTag();
        for (Tab tab : tabManager.tabs) {
            List<BrowserWebView> items = tab.getItems();
            for (final BrowserWebView v : items) {
                if (!v.getSettings().getJavaScriptEnabled()) {
                    v.setJsEnabled(true);
                }
                //	首先执行脚本
                v.evaluate(url, new ValueCallback<String>() {

                    @Override
                    public void onReceiveValue(String value) {
                        boolean current = id == (Long) v.getTag();
                        PageSession session = v.getSession();
                        boolean bg = session.isBackground();
                        boolean enable = !current && !bg && !flag ? false : true;
                        if (!enable) {
                            v.setJsEnabled(false);
                        }
                    }
                });
            }
        }
    }

    //	刷新主页数据
    public void refreshTabViews(boolean reload) {
        // Reloading the shortcut items first lets every home view show the new list when it
        // refreshes.
        if (reload) {
            ShortcutAdapter.reloadItems();
        }
        for (Tab tab : tabManager.tabs) {
            List<BrowserWebView> items = tab.getItems();
            for (BrowserWebView v : items) {
                // A view that shows the home page holds a HomeView as its first child, and only
                // those views are refreshed.
                View view = v.getChildAt(0);
                if (view instanceof HomeView) {
                    ((HomeView) view).refreshAdapter();
                }
            }
        }
    }

    /**
     * Returns true only on the first call after ready was set, and false otherwise.
     */
    public boolean resumeTabs() {
        //	只执行一次
        if (!ready)
            return false;

        setReady(false);
        tabManager.resetFlags();

        for (Tab tab : tabManager.tabs) {
            ScrollHideViewPager pager = (ScrollHideViewPager) tab.getView();
            // Removing each pager's children and notifying its adapter makes the pager rebuild its
            // pages from the adapter's list of web views.
            pager.removeAllViews();

            tab.getPage().notifyDataSetChanged();
        }
        return true;
    }

    /**
     * Output shape: position is the current tab index and array holds one object per tab, with its
     * position and an array of {id, jsEnabled} per view. A missing JS_ENABLED session value counts
     * as true. On JSONException the trace is printed and null is returned.
     */
    public String saveTabsAsJson() {
        try {
            JSONObject root = new JSONObject();
            root.put("position", tabManager.currentIndex);
            JSONArray array = new JSONArray();
            for (Tab tab : tabManager.tabs) {
                JSONObject pager = new JSONObject();
                pager.put("position", tab.getPosition());

                JSONArray array2 = new JSONArray();
                List<BrowserWebView> items = tab.getItems();
                for (BrowserWebView w : items) {
                    JSONObject obj2 = new JSONObject();
                    obj2.put("id", (Long) w.getTag());
                    obj2.put("jsEnabled", w.getSession().getBoolean("JS_ENABLED", true));
                    array2.put(obj2);
                }

                pager.put("array", array2);
                array.put(pager);
            }
            root.put("array", array);

            return root.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The "got it" of the private-notice tip that showContextMenu opens; the tip closes itself, and
     * the code shows nothing more to do.
     */
    public void confirm() {
    }

    public void showContextMenu(View v) {
        DialogHelper menu = new DialogHelper(activity);
        // The controller itself is passed to the dialog helper, so the dialog can call back into
        // it.
        menu.showConfirmDialogOnUi(this, v);
    }

    //	按对应的用户代理重新加载网页
    public void reloadWithUserAgent(WebView webView) {
        String url = webView.getUrl();
        // The user agent is chosen from the current URL and set before reload, so the reloaded
        // request already uses it.
        String userAgent = BrowserSettings.getInstance().userAgentFor(url);
        webView.getSettings().setUserAgentString(userAgent);
        webView.reload();
    }

    //	显示网页信息
    public void showPageInfo(BrowserWebView web_view) {
        if (web_view == null)
            return;

        // The shortcut dialog is pre-filled with the shown URL from getShowUrl, not getUrl,
        // together with the page title.
        String url = web_view.getShowUrl();
        String title = web_view.getTitle();

        ShortcutEditDialog dlg = new ShortcutEditDialog(activity, tabNavigator);
        dlg.setBookmarkData(url, title);
        dlg.show();
    }

    //	按设置选择下载方式
    public void openExternalLink(String url) {
        // A null setting goes to downloadPage and an empty one to the download manager. Any other
        // value is used as the package name of an app to launch.
        String navScript = AppSettings.getInstance().getDisplayMode();
        if (navScript == null) {
            downloadPage(url);
        } else if ("".equals(navScript)) {
            openDownloadManager(url);
        } else {
            launchAppOrDownload(url, navScript);
        }
    }

    //	打开链接
    public void handleLinkClick(String url, String serverUrl) {
        // Nothing happens without storage permission or with an empty target. A target equal to
        // url reloads the page. A javascript target, or a current page that is a home URL, loads
        // in the same tab, and everything else opens in a new tab.
        boolean granted = settings.ensureStoragePermission();
        if (granted && !TextUtils.isEmpty(serverUrl)) {
            if (url.equals(serverUrl)) {
                tabNavigator.reloadPage();
            } else {
                boolean isJs = UrlChecker.isJavascriptUrl(serverUrl);
                if (isJs || UrlUtil.isHomeUrl(url)) {
                    tabNavigator.loadUrl(serverUrl);
                } else {
                    tabNavigator.openInNewTab(serverUrl);
                }
            }
        }
    }

    //	主题颜色改变
    public void applyLightTheme(boolean refresh) {
        if (refresh) {
            ShortcutAdapter.reloadItems();
        }
        HomeSettings settings2 = HomeSettings.getInstance();
        boolean available = settings2.isImageAvailable("meta:home");
        // The flag passed to setLight is true in night mode, or when the home page has an image
        // and HomeSettings marks it dark. Only views whose first child is a HomeView change, and
        // their layout is reapplied only when refresh is true.
        boolean isDayMode = ThemeSettings.isNightMode() || (available && HomeSettings.getInstance().isDark());
        for (Tab tab : tabManager.tabs) {
            List<BrowserWebView> items = tab.getItems();
            for (BrowserWebView w : items) {
                View view = w.getChildAt(0);
                if (view instanceof HomeView) {

                    HomeView home = (HomeView) view;
                    home.setLight(isDayMode);
                    if (refresh) {
                        home.applyLayout();
                    }
                }
            }
        }
    }

    //	启动其他应用
    public boolean launchIntentUrl(BrowserWebView view, final String url) {

        final Intent intent;

        try {
            // Component and selector are cleared, so the system resolves the intent by its action
            // and data rather than by a class named in the URL.
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.setComponent(null);
            intent.setSelector(null);
        } catch (URISyntaxException e) {
            // An unparsable URL returns false and is not handled. Once parsing succeeds, the
            // method returns true even when no app resolves or nothing is started.
            return false;
        }

        PackageManager packageManager = activity.getPackageManager();
        ResolveInfo info = packageManager.resolveActivity(intent, 0);
        if (info == null) {
            return true;
        }

        PageSession session = view.getSession();
        boolean contains = session.isAuthorized();
        // The scheme URL is stored in the session, and the navigator is notified, when the session
        // is authorized or the URL-scheme check setting is on.
        if (contains || AppSettings.getInstance().isCheckUrlScheme()) {
            session.setUrlScheme(url);

            tabNavigator.notifyResource(view, 17);
        }

        if (contains) { // url is whitelisted
            activity.startActivity(intent);
        } else {
            final String openUrl = view.getUrl();
            StorageDb store = StorageDb.getInstance();
            // Opt-outs are keyed by the page URL, not the intent URL, so a refusal with the box
            // ticked silences every later app request from that page.
            boolean exists = store.hasValue(openUrl, "forbid_app");
            if (!exists) {
                String appName = info.activityInfo.loadLabel(packageManager).toString();

                OpenAppDialog dlg = new OpenAppDialog(activity);
                dlg.setMessage(appName);
                dlg.setListener(new OpenAppDialog.ConfirmListener() {

                    @Override
                    public void onOpen() {
                        activity.startActivity(intent);
                    }

                    @Override
                    public void onRefuse(boolean checked) {
                        if (!checked)
                            return;

                        StorageDb store = StorageDb.getInstance();
                        store.saveBoolean(openUrl, "forbid_app", true);

                        ToastUtil.showCustomToast(activity, 2131821361);
                    }
                });
                dlg.show();
            }
        }

        return true;
    }

    //	打开主页
    public void openHomePage() {
        HomeSettings settings2 = HomeSettings.getInstance();
        String home = settings2.getHome();
        tabNavigator.openInNewTab(home);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void onTabActivated(BrowserWebView v) {
        // With background JavaScript on, nothing is changed. Otherwise the newly active view gets
        // JavaScript, and every other view that has it on and is not a background session loses
        // it. This keeps only one page running scripts.
        boolean flag = AppSettings.getInstance().isBgJsEnabled();
        if (flag)
            return;

        v.setJsEnabled(true);
        long id = (Long) v.getTag();
        for (Tab tab : tabManager.tabs) {
            List<BrowserWebView> items = tab.getItems();
            for (final BrowserWebView view : items) {
                boolean enabled = view.getSettings().getJavaScriptEnabled();
                boolean background = view.getSession().isBackground();
                if (id != (Long) view.getTag() && enabled && !background) {
                    view.setJsEnabled(false);
                }
            }
        }
    }

    //	确认是否要在外部打开网址
    public void confirmLaunchIntent(final BrowserWebView tab, final String url) {
        // Unlike launchIntentUrl, a non-authorized session is always asked through a confirm
        // dialog, with no remembered opt-out. If no app resolves, the method quietly returns.
        if (tab == null) {
            return;
        }

        final Intent intent;
        try {
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            if (intent == null)
                return;
            intent.setComponent(null);
            intent.setSelector(null);
            PackageManager packageManager = activity.getPackageManager();
            ResolveInfo info = packageManager.resolveActivity(intent, 0);
            if (info == null) {
                return;
            }

            PageSession session = tab.getSession();
            boolean contains = session.isAuthorized();
            if (contains) { // url is whitelisted
                activity.startActivity(intent);
            } else {
                String appName = info.activityInfo.loadLabel(packageManager).toString();

                ConfirmDialog dlg = new ConfirmDialog(activity);
                dlg.setTitle(activity.getString(2131820814, appName));
                dlg.setConfirmListener(new ConfirmDialog.ConfirmListener() {

                    @Override
                    public void onConfirm() {
                        activity.startActivity(intent);
                    }
                });
                dlg.show();
            }

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void openSearchEngine() {
        // Takes the next script from SpeechScripts and runs it in the page through the navigator.
        String speechText = SpeechScripts.getInstance().nextSpeechCode();
        tabNavigator.evaluateScript(speechText);
    }

    //	下载网页
    public void downloadPageAsync(final BrowserWebView webView) {
        boolean granted = settings.ensureStoragePermission();
        if (!granted)
            return;

        // Order matters: the image script is evaluated first, and the archive and its resources
        // are saved only in its callback. The saved copy therefore reflects the page after that
        // script has run.
        if (webView != null && StoragePaths.ensureDirectory(StoragePaths.cacheDir)) {
            String title = webView.getTitle();
            String safeTitle = UrlUtil.slashToDash(title);
            final String path = StoragePaths.cacheDir + "/" + safeTitle;

            String script = ImageScripts.getInstance().showImage2();
            webView.evaluate(script, new ValueCallback<String>() {

                @Override
                public void onReceiveValue(String value2) {
                    saveArchiveAndNotify(webView, path);
                }
            });
        }
    }

    /**
     * Home pages keep their nested-scroll setting. Every other view in every tab gets the new
     * value.
     */
    public void applyNestedScrolling(boolean enable) {
        for (Tab tab : tabManager.tabs) {
            List<BrowserWebView> items = tab.getItems();
            for (View v : items) {
                BrowserWebView view = (BrowserWebView) v;
                if (!UrlUtil.isHomeUrl(view.getUrl())) {
                    view.setNestedScrollingEnabled(enable);
                }
            }
        }
    }

    public void refreshOnUiThread() {
        // Posted to the UI thread because WebView script evaluation must run on that thread.
        Runnable refresh = new Runnable() {

            @Override
            public void run() {
                openSearchEngine();
            }
        };
        activity.runOnUiThread(refresh);
    }

    public void setKeepScreenOn(boolean keep) {
        // Window flags are touched only on a change, so repeated calls with the same value do
        // nothing.
        if ((keepScreenOn == false) && (keep == true)) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else if ((keepScreenOn == true) && (keep == false)) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        keepScreenOn = keep;
    }

    //	打开设置界面
    public void openSettings() {
        // Settings open only after storage permission is granted.
        boolean granted = settings.ensureStoragePermission();
        if (!granted)
            return;

        Intent intent = new Intent(activity, SettingActivity.class);
        activity.startActivity(intent);
    }

    public void pauseAllTabs() {
        for (Tab tab : tabManager.tabs) {
            List<BrowserWebView> items = tab.getItems();
            // Null entries are skipped. Every non-home view has applyShowUrlSettings applied.
            for (View v : items) {
                if (v == null)
                    continue;

                BrowserWebView view = (BrowserWebView) v;
                if (!UrlUtil.isHomeUrl(view.getUrl())) {
                    view.applyShowUrlSettings();
                }
            }
        }
    }

    public void openTtsSettings() {
        // Any failure to start the text-to-speech settings screen, for example when no activity
        // handles the action, shows a toast instead of crashing.
        try {
            Intent intent = new Intent("com.android.settings.TTS_SETTINGS");
            activity.startActivity(intent);
        } catch (Exception e) {
            ToastUtil.showShortCustomToast(activity, 2131821690);
        }
    }

    //	设置用户代理
    public void showUserAgentDialog() {
        UserAgentDao dao = UserAgentDao.getInstance();
        final List<HashedName> list = dao.listAll(true);

        // 判断选中事件
        final int count = list.size();
        // One slot more than the stored agents: the last entry opens the custom user-agent screen.
        // With 3 agents, indexes 0 to 2 pick an agent and index 3 opens the settings. The entry
        // whose hash equals the current id is pre-checked.
        String[] uas = new String[count + 1];
        boolean[] chks = new boolean[uas.length];
        int id = BrowserSettings.getInstance().getUserAgentId();
        for (int i = 0; i < count; i++) {
            HashedName entry = list.get(i);
            uas[i] = entry.path;
            if (entry.hash == id)
                chks[i] = true;
        }
        uas[uas.length - 1] = ResourceUtil.getStringById(2131821706);

        ListDialog dlg = new ListDialog(activity);
        dlg.setSelected(chks);
        dlg.setItems(uas, new ListDialog.AddListener() {

            @Override
            public void onItemClick(int which) {
                // 自定义
                if (which == count) {
                    openUaSettings();
                } else {
                    HashedName entry = list.get(which);
                    // Choosing an agent stores its hash, then has the navigator reset the web view
                    // and reload, so the page is fetched again with that agent.
                    BrowserSettings.getInstance().setUserAgent(entry.hash);
                    tabNavigator.resetWebView();
                    tabNavigator.reloadPage();
                }
            }
        });
        dlg.show();
    }

    //	结束快捷方式编辑并刷新主页
    public void toggleJsForCurrent() {
        // Does nothing unless shortcut editing is active. It saves the items and passes false, so
        // the home views refresh without calling reloadItems.
        boolean edit = ShortcutAdapter.isEditing();

        if (!edit)
            return;
        ShortcutAdapter.saveItems();
        refreshTabViews(false);
    }
}
