/*
 * Exposes two calls to worker page scripts: importScript returns an asset's text by path, and
 * postUiMessage Base64-encodes a message and passes it to the helper together with the owning
 * BrowserWebView and worker id.
 */
package cn.zalnevik.web;

import android.util.Base64;
import android.webkit.JavascriptInterface;

import cn.zalnevik.cache.net.JsBridge;
import cn.zalnevik.util.AssetUtils;
import cn.zalnevik.util.StreamUtils;

public class JsWorkerBridge extends ReaderJsBridge {

    private JsBridge helper;
    private long id;
    private BrowserWebView webView;

    public JsWorkerBridge(BrowserWebView webView, long id, JsBridge helper) {
        this.webView = webView;
        this.id = id;
        this.helper = helper;
    }

    @JavascriptInterface
    public String importScript(String path) {
        return StreamUtils.readTextLines(AssetUtils.openAsset(path));
    }

    @JavascriptInterface
    public void postUiMessage(String messageStr) {
        // getBytes uses the platform default charset, and NO_WRAP keeps the Base64 on one line.
        String result = Base64.encodeToString(messageStr.getBytes(), Base64.NO_WRAP);
        helper.postWorkerMessage(webView, id, result);
    }

}
