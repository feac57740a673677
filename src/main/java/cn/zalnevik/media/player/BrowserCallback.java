package cn.zalnevik.media.player;

import cn.zalnevik.web.BrowserWebView;

/**
 * What the browser's views, clients, bridges and controller ask of the browser screen. Implemented
 * by BrowserActivity.
 */
public interface BrowserCallback {
	// Navigation and loading
	void loadUrl(String url);
	void loadData(String url, String data);
	void loadPageHtml(String url, String html);
	void openInNewTab(String url);
	void openInBackground(String url);
	void goBack(boolean ignoreHistory);
	void goForward();
	void goForwardInTab();
	void returnToPreviousPage();
	void goHome();
	void reloadPage();
	void refreshHome();
	void stopLoading();
	void legacyRefresh();
	void resetWebView();
	void setupWebView(BrowserWebView webView, String url, boolean foreground, boolean replace, int tabIndex);

	// Tabs
	void selectTab(int position);
	void closeTab(int position);
	void closeOtherTabs();
	void showTabBar();
	void resetTabPager();
	void exit();

	// Page state reported by the page and its clients
	void onPageScroll(BrowserWebView webView, int left, int top, int oldLeft, int oldTop);
	void setSwipeBackForward(boolean canGoBack, boolean canGoForward);
	void setSwipeOptions(boolean canGoBack, boolean canGoForward, boolean allowLeftScroll, boolean allowRightScroll);
	void setSwipeEnabled(boolean enabled);
	void setScrollBarEnabled(boolean enabled);
	void onSeek(float ratio);
	void notifyResource(BrowserWebView webView, int type);
	void onResourceFound(BrowserWebView webView, int type);
	void onMediaResolved(String url);
	void onPageExtracted(String url, String title, String html);
	void showLinks(String url, String title, String html, String links);
	void showTitle(String title);
	void updateToolbar();
	void prepareCurrentToolbar();
	void showDownloadProgress(long id, String url, String name);
	void showTopDownloadProgress(long id, String url, String name);
	String getState();

	// Scripts
	void evaluateScript(String script);
	void runInPage(String script);
	void handleLongClick(String script);
	void handleText(String text);
	void runPendingAction();

	// Panels, menus and layout
	void hidePanels();
	void hidePanels(boolean animate);
	boolean dismissPopups();
	void showInput();
	void showFindBar(boolean keyboard);
	void showShortcutPanel();
	void exitShortcutEditing();
	void refreshShortcuts();
	void showMainMenu();
	void showMoreMenu();
	void showToolMenu();
	void showMenuPanel();
	void showPageActions();
	void showReaderSettings();
	void hideLinkList();
	void showUrlActions();
	void showPageInfo();
	void showMessage(String text, int duration, String action);
	void resetLayout();
	void updateLayout(boolean disableNested);
	void updateStatusBar();
	void applyCurrentTheme();
	void applyNightMode();
	void updateOrientationListener();
	boolean isInputFocused();

	// Page tools
	void addBookmark();
	void sharePage();
	void savePage();
	void syncPage();
	void showHistory();
	void showDownloads();
	void showAdBlockSettings();
	void shareWithFriend();
	void openPageInNewWindow();
	void download(String url);
	void extractChapter();
	void extractImages();
	void extractCatalog();
	void playVideo(String url, String title);
	void playUrl(String url);
	void speak(String text);
	void toggleSpeech();
	void stopSpeech();

	// Called by views; BrowserActivity answers setGuideShowing, launchApp, launchAltApp, openInApp and
	// onActionIconClick. The others stay empty: nothing in the app implies an effect for them.
	default void setGuideShowing(boolean showing) {
	}

	default void onInvalidButtonObject() {
	}

	default void launchApp() {
	}

	default void launchAltApp() {
	}

	default void applyReadModeDay(String key) {
	}

	default void applyReadModeNight(String key) {
	}

	default void openInApp() {
	}

	default void onActionIconClick() {
	}

	default void showGuide(String content) {
	}

	// Ad service: these empty defaults are its plain stand-in (no ads are shown).
	default void showInterstitialAd() {
	}

	default void showBannerAd() {
	}
}
