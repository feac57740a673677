/*
 * Supplies auto-scroll script text whose timing follows the reading speed setting; the scroll
 * resource is read once and used as a format template.
 */
package cn.zalnevik.script;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.settings.ReadSettings;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.UrlUtil;

//滚动
public class ScrollScripts {
	
	private static ScrollScripts instance;
	
	private final String scrollCode;
	
	private ScrollScripts() {
		scrollCode = FileUtils.readRawResource(R.raw.scroll);
	}
	
	private int scrollDelay() {
		// Integer division of 1000 by the speed: speed 4 gives 250, speed 3 gives 333 after
		// truncation.
		return 1000 / ReadSettings.getInstance().getScrollSpeed();
	}
	
	public static ScrollScripts getInstance() {
		if (instance == null) {
        	synchronized(ScrollScripts.class) {
        		if (instance == null)
        			instance = new ScrollScripts();
        	}
        }
        return instance;
    }
	
	public String scrollDelayCode() {
		return String.format("metaScrollDelay=%d;", scrollDelay());
	}
	
	public String scrollScriptFor(String cid, String url) {
		boolean need = UrlUtil.isAppScheme(url) || UrlUtil.isAppSchemeAlt(url);
		// Other URLs get an empty string; the resource's format slot receives the delay.
		return need ? String.format(scrollCode, scrollDelay()) : "";
	}
	
}
