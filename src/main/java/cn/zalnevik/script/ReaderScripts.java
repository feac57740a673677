/*
 * Returns script strings for reader-mode actions; the two resource-based ones reread their raw
 * resource on every call instead of caching it.
 */
package cn.zalnevik.script;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.settings.AppSettings;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.UrlUtil;

public class ReaderScripts {
	
	private static ReaderScripts instance;
	
	private ReaderScripts() {}
	
	public static ReaderScripts getInstance() {
		if (instance == null) {
        	synchronized(ReaderScripts.class) {
        		if (instance == null)
        			instance = new ReaderScripts();
        	}
        }
        return instance;
    }
	
	public String openCatalogCode() {
		return "openCatalog();";
	}
	
	public String transTypeCode(String url) {
		// alwaysEnabled() returns true, so force is just whether the URL is http or file; such a
		// URL gives metaTransType(true);.
		boolean force = AppSettings.getInstance().alwaysEnabled() && UrlUtil.isHttpOrFileUrl(url);
		return String.format("metaTransType(%s);", String.valueOf(force));
	}
	
	public String transHtmlCode() {
		return FileUtils.readRawResource(R.raw.transhtml);
	}
	
	public String transMediaCode() {
		return FileUtils.readRawResource(R.raw.transmedia);
	}
	
}
