/*
 * Loads five raw script resources once, when getInstance first builds the instance, and joins them
 * into one string; callers only read that string, and nothing is reread later.
 */
package cn.zalnevik.script;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.util.FileUtils;

public class BaseScripts {
	
	private static BaseScripts instance;
	
	private final String varScript, utilScript, blockScript;
	private final String scrollScript, transScript;
	private final String combined;
	
	private BaseScripts() {
		varScript = FileUtils.readRawResource(R.raw.basevar);
		utilScript = FileUtils.readRawResource(R.raw.baseutil);
		blockScript = FileUtils.readRawResource(R.raw.baseblock);
		scrollScript = FileUtils.readRawResource(R.raw.basescroll);
		transScript = FileUtils.readRawResource(R.raw.basetrans);
		// The order is fixed as var, util, block, scroll, trans, so when injected as one script
		// the pieces run in this order.
		combined = varScript + utilScript + blockScript + scrollScript + transScript;
	}
	
	public static BaseScripts getInstance() {
		if (instance == null) {
        	synchronized(BaseScripts.class) {
        		if (instance == null)
        			instance = new BaseScripts();
        	}
        }
        return instance;
    }
	
	public String getCombined() {
		return combined;
	}
	
}
