package cn.zalnevik.web;

import android.webkit.WebView;

public class SafeWebView extends WebView {

	protected SafeWebView() {
		super(null);
	}
}
