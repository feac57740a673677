/*
 * WebChromeClient that cancels every JavaScript alert, confirm and prompt and forwards load
 * progress to an optional listener. It also passes each received title, with the page URL, to the
 * ad-block rules' prompt check.
 */
package cn.zalnevik.web;

import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.zalnevik.adblock.AdBlockRules;

public class ReaderChromeClient extends WebChromeClient {
	// #进度加载监听
	private ProgressListener progressListener;

	// 》设置加载进度监听
	public void setProgressListener(ProgressListener listener) {
		progressListener = listener;
	}

	// 》显示js警告对话框
	@Override
	public boolean onJsAlert(WebView view, String url, String message,
			JsResult result) {
		// Cancelling and returning true means no dialog is shown, and the script sees it as
		// dismissed.
		result.cancel();
		return true;
	}

	// 》显示js确认对话框
	@Override
	public boolean onJsConfirm(WebView view, String url, String message,
			JsResult result) {
		result.cancel();
		return true;
	}

	// 》显示js提示对话框
	@Override
	public boolean onJsPrompt(WebView view, String url, String message,
			String defaultValue, JsPromptResult result) {
		result.cancel();
		return true;
	}

	// 》页面加载进度
	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		// the reader views (CatalogActivity) set no listener
		if (progressListener != null)
			progressListener.onProgress(newProgress);
	}

	// 》接收到标题
	@Override
	public void onReceivedTitle(WebView view, String title) {
		// super is not called, so the title goes only to maybeShowPrompt.
		AdBlockRules.getInstance().maybeShowPrompt(view.getContext(),
				view.getUrl(), title);
	}

	/**
	 * Receives the WebView's raw progress value, from 0 to 100.
	 */
	public interface ProgressListener {
		public void onProgress(int newProgress);
	}
}
