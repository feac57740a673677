/*
 * Holds two raw scripts read once at first getInstance and builds call strings for a page-side
 * hiding function.
 */
package cn.zalnevik.script;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.util.FileUtils;

public class HideScripts {
	
	private static HideScripts instance;
	
	private final String hideUrl, baseHide;
	
	private HideScripts() {
		hideUrl = FileUtils.readRawResource(R.raw.hideurl);
		baseHide = FileUtils.readRawResource(R.raw.basehide);
	}
	
	public static HideScripts getInstance() {
		if (instance == null) {
        	synchronized(HideScripts.class) {
        		if (instance == null)
        			instance = new HideScripts();
        	}
        }
        return instance;
    }
	
	public String getBaseHide() {
		return baseHide;
	}
	
	public String hideSelector(String selector) {
		// The selector goes in unchanged between double quotes, so ".ad" yields
		// metaHideSelector(".ad"); as page script.
		return String.format("metaHideSelector(\"%s\");", selector);
	}
	
	public String getHideUrl() {
		return hideUrl;
	}
	
}
