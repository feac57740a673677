/*
 * BrowserWebView that, for each URL given to setWebView, sets the user agent the search settings
 * pick for that URL and turns off automatic image loading.
 */
package cn.zalnevik.web;

import android.content.Context;
import android.webkit.WebSettings;

import cn.zalnevik.settings.SearchSettings;

public class UserAgentWebView extends BrowserWebView {

	public UserAgentWebView(Context context) {
		super(context);
	}

	@Override
	public void setWebView(String url) {
		WebSettings settings = this.getSettings();
		// 请求方式Ua
		settings.setUserAgentString(SearchSettings.getInstance().userAgentFor(url));
		// 不自动加载图片
		settings.setLoadsImagesAutomatically(false);
	}
	
}
