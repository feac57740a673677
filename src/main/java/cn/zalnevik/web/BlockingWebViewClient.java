/*
 * WebViewClient that drops requests matched by the ad-block rules, hands SSL errors to a dialog,
 * and runs a summary script once a page finishes. currentUrl holds only a host. setCurrentUrl or
 * each link navigation sets it, and every resource request checks it as the page side of the block
 * rule.
 */
package cn.zalnevik.web;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.zalnevik.helper.WebDialogHandler;
import cn.zalnevik.sync.UrlBuilder;
import cn.zalnevik.adblock.AdBlockRules;
import cn.zalnevik.util.UrlChecker;
import cn.zalnevik.util.UrlUtil;

public class BlockingWebViewClient extends WebViewClient {
	// #当前网址
	private String currentUrl;
	// #上下文
	private Context context;
	
	public BlockingWebViewClient(Context context) {
		this.context = context;
	}

	// 》设置当前链接
	public void setCurrentUrl(String url) {
		currentUrl = UrlUtil.getHost(url);
	}

	// 》页面加载完成
	@Override
	public void onPageFinished(WebView view, final String url) {
		super.onPageFinished(view, url);
		// Only the finish of the view's current URL counts; finishes that report any other URL are
		// ignored.
		if (url.equals(view.getUrl())) {
			String title = view.getTitle();
			// The script runs only when the title is not an http URL. It is posted 500 ms later on
			// a Handler tied to the calling thread's Looper, and the cast requires the view to be
			// a BrowserWebView.
			if (!UrlChecker.isHttpUrl(title)) {
				// 延时触发
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// 执行页面脚本
						((BrowserWebView) view).evaluate(UrlBuilder
								.getInstance().buildSummary(url), null);
					}
				}, 500);
			}
		}
	}

	// 》页面开始加载
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
	}

	// 》加载SSL错误
	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) {
		// 显示SSL信任对话框
		WebDialogHandler handler1 = new WebDialogHandler(context);
		handler1.onReceivedSslError(view, handler, error);
	}

	// 》即将访问链接:API 21
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view,
			WebResourceRequest request) {
		// Both overloads end in the String version, so blocking is decided in one place.
		return shouldInterceptRequest(view, request.getUrl().toString());
	}

	// 》即将访问链接
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView webview,
			String url) {
		// 阻止广告加载
		if (AdBlockRules.getInstance().shouldBlock(currentUrl, url)) {
			// A response with null MIME type, encoding and stream gives the page nothing for the
			// blocked URL.
			return new WebResourceResponse(null, null, null);
		}
		// 转到默认处理
		return super.shouldInterceptRequest(webview, url);
	}

	// 》即将打开链接
	@Override
	public boolean shouldOverrideUrlLoading(WebView webview, String url) {
		// false lets the WebView load allowed schemes; true stops the load and nothing further is
		// done with the URL here.
		currentUrl = UrlUtil.getHost(url);
		// 调用者处理，其他程序或转到默认处理
		return !UrlChecker.isAllowedScheme(url);
	}
}
