/*
 * Handles downloads that a page starts in its WebView. It stores the URL on the view's session,
 * checks it against the ad-block rules for the page's host and logs that result. It then either
 * reports the block or hands the request to a new DownloadHelper; whether the user is prompted
 * first is up to the DownloadCallback.
 */
package cn.zalnevik.media.player;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.adblock.AdBlockRules;
import cn.zalnevik.helper.DownloadHelper;
import cn.zalnevik.helper.PermissionHelper;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.UrlUtil;
import cn.zalnevik.web.BrowserWebView;

public class DownloadHandler implements DownloadListener {
	
	public interface DownloadCallback{
		boolean shouldShowPrompt(BrowserWebView view);
		void onDownloadStarted(BrowserWebView view);
		void onBlocked();
	}
	
	private Context context;
	private BrowserWebView view;
	private PermissionHelper permissions;
	private DownloadCallback callback;
	private DownloadHelper.DownloadListener2 listener;
	
	public DownloadHandler(Context context,
			PermissionHelper permissions,
			DownloadHelper.DownloadListener2 listener,
			BrowserWebView view,
			DownloadCallback callback){
		this.context = context;
		this.permissions = permissions;
		this.listener = listener;
		this.view = view;
		this.callback = callback;
	}
	
	@Override
	public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, 
			final String mimeType, final long contentLength) {
		view.getSession().setDownloadUrl(url);
		final String pageUrl = view.getUrl();
		boolean block = AdBlockRules.getInstance().shouldBlock(UrlUtil.getHost2(pageUrl), url);
		view.getLog().markRead(url, block);
		if(!block){
			final DownloadHelper helper = new DownloadHelper(context);
			helper.setCallback(listener);
			helper.setPermissionHelper(permissions);
			// On the prompt path, a raw-resource script formatted with the download URL runs in
			// the page. Its result replaces the file name only when the server sent no
			// Content-Disposition, and a JavaScript null, which comes back as the text "null", is
			// ignored.
			if(callback.shouldShowPrompt(view)){
				final String js = String.format(FileUtils.readRawResource(R.raw.download), url);
				view.evaluateJavascript(js, new ValueCallback<String>() {
				    @Override
				    public void onReceiveValue(String s) {
					    String value = contentDisposition;
				    	if(TextUtils.isEmpty(contentDisposition) && !TextUtils.isEmpty(s) && !"null".equals(s))
				    		value = s;
				    	helper.prepareTask(pageUrl, false, url, value, contentLength, mimeType, userAgent);
				    }
				});	
			}else{
				helper.prepareTask(pageUrl, true, url, contentDisposition, contentLength, mimeType, userAgent);
			}
		}else{
			callback.onBlocked();
		}
		// Called for blocked and allowed downloads alike, and before the prompt script has
		// answered.
		callback.onDownloadStarted(view);
	}
}
