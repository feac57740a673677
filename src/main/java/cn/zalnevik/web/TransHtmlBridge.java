/*
 * JavaScript bridge that passes source HTML, translated HTML and source encoding from page script
 * to a registered listener.
 */
package cn.zalnevik.web;

import android.webkit.JavascriptInterface;

// 》翻译Html桥接类
public class TransHtmlBridge {
	
	private TransHtmlListener listener;

	public void setTransListener(TransHtmlListener listener) {
		this.listener = listener;
	}

	// > 翻译Html-Callback
	@JavascriptInterface
	public void transHtml(String sourceHtml, String transHtml, String sourceEncoding) {
		// setTransListener must run before script calls this, or listener is null and the call
		// throws.
		listener.onHtmlTranslated(sourceHtml, transHtml, sourceEncoding);
	}

	public interface TransHtmlListener {
		public void onHtmlTranslated(String sourceHtml, String transHtml, String sourceEncoding);
	}
}
