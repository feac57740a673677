/*
 * WebView subclass with a protected constructor, so only subclasses and package code create one.
 */
package cn.zalnevik.web;

import android.content.Context;
import android.webkit.WebView;

public class SafeWebView extends WebView {

	protected SafeWebView(Context context) {
		super(context);
	}
}
