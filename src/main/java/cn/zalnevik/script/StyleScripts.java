/*
 * Formats style-changing calls as script text from given values.
 */
package cn.zalnevik.script;

import java.util.Locale;

//文字/背景
public class StyleScripts {
	
	private static StyleScripts instance;
	
	private StyleScripts() {}
	
	public static StyleScripts getInstance() {
		if (instance == null) {
        	synchronized(StyleScripts.class) {
        		if (instance == null)
        			instance = new StyleScripts();
        	}
        }
        return instance;
    }
	
	public String backgroundCode(String background) {
		return String.format("setBackground('%s');", background);
	}
	
	public String lineHeightCode(float lineHeight) {
		// Locale.US keeps a dot as the decimal mark; %f prints six decimals, so 1.5 gives
		// lineHeight=1.500000.
		return String.format(Locale.US, "document.body.style.lineHeight=%f", lineHeight);
	}
	
	public String fontSizeCode(int fontSize) {
		// 16 gives setFontSize('16px');.
		return String.format("setFontSize('%dpx');", fontSize);
	}
	
}
