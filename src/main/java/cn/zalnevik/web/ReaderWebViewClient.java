/*
 * WebViewClient for reader pages: it serves stored resources, blocks ad requests, replaces pages
 * that have a site rule with the rule's text, tells a BrowserCallback about toolbar and media
 * events, and runs a summary script after load. setUrlAndMode stores the page host and a mode.
 * Mode 0 turns the script off. Mode 5 delays the script and arms a one-shot media report.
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
import cn.zalnevik.database.ResourceStore;
import cn.zalnevik.database.SiteRuleDao;
import cn.zalnevik.adblock.AdBlockRules;
import cn.zalnevik.media.player.BrowserCallback;
import cn.zalnevik.util.FileTypes;
import cn.zalnevik.util.StreamUtils;
import cn.zalnevik.util.UrlUtil;

public class ReaderWebViewClient extends WebViewClient {
	// #当前网址
	private String currentUrl;
	// #模式
	private volatile int mode;
	// #上下文
	private Context context;
	// #回调
	private BrowserCallback listener;

	public ReaderWebViewClient(Context context, BrowserCallback listener) {
		this.context = context;
		this.listener = listener;
	}

	// 》设置当前链接与模式
	public void setUrlAndMode(String url, int mode) {
		currentUrl = UrlUtil.getHost(url);
		this.mode = mode;
	}

	// 》页面加载完成
	@Override
	public void onPageFinished(WebView view, final String url) {
		// 调用监听器方法
		super.onPageFinished(view, url);
		if (listener != null) {
			listener.updateToolbar();
		}
		if (url.equals(view.getUrl())) {
			// Mode 0 runs nothing; mode 5 waits 5000 ms instead of 500 before running the script
			// on the BrowserWebView.
			if (mode != 0) {
				// 延时启动
				long delay = 500;
				if (mode == 5) {
					delay = 5000;
				}
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// 执行概要js语句
						((BrowserWebView) view).evaluate(UrlBuilder.getInstance()
								.buildSummary(url), null);
					}
				}, delay);
			}
		}
	}

	// 》页面开始加载
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// 调用监听器方法
		super.onPageStarted(view, url, favicon);
		if (listener != null) {
			listener.prepareCurrentToolbar();
		}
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
		return shouldInterceptRequest(view, request.getUrl().toString());
	}

	// 》即将访问链接
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView webview,
			String url) {
		// 返回资源文件
		ResourceResponse info = ResourceStore.getInstance().open2(url);
		if (info != null) {
			return new WebResourceResponse(info.mimeType, info.encoding, 
					info.stream);
		}
		// 阻止广告加载
		if (AdBlockRules.getInstance().shouldBlock(currentUrl, url)) {
			return new WebResourceResponse(null, null, null);
		}
		// 检测到媒体请求
		if (FileTypes.isMedia(url)) {
			boolean resolved;
			// Check and reset happen together under the lock, so only the first media request
			// after mode 5 is reported; it sets mode to 0.
			synchronized (this) {
				resolved = mode == 5;
				if (resolved) {
					mode = 0;
				}
			}
			// The callback runs outside the lock on the request thread, and the media request
			// still goes on to default handling.
			if (resolved && listener != null) {
				listener.onMediaResolved(url);
			}
		}
		// 转到默认处理
		return super.shouldInterceptRequest(webview, url);
	}

	// 》即将打开链接
	@Override
	public boolean shouldOverrideUrlLoading(WebView webview, String url) {
		currentUrl = UrlUtil.getHost(url);
		// 查找站点规则资源
		ResourceResponse response = SiteRuleDao.getInstance().getSource(url);
		// With no site rule, http and file URLs load normally (false) and all others are left
		// unloaded (true).
		if (response == null) {
			return !UrlUtil.isHttpOrFileUrl(url);
		}
		// 加载内部文本资源
		((BrowserWebView) webview).loadHtmlWithBase(url,
				StreamUtils.readTextLines(response.stream), 
				response.mimeType, response.encoding);
		return true;
	}
}
