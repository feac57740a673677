/*
 * Classifies a fetched HTML page, parsed with jsoup, as a media list (11), chapter catalog (4),
 * article body (2), image gallery (3) or page with a next-page link (10), or 0 when nothing
 * matches. detectPageType is the entry point. It tries detectByMetaMedia when the sniffer setting
 * is on, then detectByLinks, then findNextPageLink when preload is on. Results also land in
 * ThemeSettings and in the per-URL link cache of LinkListView. It also holds Book sorting helpers;
 * sortByNumber orders by parseDigits of each key.
 */
package cn.zalnevik.chapter;

import android.text.TextUtils;

import cn.zalnevik.model2.Book;
import cn.zalnevik.browser.view.LinkListView;
import cn.zalnevik.model.IndexedLabel;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.settings.AppSettings;
import cn.zalnevik.util.UrlUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ChapterDetector {

	public static int getContentLength(String url) {
		try {
			URL mUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) mUrl.openConnection();
			// Asking for identity encoding keeps the server from compressing, so Content-Length is
			// the size of the raw body; a missing header gives -1, and any exception gives 0.
			conn.setRequestProperty("Accept-Encoding", "identity");
			conn.connect();
			int length = conn.getContentLength();
			conn.disconnect();
			return length;
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * 返回值：0 未识别，2 正文页，3 图片页，4 目录页，10 有下一页链接，11 媒体链接
	 */
	public static int detectPageType(String baseUrl, String url, String pageHtml) {
		// Non-http bases and app-scheme targets are never parsed and always count as unrecognized.
		if (TextUtils.isEmpty(baseUrl) || !UrlUtil.isHttpPrefix(baseUrl)
				|| UrlUtil.isAppSchemeAlt(url) || UrlUtil.isAppScheme(url)) {
			return 0;
		}
		int pageType;
		// Parsing with baseUrl lets the later abs:href lookups resolve relative links to absolute
		// ones.
		Document doc = Jsoup.parse(pageHtml, baseUrl);
		if (AppSettings.getInstance().isCheckSniffer()) {
			pageType = detectByMetaMedia(baseUrl, doc);
		} else {
			pageType = 0;
		}
		// A media result takes priority, so link heuristics run only when the media check gave 0
		// or was skipped.
		if (pageType == 0) {
			pageType = detectByLinks(url, doc);
		}
		// With preload on and no other match, the next-page link is stored through setPendingUrl even
		// when it is null.
		if (AppSettings.getInstance().isPreload()) {
			if (pageType == 0) {
				String nextPage = findNextPageLink(doc);
				ThemeSettings.setPendingUrl(nextPage);
				if (nextPage != null) {
					return 10;
				}
			}
		}
		return pageType;
	}

	/**
	 * Merges the anchors under the element with id metaMedia into the cached link list for
	 * baseUrl. It returns 11 and stores the first label as the cached key when that list is
	 * non-empty. If metaMedia exists but has no anchors, an empty list is still created and
	 * cached, and the method returns 0.
	 */
	private static int detectByMetaMedia(String baseUrl, Document doc) {
		Element metaMedia = doc.getElementById("metaMedia");
		List<IndexedLabel> dlinks = LinkListView.getCachedLinks(baseUrl);
		if (metaMedia == null && dlinks == null) {
			return 0;
		}
		if (dlinks == null) {
			dlinks = new ArrayList<>();
			LinkListView.putCachedLinks(baseUrl, dlinks);
		}
		if (metaMedia != null) {
			Elements el_link = metaMedia.getElementsByTag("a");
			for (int i = 0; i < el_link.size(); i++) {
				Element el = el_link.get(i);
				addChapterUrl(dlinks, el.attr("abs:href"));
			}
		}
		if (dlinks.size() == 0) {
			return 0;
		}
		// Index 0 holds an embedded-URL link whenever one exists, because addChapterUrl inserts
		// those at the front.
		ThemeSettings.setCachedKey(dlinks.get(0).getLabel());
		return 11;
	}

	/**
	 * Sorts in place by descending progress and returns the same list. With resort, progress is
	 * overwritten by position: progress 5, 9, 2 becomes order 9, 5, 2, renumbered 0, 1, 2.
	 */
	public static List<Book> sortByScore(List<Book> list, boolean resort) {
		Collections.sort(list, new Comparator<Book>() {

			@Override
			public int compare(Book arg0, Book arg1) {
				if (arg0.getProgress() > arg1.getProgress()) {
					return -1;
				} else if (arg0.getProgress() == arg1.getProgress()) {
					return 0;
				} else {
					return 1;
				}
			}
		});
		if (resort) {
			for (int x = 0; x < list.size(); x++) {
				Book book = list.get(x);
				book.setProgress(x);
			}
		}
		return list;
	}

	/**
	 * Ascending by the digits in each key, so 第12章 (12) sorts before 第100章 (100); keys with no
	 * digits count as 0 and tie with each other.
	 */
	public static List<Book> sortByNumber(List<Book> list, boolean resort) {
		Collections.sort(list, new Comparator<Book>() {

			@Override
			public int compare(Book lhs, Book rhs) {
				if (parseDigits(lhs.getKey()) > parseDigits(rhs.getKey())) {
					return 1;
				} else if (parseDigits(lhs.getKey()) == parseDigits(rhs.getKey())) {
					return 0;
				} else {
					return -1;
				}
			}
		});

		if (resort) {
			for (int x = 0; x < list.size(); x++) {
				Book book = list.get(x);
				book.setProgress(x);
			}
		}
		return list;
	}

	/**
	 * An exact URL match is ignored. A stored link whose file name equals the new one gets its
	 * label replaced but keeps its position. Otherwise a new link with index 0 is appended, or put
	 * first when the URL contains an embedded URL.
	 */
	public static void addChapterUrl(List<IndexedLabel> dlinks, String url) {
		String urlName = UrlUtil.getFileName(url);
		for (int i = 0; i < dlinks.size(); i++) {
			IndexedLabel link = dlinks.get(i);
			if (link.getLabel().equals(url)) {
				return;
			}
			String linkName = UrlUtil.getFileName(link.getLabel());
			if (linkName.equals(urlName)) {
				link.setLabel(url);
				return;
			}
		}
		IndexedLabel link = new IndexedLabel();
		link.setLabel(url);
		link.setIndex(0);
		if (UrlUtil.containsEmbeddedUrl(url)) {
			dlinks.add(0, link);
		} else {
			dlinks.add(link);
		}
	}

	public static boolean hasNextPage(String baseUrl, String pageHtml) {
		Document doc = Jsoup.parse(pageHtml, baseUrl);
		String nextPageUrl = ChapterDetector.findNextPageLink(doc);
		return !TextUtils.isEmpty(nextPageUrl) && UrlUtil.isHttpPrefix(nextPageUrl);
	}

	/**
	 * Returns the first anchor in document order whose text matches isNextPageText and whose
	 * resolved href is http, or null.
	 */
	public static String findNextPageLink(Document doc) {
		Elements el = doc.getElementsByTag("a");
		for (Element elem : el) {
			String url = elem.attr("abs:href");
			String text = elem.text();
			if (isNextPageText(text) && UrlUtil.isHttpPrefix(url)) {
				return url;
			}
		}
		return null;
	}

	/**
	 * True only for text longer than 10 characters that names a novel site or latest chapter, or
	 * contains both 第 and 章.
	 */
	public static boolean isNovelPage(String text) {
		if (text.length() > 10 && (text.contains("小说网") || text.contains("最新章节")
				|| (text.contains("第") && text.contains("章")))) {
			return true;
		}
		return false;
	}

	/**
	 * Makes a single pass over all anchors. A short link text holding a catalog keyword returns 4
	 * at once; otherwise the checks after the loop run in the order catalog, article, image.
	 */
	private static int detectByLinks(String url, Document doc) {
		int chapterLinks = 0;
		boolean find2 = false;
		Elements el = doc.select("a");
		for (Element elem : el) {
			String text = elem.text();
			if (AppSettings.getInstance().isCheckCatalogMode() && text.length() < 10) {
				// 若是短文本，查看下是否有“查看目录”一样的特征
				for (String ckWord : catalogKeywords) {
					if (text.contains(ckWord)) {
						return 4;
					}
				}
			}
			if (text.contains("第") && (text.contains("章") || text.contains("节"))) {
				chapterLinks++;
			}
			// && binds before ||, so the !find2 guard covers only 下一页; find2 still ends up true
			// when any link text contains any of the four words.
			if (!find2 && text.contains("下一页") || text.contains("下页")
					|| text.contains("下一张") || text.contains("下张")) {
				find2 = true;
			}
		}
		// Ten or more links shaped like 第…章 or 第…节 are taken as a table of contents.
		if (AppSettings.getInstance().isCheckCatalogMode() && chapterLinks >= 10) {
			return 4;
		}

		if (AppSettings.getInstance().isCheckReadMode() && hasLongArticle(doc)) {
			return 2;
		}

		if (AppSettings.getInstance().isCheckImageMode() && url.contains("图") && find2) {
			return 3;
		}
		return 0;
	}

	private static final String[] catalogKeywords = { "章节目录", "查看目录", "查看完整目录", "全部章节", "查看更多章节" };
	private static final String[] contentTags = { "article", "div" };

	//是否直接存在文章内容
	private static boolean hasLongArticle(Document doc) {
		for (String tag : contentTags) {
			String max = "";
			Elements els = doc.select(tag);
			for (Element el : els) {
				String text = el.text();
				Elements links = el.select("a");
				int tsize = text.length();
				// A block with no links is treated as 1000 characters per link so that it passes
				// the density test.
				double lp = 1000.0;
				if (links != null && links.size() != 0) {
					// This is integer division done before widening to double, so 499 characters
					// over 2 links gives 249.
					lp = tsize / links.size();
				}
				if (lp > 200 && tsize > 200 && tsize > max.length() * 0.8) {// 平均长度大于200
					max = text;
				}
			}
			if (!TextUtils.isEmpty(max) && max.length() > 500) {
				return true;
			}
		}
		return false;
	}

	public static boolean isNextPageText(String text) {
		return text.contains("下一小节") || text.contains("下一节") || text.contains("下节")
				|| text.contains("下一页") || text.contains("下页") || text.contains("下一章")
				|| text.contains("下章") || text.contains("下一张") || text.contains("下张")
				|| text.contains("后一页") || text.contains("后页");
	}

	public static String normalizePunctuation(String str) {
		String[] puncs = { ",", "?", "!", ":", ";", "。", "，", "？", "！", "：", "；" };
		for (String punc : puncs) {
			str = str.replace(punc, "@");
		}
		// Each listed ASCII or full-width mark becomes @, runs of @ collapse to one, then newlines
		// and double spaces are removed: "a,,b！ c" becomes "a@b@ c".
		return str.replaceAll("@+", "@").trim().replace("\n", "").replace("  ", "");
	}

	/**
	 * 收到的数字字段有现“第123章”，将其格式化为123
	 */
	public static long parseDigits(String str) {
		// The leading "0" keeps Long.parseLong from seeing an empty string when there are no
		// digits: 第123章 gives "0123", which is 123.
		StringBuilder buffer = new StringBuilder("0");
		if (str == null || "".equals(str)) {
			return 0;
		}
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c >= '0' && c <= '9') {
				buffer.append(str.charAt(i));
			}
		}
		String num = buffer.toString();
		// Keeps only the last 18 digits, so the value always fits in a long.
		if (num.length() > 18) {
			num = num.substring(num.length() - 18);
		}
		return Long.parseLong(num);
	}
}
