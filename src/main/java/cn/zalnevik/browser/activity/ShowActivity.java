/*
 * A BrowserActivity that always runs in single-tab mode through resetFlags.
 */
package cn.zalnevik.browser.activity;

/**
 * 展示页面
 * 
 */
public class ShowActivity extends BrowserActivity {

	@Override
	protected void resetFlags() {
		isSingleTab = true;
	}

}
