/*
 * BrowserWebView whose loadUrl first asks the site-rule store for a source. If one exists, its
 * text is loaded with the URL as base; otherwise the URL loads normally.
 */
package cn.zalnevik.web;

import android.content.Context;

import cn.zalnevik.database.SiteRuleDao;
import cn.zalnevik.util.StreamUtils;

public class RuleWebView extends BrowserWebView {

	public RuleWebView(Context context) {
		super(context);
	}

	// 》加载url
	@Override
	public void loadUrl(String url) {
		ResourceResponse response = SiteRuleDao.getInstance().getSource(url);
		if (response == null) {
			super.loadUrl(url);
		} else {
			// 加载内部文本资源
			loadHtmlWithBase(
					url, StreamUtils.readTextLines(response.stream),
					response.mimeType, response.encoding);
		}
	}

}
