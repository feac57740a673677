/*
 * Page client for a worker page. Page start and finish refresh the listener's toolbar, and a
 * finished current page runs a raw-resource script and then notifies the owning BrowserWebView
 * with its page id.
 */
package cn.zalnevik.web;

import android.graphics.Bitmap;
import android.os.Handler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.media.player.BrowserCallback;
import cn.zalnevik.util.FileUtils;

public class WorkerPageClient extends WebViewClient {

    private long pageId;

    private BrowserWebView webView;

    private BrowserCallback listener;

    public WorkerPageClient(BrowserWebView webView, long pageId, BrowserCallback listener) {
        this.webView = webView;
        this.pageId = pageId;
        this.listener = listener;
    }

    @Override
    public void onPageFinished(final WebView view, String URL) {
        super.onPageFinished(view, URL);
        if (listener != null) {
            listener.updateToolbar();
        }
        // Finish events for any URL other than the view's current one stop here, so the script
        // runs only for the page being shown.
        if (!URL.equals(view.getUrl())) {
            return;
        }
        final String script = FileUtils.readRawResource(R.raw.onworkerfinished);
        // new Handler() binds to the calling thread's looper, and the script runs 500 ms after the
        // finish event.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // Runs once the injected script returns, on the owning webView rather than
                        // the worker view; e.g. page id 42 gives
                        // metax.webview.worker._onfinished(42);
                        webView.evaluate(String.format("metax.webview.worker._onfinished(%d);", pageId));
                    }
                });
            }
        }, 500);
    }

    @Override
    public void onPageStarted(WebView view, String URL, Bitmap favicon) {
        super.onPageStarted(view, URL, favicon);
        if (listener != null) {
            listener.prepareCurrentToolbar();
        }
    }

}
