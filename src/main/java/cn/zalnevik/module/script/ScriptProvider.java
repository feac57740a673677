/*
 * Supplies a pair of page scripts for a WebView. The first moves each link's href into a
 * data-meta-href attribute. The second moves it back. Callers run them in that order around the
 * simulated long press. A single shared instance holds no state.
 */
package cn.zalnevik.module.script;

/**
 * 长按“抓取”链接文字时使用的脚本
 * 先去掉链接的 href，使模拟的长按选中链接文字而不是打开链接菜单，之后再恢复
 */
public class ScriptProvider {

	private static ScriptProvider instance;

	private ScriptProvider() {}

	public static ScriptProvider getInstance() {
		if (instance == null) {
			synchronized (ScriptProvider.class) {
				if (instance == null)
					instance = new ScriptProvider();
			}
		}
		return instance;
	}

	/**
	 * Moves every link's href into data-meta-href.
	 */
	public String getFetchScript() {
		// Only anchors that still have an href are touched, so running this twice leaves the
		// stored values in place.
		return "(function(){var a=document.querySelectorAll('a[href]');" +
				"for(var i=0;i<a.length;i++){a[i].setAttribute('data-meta-href',a[i].getAttribute('href'));" +
				"a[i].removeAttribute('href');}})();";
	}

	/**
	 * Puts back the hrefs that getFetchScript moved.
	 */
	public String getCleanupScript() {
		// Only elements carrying data-meta-href are restored, so running this without the fetch
		// script first changes nothing.
		return "(function(){var a=document.querySelectorAll('a[data-meta-href]');" +
				"for(var i=0;i<a.length;i++){a[i].setAttribute('href',a[i].getAttribute('data-meta-href'));" +
				"a[i].removeAttribute('data-meta-href');}})();";
	}
}
