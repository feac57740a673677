/*
 * JavaScript bridge whose two methods each build a new parser per call. They return that parser's
 * string result for the given file name, base directory and JSON.
 */
package cn.zalnevik.web;

import android.webkit.JavascriptInterface;

import cn.zalnevik.parser.CatalogParser;
import cn.zalnevik.parser.ContentParser;

// 》阅读器Js桥接类
public class ReaderJsBridge {

	@JavascriptInterface
	public String getReaderCatalog(String fileName, String baseDir, String json) {
		CatalogParser parser = new CatalogParser();
		return parser.parseCatalog(fileName, baseDir, json);
	}

	@JavascriptInterface
	public String getReaderContent(String fileName, String baseDir, String json) {
		ContentParser parser = new ContentParser();
		return parser.parseContent(fileName, baseDir, json);
	}
}
