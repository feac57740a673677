/*
 * A WebView subclass whose constructor applies fixed browser defaults and user settings, and whose
 * load methods reapply per-URL settings before every load. initSettings reads the geolocation and
 * cookie choices from BrowserSettings2 and picks the cache mode from current connectivity.
 * setWebView takes the user agent for the target URL from BrowserSettings and decides whether
 * images load. loadPage loads a URL, or HTML text under that URL, while loadUrlWithOptions lets a
 * JSON options string override those per-URL choices and add request headers. destroy detaches the
 * view and clears its state before releasing it.
 */
package cn.zalnevik.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.zalnevik.App;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.settings.BrowserSettings;
import cn.zalnevik.settings.BrowserSettings2;
import cn.zalnevik.util.NetworkUtils;
import cn.zalnevik.util.UrlChecker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomWebView extends WebView {


    // API 21-22 get a fresh configuration context for the WebView
    private static Context wrapContext(Context ctx) {
        // Below API 21, and from API 23 on, the caller's context is passed through unchanged.
        if (Build.VERSION.SDK_INT < 21) return ctx;
        if (Build.VERSION.SDK_INT < 23) return ctx.createConfigurationContext(new Configuration());
        return ctx;
    }

    public CustomWebView(Context context) {
        super(CustomWebView.wrapContext(context));
        initSettings();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initSettings() {
        this.setHorizontalScrollBarEnabled(false);

        WebSettings webSettings = this.getSettings();
        //设置缓存模式
        webSettings.setCacheMode(getCacheMode());
        webSettings.setGeolocationEnabled(BrowserSettings2.getInstance().isGeolocation());
        // 启用js
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSavePassword(true);
        webSettings.setUseWideViewPort(true);
        //设置加载进来的页面自适应手机屏幕可缩放
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        //隐藏webview缩放按钮
        webSettings.setDisplayZoomControls(false);
        //关闭多窗口功能
        webSettings.setSupportMultipleWindows(false);
        webSettings.setDefaultTextEncodingName("UTF-8");
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(BrowserSettings2.getInstance().isAcceptCookie());
        // Third-party cookie and mixed-content settings exist only from API 21, so older devices
        // skip both.
        if (Build.VERSION.SDK_INT >= 21) {
            cookieManager.setAcceptThirdPartyCookies(this, BrowserSettings2.getInstance().isThirdCookie());
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        //设置允许web view加载任何url 地址
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        // Files and content URLs can be loaded, but scripts in a file URL may not read other file
        // URLs or other origins.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        //设置应用缓存
        webSettings.setAppCacheEnabled(true);
        String cacheDirPath = StoragePaths.cacheDir;
        webSettings.setAppCachePath(cacheDirPath);
        //设置数据库
        webSettings.setDatabaseEnabled(true);
    }


    private void parseHeaders(Map<String, String> map, String headers) {
        if (headers != null) {
            try {
                JSONArray jsonArray = new JSONArray(headers);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String key = jsonObject.getString("key");
                    String value = jsonObject.getString("value");
                    map.put(key, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Images are blocked only when all three hold: not on Wi-Fi, the no-image setting is on, and
     * the URL is http. On mobile data with no-image on, an http page gets false, but a file URL
     * still gets true.
     */
    private boolean shouldLoadImages(final String url) {
        boolean isWifiConnected = NetworkUtils.isWifiConnected(App.getAppContext());
        boolean noImage = BrowserSettings.getInstance().isNoImage();
        boolean isHttp = UrlChecker.isHttpUrl(url);
        return isWifiConnected || !noImage || !isHttp;
    }


    /**
     * Returns LOAD_DEFAULT while a network is available and LOAD_CACHE_ONLY otherwise.
     */
    public static int getCacheMode() {
        return NetworkUtils.isNetworkAvailable(App.getAppContext()) ?
                WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ONLY;
    }

    /**
     * No callback is passed, so the script's result is discarded.
     */
    public void executeJs(String js) {
        evaluateJavascript(js, null);
    }


    public void loadPage(String url, String html) {
        if (url == null) {
            return;
        }
        // Runs before loading so the user agent and image setting already match url when the
        // request goes out.
        setWebView(url);
        if (html == null) {
            loadUrl(url);
        } else {
            // url is both the base URL and the history URL, so relative links in html resolve
            // against it and the back list shows url.
            loadDataWithBaseURL(url, html, "text/html", "UTF-8", url);
        }
    }

    public void loadUrlWithOptions(String url, String options) {
        if (url == null) {
            return;
        }
        // Per-URL defaults are applied first, so any userAgent or loadsImages option below
        // replaces them for this load.
        setWebView(url);

        Map<String, String> map = new HashMap<>();
        if (options != null) {
            try {
                JSONObject jsonObject = new JSONObject(options);
                if (jsonObject.has("userAgent")) {
                    String userAgent = jsonObject.getString("userAgent");
                    getSettings().setUserAgentString(userAgent);
                }

                if (jsonObject.has("loadsImages")) {
                    boolean loadsImages = jsonObject.getBoolean("loadsImages");
                    getSettings().setLoadsImagesAutomatically(loadsImages);
                }

                if (jsonObject.has("requestHeaders")) {
                    // requestHeaders is read as text and parsed by parseHeaders as a JSON array of
                    // key/value objects.
                    parseHeaders(map, jsonObject.getString("requestHeaders"));
                }

            } catch (JSONException e) {
                // Options applied before a malformed field stay applied, and the page still loads
                // with any headers collected so far.
                e.printStackTrace();
            }
        }
        loadUrl(url, map);
    }

    @Override
    public void destroy() {
        // The view is removed from its parent before teardown, so super.destroy runs on a WebView
        // that is no longer attached; the cast assumes the parent is a ViewGroup.
        ViewParent parent = this.getParent();
        if (parent != null) {
            ((ViewGroup) parent).removeView(this);
        }

        this.stopLoading();
        this.getSettings().setJavaScriptEnabled(false);
        this.clearHistory();
        this.clearAnimation();
        this.removeAllViews();
        super.destroy();
    }

    /**
     * Public, and also called by both load methods before they load.
     */
    public void setWebView(String url) {
        WebSettings webSettings = getSettings();
        webSettings.setUserAgentString(BrowserSettings.getInstance().userAgentFor(url));
        webSettings.setLoadsImagesAutomatically(shouldLoadImages(url));
    }
}
