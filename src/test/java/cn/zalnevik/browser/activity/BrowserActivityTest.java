/*
 * Runs the browser's main activity end to end under Robolectric: launch, address input, tabs, the
 * back key, the shortcut panel, the top bar's menus, the page bridge named meta, downloads,
 * bookmarks, history and the reader pages. Robolectric's WebView loads nothing, so the tests raise
 * the load and title callbacks by hand through the shadow's clients (finishLoad, shown,
 * readerPage) and idle the main looper after each step that posts work. A new page waits in
 * webContainer until its load has finished and only then becomes the current item of the tab, and
 * many asserts rely on that order. Work done on other threads is awaited by polling loops such as
 * waitFor.
 */
package cn.zalnevik.browser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zalnevik.AppLauncher;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.download.TestHttpServer;
import cn.zalnevik.web.JsBridge;

import java.io.File;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONObject;
import cn.zalnevik.OpenActivity;
import cn.zalnevik.browser.pro.R;
import cn.zalnevik.settings.HomeSettings;
import cn.zalnevik.web.BrowserWebView;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    /** Settings the tests toggle are kept in singletons; each test starts from a fresh app's. */
    @org.junit.Before
    public void freshStores() throws Exception {
        cn.zalnevik.sync.FreshStores.reset();
    }

    private static BrowserActivity startBrowser() throws Exception {
        // AppLauncher.launch goes through the app's start-up and returns whichever activity ends
        // up in front; the assert message names it if that is not a BrowserActivity.
        Activity activity = AppLauncher.launch();
        assertTrue(activity.getClass().getName(), activity instanceof BrowserActivity);
        return (BrowserActivity) activity;
    }

    private static void back(Activity activity) {
        // Only the key-down is sent; idling afterwards lets whatever the back handling posts run
        // before the caller asserts.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The WebView reports the end of the load the way Android does, through the page's client. */
    private static void finishLoad(BrowserWebView webView) {
        // Idling afterwards runs the step that moves the waiting page out of webContainer and into
        // the tab.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startFromSplashShowsTheHomePageInOneTab() throws Exception {
        BrowserActivity browser = startBrowser();
        assertEquals(1, browser.tabManager.getTabCount());
        BrowserWebView page = browser.tabManager.getCurrentItem();
        assertNotNull(page);
        assertEquals(HomeSettings.getInstance().getHome(), page.getShowUrl());
        assertEquals(View.VISIBLE, browser.addressBar.getVisibility());
    }

    @Test
    public void addressInputLoadsThePageIntoTheCurrentTab() throws Exception {
        BrowserActivity browser = startBrowser();
        BrowserWebView home = browser.tabManager.getCurrentItem();
        // Tapping the address area opens the input view.
        browser.findViewById(R.id.action_layout).performClick();
        assertTrue(browser.inputView.isShowing());

        EditText input = browser.inputView.findViewById(R.id.urlInput);
        input.setText("https://example.com/page");
        // Enter submits the typed address.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(browser.inputView.isShowing());
        // The new page waits beside the old one until it has content.
        BrowserWebView page = (BrowserWebView) browser.webContainer.getChildAt(0);
        assertEquals("https://example.com/page", shadowOf(page).getLastLoadedUrl());
        // Until its load finishes, the tab still shows the home page.
        assertSame(home, browser.tabManager.getCurrentItem());

        finishLoad(page);
        // Once finished, the waiting page leaves webContainer and becomes the tab's second item,
        // after home.
        assertEquals(0, browser.webContainer.getChildCount());
        assertEquals(1, browser.tabManager.getTabCount());
        assertEquals(2, browser.tabManager.getCurrentTab().getItems().size());
        assertSame(page, browser.tabManager.getCurrentItem());
    }

    @Test
    public void viewIntentOpensANewTabAndAPlainIntentAddsNothing() throws Exception {
        BrowserActivity browser = startBrowser();
        // onNewIntent is called directly, as the system does for a running activity; ACTION_VIEW
        // opens a new tab and makes it current, at index 1.
        browser.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/shared")));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, browser.tabManager.getTabCount());
        assertEquals(1, browser.tabManager.currentIndex);
        assertEquals("https://example.com/shared", shadowOf(browser.tabManager.getCurrentItem()).getLastLoadedUrl());
        // text1 in the address bar is the tab counter.
        assertEquals("2", ((android.widget.TextView) browser.addressBar.findViewById(R.id.text1)).getText().toString());

        // ACTION_MAIN carries no address, so the tab count stays at 2.
        browser.onNewIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals(2, browser.tabManager.getTabCount());

        // A web search intent opens a third tab whose address carries the query.
        browser.onNewIntent(new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, "kittens"));
        assertEquals(3, browser.tabManager.getTabCount());
        assertTrue(shadowOf(browser.tabManager.getCurrentItem()).getLastLoadedUrl().contains("kittens"));
    }

    private static View windowCounter(BrowserActivity browser) {
        // Climbs from the counter text to the enclosing IconTextView, which takes the clicks; with
        // no such parent the cast fails once the walk leaves the View tree.
        View view = browser.addressBar.findViewById(R.id.text1);
        while (!(view instanceof cn.zalnevik.browser.widget.IconTextView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    @Test
    public void tabListOpensSelectsAndClosesTabs() throws Exception {
        BrowserActivity browser = startBrowser();
        windowCounter(browser).performClick();
        assertTrue(browser.tabBar.isShowing());

        // In the tab pane, pane_sync_books adds a tab, selects it at index 1 and closes the pane.
        browser.tabBar.findViewById(R.id.pane_sync_books).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, browser.tabManager.getTabCount());
        assertEquals(1, browser.tabManager.currentIndex);
        assertFalse(browser.tabBar.isShowing());

        windowCounter(browser).performClick();
        android.widget.ListView list = browser.tabBar.findViewById(R.id.pane_list);
        assertEquals(2, list.getAdapter().getCount());
        // performItemClick with a row view built from the adapter selects tab 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(0, browser.tabManager.currentIndex);

        windowCounter(browser).performClick();
        // The close button on row 1's view closes that tab, leaving one tab and the counter at
        // "1"; list is the same view the pane showed before.
        list.getAdapter().getView(1, null, list).findViewById(R.id.tabs_item_close).performClick();
        assertEquals(1, browser.tabManager.getTabCount());
        assertEquals("1", ((android.widget.TextView) browser.addressBar.findViewById(R.id.text1)).getText().toString());
    }

    @Test
    public void linkFromAnotherAppOpensInStartupModeAndBackLeaves() throws Exception {
        // openUrl stands for a link sent by another app; the activity that opens is an
        // OpenActivity, used from here on as a BrowserActivity.
        Activity activity = AppLauncher.openUrl("https://example.com/from-app");
        assertTrue(activity.getClass().getName(), activity instanceof OpenActivity);
        BrowserActivity browser = (BrowserActivity) activity;
        assertTrue(browser.isStartupPage);
        assertEquals(1, browser.tabManager.getTabCount());
        assertEquals("https://example.com/from-app", shadowOf(browser.tabManager.getCurrentItem()).getLastLoadedUrl());

        // In startup-page mode a single back press finishes the activity.
        back(browser);
        assertTrue(browser.isFinishing());
    }

    @Test
    public void backKeyClosesTheInputThenAsksTwiceBeforeLeaving() throws Exception {
        BrowserActivity browser = startBrowser();
        browser.findViewById(R.id.action_layout).performClick();
        assertTrue(browser.inputView.isShowing());

        // The first back press only closes the input view.
        back(browser);
        assertFalse(browser.inputView.isShowing());
        assertFalse(browser.isFinishing());

        // With nothing left to close, one press only warns; a second press in a row finishes the
        // activity.
        back(browser);
        assertFalse(browser.isFinishing());
        back(browser);
        assertTrue(browser.isFinishing());
    }

    @Test
    public void backKeyReturnsToThePreviousPageOfTheTabAndForwardComesBack() throws Exception {
        BrowserActivity browser = startBrowser();
        BrowserWebView home = browser.tabManager.getCurrentItem();
        // loadUrl puts the new page in webContainer, where it waits until finishLoad.
        browser.loadUrl("https://example.com/next");
        BrowserWebView page = (BrowserWebView) browser.webContainer.getChildAt(0);
        finishLoad(page);
        assertSame(page, browser.tabManager.getCurrentItem());

        // With no history of its own, the page gives way to the tab's previous item, home.
        back(browser);
        assertSame(home, browser.tabManager.getCurrentItem());
        assertFalse(browser.isFinishing());

        // Forward returns to the page that back left, still kept in the tab.
        browser.goForward();
        assertSame(page, browser.tabManager.getCurrentItem());
    }

    @Test
    public void bottomBarGivesWayToTheKeyboardAndComesBack() throws Exception {
        BrowserActivity browser = startBrowser();
        View root = browser.containerLayout;
        // The display height stands in as the window's full height in both layout calls below.
        int height = browser.getWindowManager().getDefaultDisplay().getHeight();
        // The window shrinks by half when the keyboard opens and grows back when it closes.
        browser.screenRotationHelper.onLayoutChange(root, 0, 0, 100, height / 2, 0, 0, 100, height);
        assertEquals(View.GONE, browser.addressBar.getVisibility());
        // Growing back to full height brings the bar back.
        browser.screenRotationHelper.onLayoutChange(root, 0, 0, 100, height, 0, 0, 100, height / 2);
        assertEquals(View.VISIBLE, browser.addressBar.getVisibility());
    }

    @Test
    public void showSchemeOpensASingleTabViewerWithoutBottomBar() throws Exception {
        BrowserActivity browser = startBrowser();
        // The show: prefix passes the rest of the address to a separate ShowActivity, and
        // AppLauncher.follow returns the activity started next.
        browser.loadUrl("show:https://example.com/about");
        Activity next = AppLauncher.follow(browser);
        assertTrue(next.getClass().getName(), next instanceof ShowActivity);
        ShowActivity show = (ShowActivity) next;
        // The single-tab viewer shows no bottom bar, and one back press finishes it.
        assertTrue(show.isSingleTab);
        assertEquals(View.GONE, show.addressBar.getVisibility());
        assertEquals("https://example.com/about", shadowOf(show.tabManager.getCurrentItem()).getLastLoadedUrl());

        back(show);
        assertTrue(show.isFinishing());
    }

    /**
     * Loads the address, gives it a title and finishes its load, so the returned page is the tab's
     * current item.
     */
    private static BrowserWebView openPage(BrowserActivity browser, String url) {
        browser.loadUrl(url);
        BrowserWebView page = (BrowserWebView) browser.webContainer.getChildAt(0);
        shadowOf(page).getWebChromeClient().onReceivedTitle(page, "Example page");
        finishLoad(page);
        return page;
    }

    /** The bottom bar's button for a ShortcutManager2 first-group id (1 back, 2 forward, 3 more). */
    private static View toolbarButton(BrowserActivity browser, int id) {
        android.view.ViewGroup buttons = browser.addressBar.findViewById(R.id.button_container);
        // The button's index follows the order of getFirstGroupIds; an id not in that list gives
        // index −1, and getChildAt then returns null.
        return buttons.getChildAt(cn.zalnevik.sync.ShortcutManager2.getInstance().getFirstGroupIds().indexOf(id));
    }

    /** The shortcut panel's entry of this item type, opened from the bottom bar's more button. */
    private static View shortcut(BrowserActivity browser, int type) throws Exception {
        // Closes an open panel first, so the more button opens the panel instead of closing it.
        if (browser.shadowView.isShowing()) {
            browser.hidePanels(false);
        }
        toolbarButton(browser, 3).performClick();
        assertTrue(browser.shadowView.isShowing());
        // The panel's item list and each item's type are private, so both are read by reflection;
        // the first item of the type is returned, and an AssertionError is thrown when none
        // matches.
        java.lang.reflect.Field views = cn.zalnevik.browser.view.ShortcutPagerView.class.getDeclaredField("itemViews");
        views.setAccessible(true);
        java.lang.reflect.Field itemType = cn.zalnevik.browser.widget.ToolbarItemView.class.getDeclaredField("itemType");
        itemType.setAccessible(true);
        for (Object item : (java.util.List<?>) views.get(browser.sideMenuView)) {
            if (itemType.getInt(item) == type) {
                return (View) item;
            }
        }
        throw new AssertionError("no shortcut " + type);
    }

    @Test
    public void shortcutPanelTogglesAndActionsReachThePage() throws Exception {
        BrowserActivity browser = startBrowser();
        BrowserWebView page = openPage(browser, "https://example.com/a");
        cn.zalnevik.settings.BrowserSettings settings = cn.zalnevik.settings.BrowserSettings.getInstance();

        boolean desktop = settings.isDesktop();
        // Type 11 toggles desktop mode, the page's user agent follows at once, and the panel
        // closes after the tap.
        shortcut(browser, 11).performClick();
        assertEquals(!desktop, settings.isDesktop());
        assertEquals(settings.userAgentFor("https://example.com/a"), page.getSettings().getUserAgentString());
        assertFalse(browser.shadowView.isShowing());

        // Images go off over mobile data, the network a device under test reports.
        boolean noImage = settings.isNoImage();
        shortcut(browser, 7).performClick();
        assertEquals(!noImage, settings.isNoImage());
        // The page's image flag is the opposite of no-image, so after the toggle it equals the old
        // setting.
        assertEquals(noImage, page.getSettings().getLoadsImagesAutomatically());

        boolean incognito = settings.isNoRecord();
        shortcut(browser, 12).performClick();
        assertEquals(!incognito, settings.isNoRecord());

        boolean fullscreen = settings.isFullscreen();
        shortcut(browser, 13).performClick();
        assertEquals(!fullscreen, settings.isFullscreen());
        // The window's FLAG_FULLSCREEN follows the new setting.
        assertEquals(!fullscreen, (browser.getWindow().getAttributes().flags
                & android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        boolean rotate = settings.isRotate();
        shortcut(browser, 21).performClick();
        assertEquals(!rotate, settings.isRotate());

        shortcut(browser, 10).performClick();
        Intent share = shadowOf(browser).getNextStartedActivity();
        // The share may arrive wrapped in a chooser; it is unwrapped before its text is read, and
        // that text must contain the page's address.
        Intent sent = Intent.ACTION_CHOOSER.equals(share.getAction()) ? (Intent) share.getParcelableExtra(Intent.EXTRA_INTENT) : share;
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).contains("https://example.com/a"));

        shortcut(browser, 5).performClick();
        assertEquals(AdbSettingActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());

        shortcut(browser, 25).performClick();
        Intent invite = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, invite.getAction());

        shortcut(browser, 18).performClick();
        // Type 18 loads into the page, as a URL, the code ReaderScripts builds.
        assertEquals(cn.zalnevik.script.ReaderScripts.getInstance().transMediaCode(), shadowOf(page).getLastLoadedUrl());

        shortcut(browser, 24).performClick();
        // Type 24 evaluates the translate script with the language call appended, so only its
        // start and end are checked.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().startsWith("/* metaTranslate(lang)"));
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().endsWith("metaTranslate('en');"));

        shortcut(browser, 19).performClick();
        // Type 19 opens the built-in meta:page in a waiting WebView.
        assertEquals("meta:page", ((BrowserWebView) browser.webContainer.getChildAt(0)).getShowUrl());
    }

    @Test
    public void adBlockCounterMenuOpensTheHostRulesAndTheElementPicker() throws Exception {
        BrowserActivity browser = startBrowser();
        BrowserWebView page = openPage(browser, "https://example.com/a");
        // top_right_3 is the ad-block counter; row 2 of its popup opens AdbRuleActivity for the
        // page's host, passed under the extra "value".
        View counter = browser.topBar.findViewById(R.id.top_right_3);
        counter.performClick();
        android.widget.PopupWindow menu = cn.zalnevik.view.dialog.DialogDriver.latestPopup();
        assertTrue(menu.isShowing());
        cn.zalnevik.view.dialog.DialogDriver.tapRow(menu.getContentView(), 2);
        Intent rules = shadowOf(browser).getNextStartedActivity();
        assertEquals(AdbRuleActivity.class.getName(), rules.getComponent().getClassName());
        assertEquals("example.com", rules.getStringExtra("value"));

        counter.performClick();
        // Row 4 starts the element picker by loading a javascript: URL in the page.
        cn.zalnevik.view.dialog.DialogDriver.tapRow(cn.zalnevik.view.dialog.DialogDriver.latestPopup().getContentView(), 4);
        assertEquals("javascript:metaAddMarkAdRule();", shadowOf(page).getLastLoadedUrl());
        // The forward button now confirms the picked element.
        toolbarButton(browser, 2).performClick();
        // The forward button loads the same script again.
        assertEquals("javascript:metaAddMarkAdRule();", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void siteMenuOpensHostSettingsAndRunsTheChosenJsCommand() throws Exception {
        BrowserActivity browser = startBrowser();
        // The rule store loads its table on a thread of its own when first used.
        cn.zalnevik.database.JsRuleDao.getInstance();
        // A 300 ms pause before rules are saved, giving that thread time to load.
        Thread.sleep(300);
        String scriptUrl = "https://example.com/command.js";
        // The script body is stored as a resource file at the path built from its URL, and the
        // rule ties it to the host's URL pattern under the title "Command".
        cn.zalnevik.database.ResourceStore.getInstance().save(new cn.zalnevik.model3.BookInfo(92, 78, scriptUrl,
                "command.js", "application/javascript", "utf-8", true));
        cn.zalnevik.util.FileUtils.writeTextFile(cn.zalnevik.util.PathBuilder.buildPath(scriptUrl), "window.command=1;");
        cn.zalnevik.database.JsRuleDao.getInstance().saveRule(new cn.zalnevik.model3.HistoryItem(93, 78, "example.com",
                "https://example.com/*", scriptUrl, "Command", "", 2, true));
        BrowserWebView page = openPage(browser, "https://example.com/a");

        browser.topBar.findViewById(R.id.icon_menu).performClick();
        // Row 0 of the page menu opens HostSettingActivity for the host, passed under the extra
        // "key".
        cn.zalnevik.view.dialog.DialogDriver.tapRow(cn.zalnevik.view.dialog.DialogDriver.latestPopup().getContentView(), 0);
        Intent site = shadowOf(browser).getNextStartedActivity();
        assertEquals(HostSettingActivity.class.getName(), site.getComponent().getClassName());
        assertEquals("example.com", site.getStringExtra("key"));

        browser.topBar.findViewById(R.id.icon_menu).performClick();
        // Row 4 lists the commands that match the page by title; choosing one loads its stored
        // script as a javascript: URL.
        cn.zalnevik.view.dialog.DialogDriver.tapRow(cn.zalnevik.view.dialog.DialogDriver.latestPopup().getContentView(), 4);
        android.app.Dialog commands = cn.zalnevik.view.dialog.DialogDriver.latest();
        assertEquals("Command", cn.zalnevik.view.dialog.DialogDriver.rowText(commands.getWindow().getDecorView(), 0).toString());
        cn.zalnevik.view.dialog.DialogDriver.tapRow(commands.getWindow().getDecorView(), 0);
        assertEquals("javascript:window.command=1;", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void pageActionBarShowsThePageButtonsAndRunsTheirScripts() throws Exception {
        BrowserActivity browser = startBrowser();
        BrowserWebView page = openPage(browser, "https://example.com/a");
        // meta is the page's JavaScript interface; the session keys set the left button's text and
        // the click and hide callbacks before showView shows the bar.
        cn.zalnevik.web.MetaBridge meta = (cn.zalnevik.web.MetaBridge) shadowOf(page).getJavascriptInterface("meta");
        meta.putSessionStorage(0, "STRING", "BOTTOM_ACTION_LEFT_TEXT", "Save");
        meta.putSessionStorage(0, "STRING", "BOTTOM_ACTION_LEFT_CALLBACK", "save()");
        meta.putSessionStorage(0, "STRING", "BOTTOM_ACTION_HIDE_CALLBACK", "closed()");
        meta.showView();
        shadowOf(Looper.getMainLooper()).idle();

        android.widget.TextView left = browser.findViewById(R.id.action_button_left);
        View bar = left;
        // Climbs from the left button to the BottomActionBar that holds it.
        while (!(bar instanceof cn.zalnevik.browser.view.BottomActionBar)) {
            bar = (View) bar.getParent();
        }
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Save", left.getText().toString());
        left.performClick();
        assertEquals("save()", shadowOf(page).getLastEvaluatedJavascript());

        // Back first hides the bar and runs its hide callback, instead of leaving the page.
        back(browser);
        assertEquals("closed()", shadowOf(page).getLastEvaluatedJavascript());
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(browser.isFinishing());
    }

    @Test
    public void pageTopRightMenuShowsTheTopActionBarWithThePagesTexts() throws Exception {
        BrowserActivity browser = startBrowser();
        BrowserWebView page = openPage(browser, "https://example.com/a");
        cn.zalnevik.web.MetaBridge meta = (cn.zalnevik.web.MetaBridge) shadowOf(page).getJavascriptInterface("meta");
        meta.putSessionStorage(0, "STRING", "TOP_ACTION_MIDDLE_TEXT", "Chapters");
        // Called with an empty argument, it still shows the top bar carrying the text stored under
        // the session key.
        meta.showTopRightMenu("");
        shadowOf(Looper.getMainLooper()).idle();

        cn.zalnevik.browser.view.TopActionBar bar = cn.zalnevik.StartTest.find(
                browser.getWindow().getDecorView(), cn.zalnevik.browser.view.TopActionBar.class);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertNotNull(cn.zalnevik.RemoteServicesTest.findText(bar, "Chapters"));
    }

    @Test
    public void bookmarkDialogSavesThePageIntoTheChosenFolderAndRemovesIt() throws Exception {
        BrowserActivity browser = startBrowser();
        cn.zalnevik.bookmark.BookmarkDb bookmarks = cn.zalnevik.bookmark.BookmarkDb.getInstance();
        // A folder is a bookmark whose URL is meta:bookmark/ plus its name; the folder picker
        // lists it.
        bookmarks.addBookmark("", "meta:bookmark/News", "News", 1L, 1L);
        openPage(browser, "https://example.com/a");

        shortcut(browser, 1).performClick();
        android.app.Dialog dialog = cn.zalnevik.view.dialog.DialogDriver.latest();
        dialog.findViewById(R.id.choose_folder).performClick();
        android.app.Dialog picker = cn.zalnevik.view.dialog.DialogDriver.latest();
        // Picking row 1 closes the picker, and the saved bookmark's parent is /News.
        cn.zalnevik.view.dialog.DialogDriver.tapRow(picker.getWindow().getDecorView(), 1);
        assertFalse(picker.isShowing());
        dialog.findViewById(R.id.shortcut_confirm).performClick();
        assertFalse(dialog.isShowing());
        // The bookmark is written on a thread of its own.
        for (int i = 0; i < 50 && bookmarks.getByUrl("https://example.com/a") == null; i++) {
            Thread.sleep(20);
        }
        assertEquals("/News", bookmarks.getByUrl("https://example.com/a").parent);

        // For a page already kept, the dialog offers to remove it.
        shortcut(browser, 1).performClick();
        android.app.Dialog again = cn.zalnevik.view.dialog.DialogDriver.latest();
        assertEquals(View.VISIBLE, again.findViewById(R.id.shortcut_save).getVisibility());
        again.findViewById(R.id.shortcut_save).performClick();
        // Tapping shortcut_save on a page already kept removes its bookmark.
        assertEquals(null, bookmarks.getByUrl("https://example.com/a"));
    }

    @Test
    public void pageToastShowsACountdownPopupWhoseButtonRunsThePageCallback() throws Exception {
        BrowserActivity browser = startBrowser();
        BrowserWebView page = openPage(browser, "https://example.com/a");
        cn.zalnevik.web.MetaBridge meta = (cn.zalnevik.web.MetaBridge) shadowOf(page).getJavascriptInterface("meta");

        // The third argument is a JSON object giving the button's text and the script it runs;
        // tapping the button runs the script and closes the popup.
        meta.toast("Saved", 3, "{\"text\":\"Undo\",\"callback\":\"undo()\"}");
        android.widget.PopupWindow popup = cn.zalnevik.view.dialog.DialogDriver.latestPopup();
        assertTrue(popup.isShowing());
        assertEquals("Saved", ((android.widget.TextView) popup.getContentView().findViewById(R.id.message)).getText().toString());
        popup.getContentView().findViewById(R.id.button).performClick();
        assertEquals("undo()", shadowOf(page).getLastEvaluatedJavascript());
        assertFalse(popup.isShowing());

        // With no button JSON, the popup closes by itself after the given seconds; idling 3 s
        // covers the 2.
        meta.toast("Done", 2, null);
        popup = cn.zalnevik.view.dialog.DialogDriver.latestPopup();
        assertTrue(popup.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertFalse(popup.isShowing());
    }

    @Test
    public void backKeyUsesThePagesOwnHistoryFirstAndLongPressSkipsIt() throws Exception {
        BrowserActivity browser = startBrowser();
        BrowserWebView home = browser.tabManager.getCurrentItem();
        BrowserWebView page = openPage(browser, "https://example.com/a");
        // The page reports a history of its own.
        shadowOf(page).setCanGoBack(true);

        // Back calls the WebView's goBack once and keeps the page as the tab's item.
        back(browser);
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertSame(page, browser.tabManager.getCurrentItem());

        // A long press on the back button skips the page's history and goes to the tab's previous
        // item, with no further goBack.
        toolbarButton(browser, 1).performLongClick();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertSame(home, browser.tabManager.getCurrentItem());
    }

    @Test
    public void backgroundTabStaysBehindAndClearAllLeavesOneHomeTab() throws Exception {
        BrowserActivity browser = startBrowser();
        BrowserWebView home = browser.tabManager.getCurrentItem();
        // openInBackground adds a tab at index 1 but keeps home current; the address is loaded
        // into that tab's first item.
        browser.openInBackground("https://example.com/later");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, browser.tabManager.getTabCount());
        assertSame(home, browser.tabManager.getCurrentItem());
        assertEquals("https://example.com/later", shadowOf(browser.tabManager.getTab(1).getItems().get(0)).getLastLoadedUrl());

        windowCounter(browser).performClick();
        // Clear all leaves a single tab showing the home page, and the counter drops to "1".
        browser.tabBar.findViewById(R.id.pane_clear_all).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, browser.tabManager.getTabCount());
        assertEquals(HomeSettings.getInstance().getHome(), browser.tabManager.getCurrentItem().getShowUrl());
        assertEquals("1", ((android.widget.TextView) browser.addressBar.findViewById(R.id.text1)).getText().toString());
    }

    /** Picks a row of the top bar's menu. */
    private static void menuRow(BrowserActivity browser, int icon, int row) {
        browser.topBar.findViewById(icon).performClick();
        cn.zalnevik.view.dialog.DialogDriver.tapRow(cn.zalnevik.view.dialog.DialogDriver.latestPopup().getContentView(), row);
    }

    /** The first row of the list dialog showing, which is then closed. */
    private static String listed() {
        // The dialog is dismissed first; its rows are still read from its view tree afterwards.
        android.app.Dialog list = cn.zalnevik.view.dialog.DialogDriver.latest();
        list.dismiss();
        return cn.zalnevik.view.dialog.DialogDriver.rowText(list.getWindow().getDecorView(), 0).toString();
    }

    /** The counter's rows toggle the host's rules and list what it blocked; the page menu lists its requests, console, source. */
    @Test
    public void adBlockCounterAndPageMenuActOnTheCurrentPage() throws Exception {
        cn.zalnevik.adblock.AdBlockSettings.getInstance().setEnabled(true);
        cn.zalnevik.adblock.AdBlockRules rules = cn.zalnevik.adblock.AdBlockRules.getInstance();
        // The rules load on a thread of their own, and the loop waits, up to 200 times at 20 ms,
        // while the private field loadedLines is not null; the 50 ms pause before it lets loading
        // begin.
        java.lang.reflect.Field loading = rules.getClass().getDeclaredField("loadedLines");
        loading.setAccessible(true);
        Thread.sleep(50);
        for (int i = 0; i < 200 && loading.get(rules) != null; i++) {
            Thread.sleep(20);
        }
        BrowserActivity browser = startBrowser();
        // Two hosts show that each toggle acts on the current host alone.
        for (String host : new String[]{"a.example.com", "b.example.org"}) {
            BrowserWebView page = openPage(browser, "https://" + host + "/");
            android.webkit.WebViewClient client = shadowOf(page).getWebViewClient();
            String other = "https://cdn.example.net/" + host + ".js";
            // A null from shouldInterceptRequest lets the WebView fetch the request itself, so the
            // third-party script goes through while no rule applies.
            assertEquals(null, client.shouldInterceptRequest(page, other));
            // Counter row 1 turns third-party blocking on for the host, and the same request is
            // then intercepted.
            menuRow(browser, R.id.top_right_3, 1);
            assertTrue(rules.is3pBlocked(host));
            assertNotNull(client.shouldInterceptRequest(page, other));
            // Row 0 whitelists the host, which wins over the blocking; pressing it again removes
            // the whitelist and blocking resumes.
            menuRow(browser, R.id.top_right_3, 0);
            assertTrue(rules.isWhiteListed(host));
            assertEquals(null, client.shouldInterceptRequest(page, other));
            menuRow(browser, R.id.top_right_3, 0);
            assertNotNull(client.shouldInterceptRequest(page, other));
            // Row 3 lists what was blocked, and its first row is that request.
            menuRow(browser, R.id.top_right_3, 3);
            assertEquals(other, listed());
            // Row 1 again turns blocking off, leaving the host with no rule and the request
            // passing.
            menuRow(browser, R.id.top_right_3, 1);
            assertFalse(rules.is3pBlocked(host) || rules.isWhiteListed(host));
            assertEquals(null, client.shouldInterceptRequest(page, other));

            // Page menu rows 1 to 3 list the page's requests, its console messages, and open the
            // source page.
            menuRow(browser, R.id.icon_menu, 1);
            assertEquals(other, listed());
            page.getConsole().addMessage(new android.webkit.ConsoleMessage("hi " + host, other, 1,
                    android.webkit.ConsoleMessage.MessageLevel.LOG));
            menuRow(browser, R.id.icon_menu, 2);
            assertEquals("hi " + host, listed());
            menuRow(browser, R.id.icon_menu, 3);
            assertEquals("meta:page", ((BrowserWebView) browser.webContainer.getChildAt(0)).getShowUrl());
        }
    }

    /** Open in app starts, once confirmed, the app the page's link names; the home search box's icon scans a code. */
    @Test
    public void openInAppAndTheSearchBoxIconStartWhatTheyName() throws Exception {
        BrowserActivity browser = startBrowser();
        // Granting the camera lets the scan start directly.
        shadowOf(browser.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        // The home page's action_icon starts CaptureActivity.
        browser.tabManager.getCurrentItem().findViewById(R.id.action_icon).performClick();
        assertEquals(cn.zalnevik.zxing.CaptureActivity.class.getName(),
                shadowOf(browser).getNextStartedActivity().getComponent().getClassName());

        // An activity that handles the demo scheme is registered, so the link has an app to open
        // it.
        android.content.ComponentName app = new android.content.ComponentName("com.demo.app", "com.demo.app.Main");
        shadowOf(browser.getPackageManager()).addActivityIfNotPresent(app);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("demo");
        shadowOf(browser.getPackageManager()).addIntentFilterForActivity(app, filter);
        for (String link : new String[]{"demo://a", "demo://b"}) {
            BrowserWebView page = openPage(browser, "https://example.com/" + link.charAt(7));
            // The session's URL scheme is the link that type 28 offers to open, after a confirm
            // dialog.
            page.getSession().setUrlScheme(link);
            shortcut(browser, 28).performClick();
            assertFalse(browser.shadowView.isShowing());
            cn.zalnevik.view.dialog.DialogDriver.tapOk(cn.zalnevik.view.dialog.DialogDriver.latest());
            assertEquals(link, shadowOf(browser).getNextStartedActivity().getDataString());
        }
    }

    /** Search words reach the engine URL-encoded, as typed in the address bar. */
    @Test
    public void addressBarSearchEncodesTheWords() throws Exception {
        BrowserActivity browser = startBrowser();
        // Form encoding turns a space into +, & into %26 and % into %25, so a literal % in the
        // words cannot be read as an escape.
        String[][] cases = {{"tom & jerry", "tom+%26+jerry"}, {"50% off", "50%25+off"}};
        for (String[] words : cases) {
            browser.findViewById(R.id.action_layout).performClick();
            EditText input = browser.inputView.findViewById(R.id.urlInput);
            input.setText(words[0]);
            input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            shadowOf(Looper.getMainLooper()).idle();
            String url = shadowOf((BrowserWebView) browser.webContainer.getChildAt(0)).getLastLoadedUrl();
            assertTrue(url, url.endsWith("=" + words[1]));
            // Finishing the load empties webContainer, so the next round reads its own page at
            // index 0.
            finishLoad((BrowserWebView) browser.webContainer.getChildAt(0));
        }
    }

    /** A merged HLS download is told by a toast, or on the downloads page by a dialog naming it. */
    @Test
    public void mergedDownloadShowsAToastOrOnTheDownloadsPageADialog() throws Exception {
        BrowserActivity browser = startBrowser();
        // Away from the downloads page, a merged download is announced by a toast and opens no
        // page.
        Intent merged = new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra("extra_download_merged", true);
        browser.sendBroadcast(merged.putExtra("extra_download_url", "https://v.example/a.m3u8"));
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.TextView toast = org.robolectric.shadows.ShadowToast.getLatestToast().getView().findViewById(R.id.message);
        assertEquals(browser.getString(R.string.download_finished), toast.getText().toString());
        assertEquals(0, browser.webContainer.getChildCount());

        // meta:download is loaded and finished by hand so it becomes the current page.
        browser.loadUrl("meta:download");
        BrowserWebView list = (BrowserWebView) browser.webContainer.getChildAt(0);
        shadowOf(list).getWebViewClient().onPageFinished(list, "meta:download");
        assertEquals("meta:download", browser.getCurrentUrl());
        // The same Intent is sent again with its URL extra replaced; on the downloads page a
        // dialog names that URL.
        browser.sendBroadcast(merged.putExtra("extra_download_url", "https://v.example/b.m3u8"));
        assertTrue(cn.zalnevik.view.dialog.DialogDriver.shows(cn.zalnevik.view.dialog.DialogDriver.latest(), "https://v.example/b.m3u8"));
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 400 times at 25 ms (10 s), idling the main looper each round so posted
        // callbacks run, then fails if still false.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Taps the shortcut panel's entry and returns the `meta` of the built-in page it loads, once shown. */
    public static JsBridge openFromMenu(BrowserActivity browser, int type) throws Exception {
        // Opens the panel only once SiteRuleDao holds the meta:history source, waiting up to 10 s.
        waitFor(() -> cn.zalnevik.database.SiteRuleDao.getInstance().getSource("meta:history") != null);
        shortcut(browser, type).performClick();
        return shown(browser);
    }

    /** The `meta` of the page waiting to be shown, once its load has finished and it is shown. */
    private static JsBridge shown(BrowserActivity browser) {
        BrowserWebView page = (BrowserWebView) browser.webContainer.getChildAt(0);
        // The load is finished with the page's own show URL, and after idling the page must be the
        // tab's current item.
        shadowOf(page).getWebViewClient().onPageFinished(page, page.getShowUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(page, browser.tabManager.getCurrentItem());
        return (JsBridge) shadowOf(page).getJavascriptInterface("meta");
    }

    /** Waits for the download broadcast with this extra, which follows the stored state, and delivers it. */
    private static void completed(String extra) throws InterruptedException {
        // Looks at every broadcast the application has sent so far, so one sent before the call
        // also counts.
        waitFor(() -> shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i -> i.hasExtra(extra)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The live state getDownloadStatusArray reports for url. */
    private static JSONObject status(JsBridge meta, String url) {
        return cn.zalnevik.download.DownloadManager2Test.task(meta.getDownloadStatusArray(), url);
    }

    @Test
    public void downloadPausedAndResumedFromTheDownloadsPageEndsAtItsFullSize() throws Exception {
        BrowserActivity browser = startBrowser();
        // One thread is set before the download starts.
        cn.zalnevik.settings.FilterSettings.getInstance().setThreadNum(1);
        new File(StoragePaths.downloadDir).mkdirs();
        TestHttpServer server = new TestHttpServer();
        try {
            // 300 × 1024 = 307200 zero bytes.
            byte[] data = new byte[300 * 1024];
            String url = server.put("/big.bin", data);
            // 4 per KB over 300 KB slows the server enough that the download is still running when
            // it is paused.
            server.delayPerKb = 4;
            JsBridge meta = openFromMenu(browser, 2);
            assertEquals("meta:download", browser.getCurrentUrl());
            meta.putDownload(url, "FILE", "resumed.bin", "");
            waitFor(() -> status(meta, url).optLong("curLength") > 0);
            meta.pauseDownload(url, "FILE");
            waitFor(() -> cn.zalnevik.download.DownloadManager2Test.paused(url));
            assertFalse(status(meta, url).optBoolean("downloading"));

            // The delay is lifted so the resumed download runs to its end.
            server.delayPerKb = 0;
            meta.startDownload(url, "FILE");
            waitFor(() -> status(meta, url).optBoolean("done"));
            completed("extra_download_id");
            // The resumed download ends with current and maximum length both at 307200 bytes.
            assertEquals(data.length, status(meta, url).getLong("curLength"));
            assertEquals(data.length, status(meta, url).getLong("maxLength"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void hlsDownloadMergedFromTheDownloadsPageAndItsFileOpened() throws Exception {
        BrowserActivity browser = startBrowser();
        new File(StoragePaths.downloadDir).mkdirs();
        TestHttpServer server = new TestHttpServer();
        try {
            server.put("/hls/s0.ts", new byte[]{1, 2, 3});
            server.put("/hls/s1.ts", new byte[]{4, 5});
            // A playlist of two segments; merging joins them in order, so the file holds bytes 1
            // to 5.
            String url = server.put("/hls/index.m3u8", "#EXTM3U\n#EXTINF:4.0,\ns0.ts\n#EXTINF:4.0,\ns1.ts\n#EXT-X-ENDLIST\n".getBytes());
            JsBridge meta = openFromMenu(browser, 2);
            BrowserWebView page = browser.tabManager.getCurrentItem();
            meta.putDownload(url, "HLS", "clip", "");
            waitFor(() -> status(meta, url).optBoolean("done"));
            meta.mergeDownload(url, "HLS");
            File merged = new File(StoragePaths.downloadDir, "clip.mp4");
            completed("extra_download_merged");
            // Merging on the downloads page keeps that page current.
            assertSame(page, browser.tabManager.getCurrentItem());
            assertEquals("[1, 2, 3, 4, 5]", java.util.Arrays.toString(Files.readAllBytes(merged.toPath())));

            // StoragePaths is fixed by the first test of the run; the file provider's root follows it here.
            org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(java.nio.file.Paths.get(StoragePaths.storageDir));
            meta.openFile("file://" + merged.getPath());
            shadowOf(Looper.getMainLooper()).idle();
            Intent open = shadowOf(browser).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals("video/*", open.getType());
            assertTrue(open.getData().toString(), open.getData().toString().endsWith("clip.mp4"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void bookmarkInAFolderRenamedAndRemovedFromTheBookmarksPage() throws Exception {
        BrowserActivity browser = startBrowser();
        cn.zalnevik.bookmark.BookmarkDb bookmarks = cn.zalnevik.bookmark.BookmarkDb.getInstance();
        // A folder and one bookmark inside it.
        bookmarks.addBookmark("", "meta:bookmark/News", "News", 1L, 1L);
        bookmarks.addBookmark("/News", "https://example.com/a", "A", 2L, 2L);
        JsBridge meta = openFromMenu(browser, 4);
        assertEquals("meta:bookmark", browser.getCurrentUrl());

        // The folder page's rows, as its page reads them; a renamed row is put back whole.
        JSONArray rows = new JSONArray(meta.getBookmarkArray("/News"));
        assertEquals(1, rows.length());
        // The row is put back whole with only the title changed, and its parent is kept.
        meta.putBookmarkArray(new JSONArray().put(rows.getJSONObject(0).put("title", "A2")).toString());
        assertEquals("A2", bookmarks.getByUrl("https://example.com/a").title);
        assertEquals("/News", bookmarks.getByUrl("https://example.com/a").parent);
        // Removing the row leaves the folder itself in place.
        meta.removeBookmarkArray(new JSONArray().put(rows.getJSONObject(0)).toString());
        assertEquals(null, bookmarks.getByUrl("https://example.com/a"));
        assertNotNull(bookmarks.getByUrl("meta:bookmark/News"));
    }

    @Test
    public void historyEntryRemovedFromTheHistoryPage() throws Exception {
        BrowserActivity browser = startBrowser();
        cn.zalnevik.history.HistoryManager.getInstance().add("https://example.com/a", "A");
        cn.zalnevik.history.HistoryManager.getInstance().add("https://example.com/b", "B");
        JsBridge meta = openFromMenu(browser, 3);
        assertEquals("meta:history", browser.getCurrentUrl());
        // The JSON may escape slashes as \/, so they are put back before searching.
        assertTrue(meta.getHistoryArray().replace("\\/", "/").contains("example.com/a"));
        meta.removeHistoryArray("[\"https://example.com/a\"]");
        assertFalse(meta.getHistoryArray().replace("\\/", "/").contains("example.com/a"));
        assertTrue(meta.getHistoryArray().replace("\\/", "/").contains("example.com/b"));
    }

    @Test
    public void shortcutAddedFromTheAddTileShowsOnTheHomeGrid() throws Exception {
        BrowserActivity browser = startBrowser();
        // Waits up to 10 s for the meta:add source to be stored.
        waitFor(() -> cn.zalnevik.database.SiteRuleDao.getInstance().getSource("meta:add") != null);
        BrowserWebView home = browser.tabManager.getCurrentItem();
        android.widget.GridView grid = home.findViewById(R.id.grid_view);
        // The add tile is the grid's last item.
        int add = grid.getAdapter().getCount() - 1;
        assertEquals("meta:add", ((cn.zalnevik.home.HomeItem) grid.getAdapter().getItem(add)).url);
        grid.performItemClick(null, add, add);
        // meta:add is loaded as data with that base URL, not through loadUrl.
        assertEquals("meta:add", shadowOf((BrowserWebView) browser.webContainer.getChildAt(0)).getLastLoadDataWithBaseURL().baseUrl);
        // putHome on the shown page stores a home shortcut, written on another thread, so it is
        // polled for.
        shown(browser).putHome("https://news.example/", "News", "", 0);
        waitFor(() -> cn.zalnevik.home.HomeManager.getInstance().findByUrl("https://news.example/") != null);
        // Back returns to home, whose grid now lists the new shortcut.
        back(browser);
        assertSame(home, browser.tabManager.getCurrentItem());
        boolean shown = false;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            shown |= "https://news.example/".equals(((cn.zalnevik.home.HomeItem) grid.getAdapter().getItem(i)).url);
        }
        assertTrue(shown);
    }

    @Test
    public void viewSourceShowsTheHtmlOfThePageItOpensFrom() throws Exception {
        BrowserActivity browser = startBrowser();
        TestHttpServer server = new TestHttpServer();
        try {
            // Two pages show that each source view follows the page it was opened from, not the
            // first one.
            for (String name : new String[]{"one", "two"}) {
                String html = "<html><body><p>" + name + "</p></body></html>";
                String url = server.put("/" + name + ".html", html.getBytes());
                openPage(browser, url);
                JsBridge meta = openFromMenu(browser, 19);
                // The source page learns where it came from through the session key REFERER;
                // requestText fetches that page's HTML again from the test server.
                String referrer = meta.getSessionStorage(0, "STRING", "REFERER", "");
                assertEquals(url, referrer);
                assertEquals(html, meta.requestText(referrer, "[]"));
            }
        } finally {
            server.stop();
        }
    }

    /** Menu entry 16 or 17 on a page of this site, and the chapter or picture page it then shows. */
    private static BrowserWebView readerPage(BrowserActivity browser, String url, int entry) throws Exception {
        BrowserWebView page = openPage(browser, url);
        // After the menu entry, transHtml hands the page's title and HTML over, and the chapter or
        // picture page is shown in a new waiting WebView.
        shortcut(browser, entry).performClick();
        ((JsBridge) shadowOf(page).getJavascriptInterface("meta")).transHtml(url, "Page of " + url,
                "<html><body><p>A quiet morning at " + url + "</p><img src='" + url + ".jpg'></body></html>");
        waitFor(() -> browser.webContainer.getChildCount() > 0);
        BrowserWebView shown = (BrowserWebView) browser.webContainer.getChildAt(0);
        // The WebView reports its document's title, and its base URL as loaded (Robolectric's gives the URL as title).
        String title = org.jsoup.Jsoup.parse(shadowOf(shown).getLastLoadDataWithBaseURL().data).title();
        // The parsed title becomes the session's override title and is reported to the chrome
        // client before the load is finished.
        shown.getSession().setOverrideTitle(title);
        shadowOf(shown).getWebChromeClient().onReceivedTitle(shown, title);
        shadowOf(shown).getWebViewClient().onPageFinished(shown, shown.getUrl());
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    /** On a chapter page the forward button saves the chapter as its TXT file, as the reader menu's save entry does. */
    @Test
    public void forwardOnAChapterPageSavesItAsText() throws Exception {
        BrowserActivity browser = startBrowser();
        for (String site : new String[]{"https://a.example/1", "https://b.example/1"}) {
            BrowserWebView chapter = readerPage(browser, site, 16);
            // The reader menu's scroll speed and save entries run their scripts in the page too.
            menuRow(browser, R.id.icon_menu, 1);
            // Setting the seek bar to 5 loads the scroll-delay script in the page.
            cn.zalnevik.RemoteServicesTest.views(cn.zalnevik.view.dialog.DialogDriver.latest().getWindow().getDecorView(), android.widget.SeekBar.class).get(0).setProgress(5);
            assertEquals("javascript:" + cn.zalnevik.script.ScrollScripts.getInstance().scrollDelayCode(), shadowOf(chapter).getLastLoadedUrl());
            menuRow(browser, R.id.icon_menu, 2);
            assertEquals("javascript:" + cn.zalnevik.script.PageScripts.getInstance().saveTxtCode(), shadowOf(chapter).getLastLoadedUrl());
            // The forward button evaluates the save script, where the menu row loaded it as a
            // javascript: URL.
            toolbarButton(browser, 2).performClick();
            assertEquals(cn.zalnevik.script.PageScripts.getInstance().saveTxtCode(), shadowOf(chapter).getLastEvaluatedJavascript());
            // What the script hands to the page's meta (RawScriptsTest): its title and HTML.
            org.jsoup.nodes.Document html = org.jsoup.Jsoup.parse(shadowOf(chapter).getLastLoadDataWithBaseURL().data);
            ((JsBridge) shadowOf(chapter).getJavascriptInterface("meta")).saveTxt(html.title(), html.outerHtml());
            // saveTxt writes the title plus .txt into the download folder, holding the chapter
            // text.
            File saved = new File(StoragePaths.downloadDir, html.title() + ".txt");
            assertTrue(new String(Files.readAllBytes(saved.toPath())).contains("A quiet morning at " + site));
        }
    }

    /** On a picture page the forward button opens the reader panel, whose font size and theme reach the page. */
    @Test
    public void forwardOnAPicturePageOpensTheReaderSettings() throws Exception {
        BrowserActivity browser = startBrowser();
        cn.zalnevik.settings.ReadSettings read = cn.zalnevik.settings.ReadSettings.getInstance();
        for (String site : new String[]{"https://a.example/album", "https://b.example/album"}) {
            BrowserWebView pictures = readerPage(browser, site, 17);
            // The forward button opens the reader panel.
            toolbarButton(browser, 2).performClick();
            View panel = browser.findViewById(R.id.font_increase_button);
            assertTrue(panel.isShown());
            int size = read.getFontSize();
            // Each tap of font_increase_button raises the size by one, and the page evaluates the
            // new size's script.
            panel.performClick();
            assertEquals(size + 1, read.getFontSize());
            assertEquals(cn.zalnevik.script.StyleScripts.getInstance().fontSizeCode(size + 1), shadowOf(pictures).getLastEvaluatedJavascript());
            // theme_button_3 picks the third default colour, defaults[2], and the page evaluates
            // its background script.
            browser.findViewById(R.id.theme_button_3).performClick();
            assertEquals(cn.zalnevik.settings.ReadSettings.defaults[2], read.getBackgroundColor());
            assertEquals(cn.zalnevik.script.StyleScripts.getInstance().backgroundCode(cn.zalnevik.settings.ReadSettings.defaults[2]),
                    shadowOf(pictures).getLastEvaluatedJavascript());
            // Closes the panel so the next round's shortcut opens the panel again.
            browser.hidePanels(false);
        }
    }
}
