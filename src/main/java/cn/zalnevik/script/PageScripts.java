/*
 * Builds short script strings for page actions: iframe fullscreen, night mode, slide flag, media
 * pause, translation and saving text. Only the translation script comes from a raw resource, read
 * once when the instance is built.
 */
package cn.zalnevik.script;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.util.FileUtils;

import java.util.Locale;

//网页特有
public class PageScripts {
	
	private static PageScripts instance;

	private final String translateScript;
	
	private PageScripts() {
		translateScript = FileUtils.readRawResource(R.raw.translate);
	}
	
	public static PageScripts getInstance() {
		if (instance == null) {
        	synchronized(PageScripts.class) {
        		if (instance == null)
        			instance = new PageScripts();
        	}
        }
        return instance;
    }
	
	public String fullscreenIframes() {
		// Marks as allowfullscreen only the iframes present when this runs, and asks the host to
		// stop loading once the DOM is parsed.
		return "document.addEventListener('DOMContentLoaded', function(e){meta.stopLoading();});" +
				"var iframes=document.getElementsByTagName('iframe');" +
				"for(var i=0;i<iframes.length;i++){" +
				"iframes[i].setAttribute('allowfullscreen',true);" +
				"}";
	}
	
	public String nightModeCode() {
		return String.format("metaNightMode(%s);", String.valueOf(ThemeSettings.isNightMode()));
	}
	
	public String slideOnCode() {
		return "metaSlide=true;";
	}
	
	public String pauseMediaCode() {
		return "metaPauseMedia();";
	}
	
	/**
	 * Opens the page in Google Translate into the device's language (res/raw/translate.js).
	 */
	public String translateCode() {
		// The resource text comes first so metaTranslate is defined before the call, which gets
		// the device language code such as 'en'.
		return translateScript + String.format("metaTranslate('%s');", Locale.getDefault().getLanguage());
	}
	
	public String saveTxtCode() {
		return "meta.saveTxt(document.title,metaGetHtml());";
	}
	
}
