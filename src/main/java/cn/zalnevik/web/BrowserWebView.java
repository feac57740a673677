/*
 * Runs web pages in a WebView that reapplies per-URL settings before each load, sends special URL
 * schemes to locally built HTML, and acts as a nested scrolling child. The constructor gives each
 * instance a unique tab id as its tag and sets up WebView, cookie and touch settings. loadUrl,
 * reload, loadUrlWithHeaders and loadHtmlWithBase each call setWebView first. loadUrl and reload
 * then load normally only when handleSpecialUrl declines the URL. onTouchEvent splits vertical
 * drags between a nested parent and the view's own scrolling, and decides when a ViewPager parent
 * may take horizontal swipes, using back/forward state captured at touch down. A session, URL
 * history and console log are created lazily per view, and child CustomWebViews are kept by tag
 * and destroyed with this view.
 */
package cn.zalnevik.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Scroller;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.viewpager.widget.ViewPager;

import cn.zalnevik.App;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.media.player.BrowserCallback;
import cn.zalnevik.sync.config.AppConfig;
import cn.zalnevik.database.SiteRuleDao;
import cn.zalnevik.settings.BrowserSettings;
import cn.zalnevik.settings.HomeSettings;
import cn.zalnevik.settings.BrowserSettings2;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.util.HtmlBuilder;
import cn.zalnevik.util.NetworkUtils;
import cn.zalnevik.util.ScreenUtil;
import cn.zalnevik.util.StreamUtils;
import cn.zalnevik.util.UrlChecker;
import cn.zalnevik.web.console.ConsoleLog;
import cn.zalnevik.web.history.UrlHistory;
import cn.zalnevik.web.session.PageSession;
import cn.zalnevik.web.session.ReadOnlySession;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowserWebView extends WebView implements NestedScrollingChild {

    /**
     * Child views keyed by their long tag. The map is created on the first putChildView, so
     * getChildView returns null until then.
     */
    private Map<Long, CustomWebView> childViews;

    private WebViewClient webViewClient;
    private WebChromeClient webChromeClient;
    private GestureDetector gestureDetector;

    private BrowserCallback browserListener;

    private PageSession session;
    private UrlHistory log;
    private ConsoleLog console;

    /**
     * Bound to the main looper, so evaluateOnUiThread can be called from any thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Drives animateScrollBack, and computeScroll applies its positions frame by frame.
     */
    private Scroller scroller;

    private NestedScrollingChildHelper nestedScrollHelper;
    /**
     * Reused out-arrays for nested scroll dispatch; only index 1, the y axis, is read.
     */
    private final int[] nestedOffset = new int[2];
    private final int[] nestedConsumed = new int[2];
    /**
     * Sum of the y shifts the nested parent reports during the current gesture. It is added to
     * each incoming event so coordinates stay in the frame the gesture started in, and it is reset
     * on ACTION_DOWN.
     */
    private int totalNestedOffset;

    /**
     * nestedScrolling means a vertical nested scroll was started this gesture, scrolling means the
     * last move was consumed or shifted by the parent, and multiTouch means a second pointer went
     * down.
     */
    private boolean nestedScrolling = false;
    private boolean scrolling = false;
    private boolean multiTouch = false;

    /**
     * Set by onOverScrolled when horizontal scrolling hits an edge. Moves enable swipes in the
     * listener only while it is true.
     */
    private boolean clampedX = false;
    private int lastTouchY, lastTouchX;

    // 按下时能否后退、前进
    private boolean canGoBackOnDown = false;
    private boolean canGoForwardOnDown = false;
    /**
     * Copied from the session's isFinished flag at touch down. In a clamped move that isn't a
     * back/forward swipe, the pager may intercept only when this is true.
     */
    private boolean jsEnabled = false;

    public BrowserWebView(Context context) {
        // The Scroller uses the given context, while super gets the one from createWebViewContext.
        super(createWebViewContext(context));
        scroller = new Scroller(context);
        initSettings();
    }

    private static long lastTabId;

    // Tabs restored in one loop are created within the same millisecond; ids must stay distinct.
    private static synchronized long nextTabId() {
        // Example: two calls within the same millisecond 1000 give 1000, then 1001. A clock behind
        // lastTabId still yields lastTabId + 1.
        lastTabId = Math.max(System.currentTimeMillis(), lastTabId + 1);
        return lastTabId;
    }

    private static Context createWebViewContext(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Android 5.x 上使用空的Configuration重新创建context
            return context.createConfigurationContext(new Configuration());
        } else {
            return context;
        }
    }

    /**
     * Reads a JSON array of key/value objects into results, and later duplicate keys overwrite
     * earlier ones. A malformed entry stops the loop but keeps the pairs already added, and null
     * adds nothing.
     */
    private void parseJsonPairs(Map<String, String> results, String value) {
        if (value != null) {
            JSONArray array;
            try {
                array = new JSONArray(value);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    results.put(obj.getString("key"), obj.getString("value"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void requestParentDisallowIntercept(boolean disallowIntercept) {
        ViewParent parent = getParent();
        // Only a direct ViewPager parent is told; any other parent keeps its own interception.
        if (parent instanceof ViewPager) {
            parent.requestDisallowInterceptTouchEvent(disallowIntercept);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initSettings() {
        // The tag is a Long tab id, the same key type that childViews uses.
        setTag(nextTabId());
        logConsole("onWebViewCreate");
        nestedScrollHelper = new NestedScrollingChildHelper(this);

        setHorizontalScrollBarEnabled(false);

        WebSettings settings = getSettings();
        // The cache mode is chosen once here from connectivity; setWebView doesn't revisit it.
        settings.setCacheMode(getCacheMode());
        settings.setGeolocationEnabled(BrowserSettings2.getInstance().isGeolocation());
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSavePassword(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportMultipleWindows(false);
        settings.setDefaultTextEncodingName("UTF-8");

        CookieManager cookieManager = CookieManager.getInstance();
        // CookieManager is process-wide, so this cookie acceptance affects every WebView, while
        // third-party cookies below are set per view.
        cookieManager.setAcceptCookie(BrowserSettings2.getInstance().isAcceptCookie());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // accept third-party cookies.
            cookieManager.setAcceptThirdPartyCookies(this, BrowserSettings2.getInstance().isThirdCookie());
            // https allow http resource
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

        settings.setAppCacheEnabled(true);
        settings.setAppCachePath(StoragePaths.cacheDir);
        settings.setDatabaseEnabled(true);
        // When the gesture detector returns true, the listener consumes the event and onTouchEvent
        // doesn't run. With no detector set, every event reaches onTouchEvent.
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector != null && gestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * Images are blocked only when all three checks pass: not on Wi-Fi, the no-image setting is
     * on, and UrlChecker.isHttpUrl accepts the URL. For example, on mobile data with the setting
     * on, an http page loads without images.
     */
    private boolean shouldBlockImages(String url) {
        if (NetworkUtils.isOnWifi(App.getAppContext())) {
            return false;
        }
        if (!BrowserSettings.getInstance().isNoImage()) {
            return false;
        }
        if (!UrlChecker.isHttpUrl(url)) {
            return false;
        }
        return true;
    }

    /**
     * Returns true when the URL was handled here, so callers skip the normal load. A SiteRuleDao
     * source is checked first and rendered with its own MIME type and encoding. Next, picture:
     * URLs get gallery HTML, and catalog:, read: and image: are consumed without loading anything
     * here.
     */
    private boolean handleSpecialUrl(String url) {
        ResourceResponse response = SiteRuleDao.getInstance().getSource(url);
        // A missing response, or a stream that reads as null, falls through to the prefix checks.
        String html = response == null ? null : StreamUtils.readTextLines(response.stream);
        if (html != null) {
            loadHtmlWithBase(url, html, response.mimeType, response.encoding);
            return true;
        } else if (url.startsWith("picture:")) {
            html = HtmlBuilder.buildGalleryHtml(url);
            loadHtml(url, html);
            return true;
        } else if (url.startsWith("catalog:")) {
            return true;
        } else if (url.startsWith("read:")) {
            return true;
        } else if (url.startsWith("image:")) {
            return true;
        }
        return false;
    }

    /**
     * Each entry needs key, type and value strings and goes into the session via putValue. Reading
     * stops at the first malformed entry.
     */
    private void restoreSessions(String sessions) {
        if (sessions != null) {
            ReadOnlySession target = getSession();
            JSONArray array;
            try {
                array = new JSONArray(sessions);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    target.putValue(obj.getString("key"), obj.getString("type"), obj.getString("value"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Online uses normal caching, while offline loads from cache only, so pages that aren't cached
     * fail instead of going to the network.
     */
    public static int getCacheMode() {
        return NetworkUtils.isOnline(App.getAppContext()) ?
                WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ONLY;
    }

    public CustomWebView getChildView(long tag) {
        return childViews == null ? null : childViews.get(tag);
    }

    /**
     * Acts only while the session is marked lazy. It loads the override URL if one is set and
     * clears the flag either way, so later calls do nothing.
     */
    public void loadSessionUrl() {
        PageSession session = getSession();
        if (!session.isLazyLoad()) {
            return;
        }
        String url = session.getOverrideUrl();
        if (url != null) {
            loadUrl(url);
        }
        session.setLazyLoad(false);
    }

    public void putChildView(long tag, CustomWebView webView) {
        if (childViews == null) {
            childViews = new HashMap<>();
        }
        childViews.put(tag, webView);
    }

    public void evaluate(String script) {
        evaluate(script, null);
    }

    /**
     * A javascript: string goes through loadUrl, where the callback is never invoked; any other
     * script runs via evaluateJavascript. Null is ignored.
     */
    public void evaluate(String script, ValueCallback<String> callback) {
        if (script != null) {
            if (script.startsWith("javascript:")) {
                loadUrl(script);
            } else {
                evaluateJavascript(script, callback);
            }
        }
    }

    public void loadHtml(String url, String html) {
        loadHtmlWithBase(url, html, "text/html", "UTF-8");
    }

    /**
     * A null base URL does nothing, and a null body falls back to loadUrl, which may take the
     * special-URL path again.
     */
    public void loadHtmlWithBase(String baseUrl, String body, String mimeType, String encoding) {
        if (baseUrl == null) {
            return;
        }
        if (body == null) {
            loadUrl(baseUrl);
            return;
        }

        setWebView(baseUrl);
        // Only these two prefixes are removed, e.g. read:X becomes X. The stripped URL serves as
        // both base and history URL, while setWebView above still saw the prefixed one.
        baseUrl = baseUrl.replace("image:", "").replace("read:", "");
        loadDataWithBaseURL(baseUrl, body, mimeType, encoding, baseUrl);
    }

    public void animateScrollBack(boolean up) {
        int multiplier = up ? 1 : -1;
        // up gives a positive dy, which increases scrollY by the screen height minus 92 dp. For
        // example, a 2000 px screen where 92 dp is 276 px gives dy 1724 over 300 ms.
        int dy = multiplier * (ScreenUtil.getScreenHeight() - ScreenUtil.dpToPixelSize(92.0F));
        scroller.startScroll(getScrollX(), getScrollY(), 0, dy, 300);
        invalidate();
    }

    public void applyShowUrlSettings() {
        setWebView(getShowUrl());
    }

    /**
     * Destroys the child for this tag and removes it from the map; an unknown tag does nothing.
     */
    public void destroyChildView(long tag) {
        CustomWebView webView = getChildView(tag);
        if (webView != null) {
            webView.destroy();
            childViews.remove(tag);
        }
    }

    /**
     * The script runs later on the main thread, not before this returns, so callers on background
     * threads can use it.
     */
    public void evaluateOnUiThread(final String script) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                evaluate(script);
            }
        });
    }

    // headers 可为JSON对象（userAgent、loadsImages、sessions、requestHeaders）或键值对数组
    public void loadUrlWithHeaders(String url, String headers) {
        // Unlike loadUrl, this ends in super.loadUrl, so special URL schemes are not handled here.
        if (url == null) {
            return;
        }
        // Defaults are applied first, so a userAgent or loadsImages given in headers replaces them
        // for this load.
        setWebView(url);

        Map<String, String> headerMap = new HashMap<>();
        if (headers != null) {
            // Object form: userAgent, loadsImages, and sessions and requestHeaders as JSON array
            // strings. A JSON error stops reading later keys, but the load still runs with the
            // headers parsed so far.
            if (headers.startsWith("{") && headers.endsWith("}")) {
                try {
                    JSONObject object = new JSONObject(headers);
                    if (object.has("userAgent")) {
                        String agent = object.getString("userAgent");
                        getSettings().setUserAgentString(agent);
                    }
                    if (object.has("loadsImages")) {
                        boolean load = object.getBoolean("loadsImages");
                        getSettings().setLoadsImagesAutomatically(load);
                    }
                    if (object.has("sessions")) {
                        restoreSessions(object.getString("sessions"));
                    }
                    if (object.has("requestHeaders")) {
                        parseJsonPairs(headerMap, object.getString("requestHeaders"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (headers.startsWith("[") && headers.endsWith("]")) {
                parseJsonPairs(headerMap, headers);
                String str = headerMap.get("SESSION");
                if (str != null) {
                    restoreSessions(headerMap.get("SESSION"));
                }
                str = headerMap.get("User-Agent");
                if (str != null) {
                    getSettings().setUserAgentString(str);
                }
            }
        }
        super.loadUrl(url, headerMap);
    }

    public void logConsole(String message) {
        if (!AppConfig.getInstance().isConsoleEnabled()) {
            return;
        }
        ConsoleMessage msg = new ConsoleMessage(message, "WebView",
                0, ConsoleMessage.MessageLevel.DEBUG);
        getConsole().addMessage(msg);
    }

    @Override
    public void computeScroll() {
        // Moves to the scroller's next position and requests another frame until the animation
        // ends.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
        super.computeScroll();
    }

    @Override
    public void destroy() {
        // The view is detached from its parent before teardown; the cast expects the parent to be
        // a ViewGroup.
        ViewParent parent = getParent();
        if (parent != null) {
            ((ViewGroup) parent).removeView(this);
        }
        stopLoading();
        // This also records JS_ENABLED as false in the session.
        setJsEnabled(false);
        clearHistory();
        clearAnimation();
        removeAllViews();

        if (childViews != null) {
            for (Map.Entry<Long, CustomWebView> entry : childViews.entrySet()) {
                CustomWebView webView = entry.getValue();
                if (webView != null) {
                    webView.destroy();
                }
            }
        }

        if (log != null) {
            log.getRecords().clear();
        }

        // super.destroy comes last, after the calls above that still act on a live WebView.
        super.destroy();
    }

    // work with NestedScrollingChildHelper
    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedScrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    // work with NestedScrollingChildHelper
    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedScrollHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    // work with NestedScrollingChildHelper
    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedScrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    // work with NestedScrollingChildHelper
    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return nestedScrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    /**
     * The console, log and session are created on first use; synchronized, so concurrent first
     * calls share one instance.
     */
    public synchronized ConsoleLog getConsole() {
        if (console == null) {
            console = new ConsoleLog();
        }
        return console;
    }

    public synchronized UrlHistory getLog() {
        if (log == null) {
            log = new UrlHistory();
        }
        return log;
    }

    public synchronized PageSession getSession() {
        if (session == null) {
            session = new PageSession();
        }
        return session;
    }

    /**
     * The session's override URL, when set, wins over the WebView's own URL; getTitle does the
     * same for the title.
     */
    public String getShowUrl() {
        String URL = getSession().getOverrideUrl();
        return URL == null ? super.getUrl() : URL;
    }

    @Override
    public String getTitle() {
        String title = getSession().getOverrideTitle();
        return title == null ? super.getTitle() : title;
    }

    @Override
    public WebChromeClient getWebChromeClient() {
        return webChromeClient;
    }

    @Override
    public WebViewClient getWebViewClient() {
        return webViewClient;
    }

    // work with NestedScrollingChildHelper
    @Override
    public boolean hasNestedScrollingParent() {
        return nestedScrollHelper.hasNestedScrollingParent();
    }

    // work with NestedScrollingChildHelper
    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedScrollHelper.isNestedScrollingEnabled();
    }

    /**
     * Both overloads ignore null, apply per-URL settings, then load normally only when
     * handleSpecialUrl declines.
     */
    @Override
    public void loadUrl(String url) {
        if (url == null) {
            return;
        }
        setWebView(url);
        if (!handleSpecialUrl(url)) {
            super.loadUrl(url);
        }
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (url == null) {
            return;
        }
        setWebView(url);
        if (!handleSpecialUrl(url)) {
            super.loadUrl(url, additionalHttpHeaders);
        }
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // onTouchEvent reads this flag and lets swipes through only after a horizontal edge was
        // hit.
        this.clampedX = clampedX;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (browserListener == null) {
            return;
        }
        browserListener.onPageScroll(this, l, t, oldl, oldt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // vtev copies the event before the nested offset below is applied. It is what the WebView
        // gets on moves and is recycled at the end on every path.
        MotionEvent vtev = MotionEvent.obtain(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            totalNestedOffset = 0;
        }
        int y = (int) event.getY();
        int x = (int) event.getX();
        boolean result;

        // x and y were read above, before this shift by the accumulated parent offset.
        event.offsetLocation(0, totalNestedOffset);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                clampedX = false;
                canGoBackOnDown = canGoBack();
                canGoForwardOnDown = canGoForward();
                // browserListener is used here and below without a null check, so it must be set
                // before touches arrive.
                jsEnabled = getSession().isFinished();
                browserListener.setSwipeBackForward(canGoBackOnDown, canGoForwardOnDown);
                lastTouchY = y;
                lastTouchX = x;
                nestedConsumed[1] = 0;
                nestedOffset[1] = 0;
                scrolling = false;
                multiTouch = false;
                browserListener.setSwipeEnabled(false);

                result = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger keeps the pager out and prevents this gesture from starting a
                // nested scroll.
                requestParentDisallowIntercept(true);
                multiTouch = true;
                browserListener.setSwipeEnabled(false);
                result = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // dy and dx are positive when the finger moves up or left.
                int dy = lastTouchY - y;
                int dx = lastTouchX - x;
                boolean horizontal = Math.abs(dx) > Math.abs(dy);

                // At a horizontal edge, a horizontal swipe toward an available history step keeps
                // the pager out: finger moving right with back available, or left with forward
                // available. Other moves let the pager intercept only when jsEnabled is true. Away
                // from an edge the pager never intercepts.
                if (clampedX) {
                    if (horizontal && ((canGoBackOnDown && dx < 0) || (canGoForwardOnDown && dx > 0))) {
                        requestParentDisallowIntercept(true);
                    } else {
                        requestParentDisallowIntercept(!jsEnabled);
                    }
                    browserListener.setSwipeEnabled(true);
                } else {
                    requestParentDisallowIntercept(true);
                    browserListener.setSwipeEnabled(false);
                }
                // At most one vertical nested scroll starts per gesture, and never for multi-touch
                // or mostly horizontal moves.
                if (!multiTouch && !nestedScrolling && !horizontal) {
                    startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                    nestedScrolling = true;
                }

                // The parent may consume part of dy first. Its shift of this view is added to vtev
                // and to totalNestedOffset.
                if (dispatchNestedPreScroll(0, dy, nestedConsumed, nestedOffset)) {
                    dy -= nestedConsumed[1];
                    vtev.offsetLocation(0, nestedOffset[1]);
                    totalNestedOffset += nestedOffset[1];
                }

                int oldY = getScrollY();
                lastTouchY = y - nestedOffset[1];
                // The view's own scroll stops at the top. For example, scrollY 10 and dy -30 give
                // newScrollY 0, dyConsumed -10 and dyUnconsumed -20, and the unconsumed part is
                // offered to the parent.
                int newScrollY = Math.max(0, oldY + dy);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = dy - dyConsumed;

                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, nestedOffset)) {
                    lastTouchY -= nestedOffset[1];
                    vtev.offsetLocation(0, nestedOffset[1]);
                    totalNestedOffset += nestedOffset[1];
                }

                // While the parent keeps consuming or shifting, only the first such move passes
                // vtev. Later ones send a bare move at the unshifted x and y with zero times.
                if (nestedConsumed[1] == 0 && nestedOffset[1] == 0) {
                    if (scrolling) {
                        scrolling = false;
                    }
                } else {
                    if (!scrolling) {
                        scrolling = true;
                    } else {
                        vtev.recycle();
                        vtev = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0);
                    }
                }
                result = super.onTouchEvent(vtev);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // nestedScrolling is cleared after super, so the next gesture can start a new
                // nested scroll.
                requestParentDisallowIntercept(false);
                stopNestedScroll();
                result = super.onTouchEvent(event);
                nestedScrolling = false;
                break;
            default:
                // Other actions, such as a pointer going up, let the pager intercept again.
                requestParentDisallowIntercept(false);
                result = super.onTouchEvent(event);
                break;
        }
        vtev.recycle();
        return result;
    }

    @Override
    public void reload() {
        // Reloads from getUrl, not the session's override URL. Special URLs are rebuilt instead of
        // reloaded, and a null URL does nothing.
        String showUrl = getUrl();
        if (showUrl != null) {
            setWebView(showUrl);
            if (!handleSpecialUrl(showUrl)) {
                super.reload();
            }
        }
    }

    public void setBrowserListener(BrowserCallback listener) {
        this.browserListener = listener;
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void setJsEnabled(boolean enabled) {
        getSettings().setJavaScriptEnabled(enabled);
        getSession().putBoolean("JS_ENABLED", enabled);
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedScrollHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        // Kept so that getWebChromeClient and getWebViewClient return the clients set here.
        this.webChromeClient = client;
        super.setWebChromeClient(client);
    }

    /**
     * Called by every load path in this class, it overwrites any user agent set earlier, including
     * one from a previous loadUrlWithHeaders.
     */
    public void setWebView(String webUrl) {
        WebSettings settings = getSettings();
        settings.setGeolocationEnabled(BrowserSettings2.getInstance().isGeolocation());
        //设置文字缩放比例
        settings.setTextZoom(HomeSettings.getInstance().getTextZoom());
        //设置UA
        settings.setUserAgentString(BrowserSettings.getInstance().userAgentFor(webUrl));
        //设置是否自动加载图片
        settings.setLoadsImagesAutomatically(!shouldBlockImages(webUrl));
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        this.webViewClient = client;
        super.setWebViewClient(client);
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        // While ThemeSettings.isSpeaking() is true, no action mode starts and null is returned;
        // otherwise the offline flag is set first. Both overloads behave alike.
        if (ThemeSettings.isSpeaking()) {
            return null;
        }
        ThemeSettings.setOffline(true);
        return super.startActionMode(callback);
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        if (ThemeSettings.isSpeaking()) {
            return null;
        }
        ThemeSettings.setOffline(true);
        return super.startActionMode(callback, type);
    }

    // work with NestedScrollingChildHelper
    @Override
    public boolean startNestedScroll(int axes) {
        return nestedScrollHelper.startNestedScroll(axes);
    }

    // work with NestedScrollingChildHelper
    @Override
    public void stopNestedScroll() {
        nestedScrollHelper.stopNestedScroll();
    }

}
