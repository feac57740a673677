/*
 * Extracts readable chapter text and navigation links from a chapter page's HTML and returns them
 * as a JSON string. parseContent parses the page with Jsoup and collects the first next-chapter,
 * next-page and catalog links. loadContent then finds the text element: one with id metaContent,
 * else a selector stored per URL in StorageDb, else a text-density search whose selector is stored
 * for next time. formatText turns that element into trimmed lines separated by newlines. The
 * parsed document is altered along the way, since short lists and single headings are removed from
 * it.
 */
package cn.zalnevik.parser;

import android.text.TextUtils;

import cn.zalnevik.settings.ReadSettings;
import cn.zalnevik.sync.storage.StorageDb;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ContentParser {

    /**
     * Each of these is removed from the content element only when it occurs exactly once inside
     * it.
     */
    private final String[] skipTags = new String[]{ "h1", "h2", "h3", "ul", "header", "footer" };
    private final String[] blockTags = new String[]{ "article", "div", "tr" };
    /**
     * Only these exact spellings match, so a tag with attributes such as <p class='x'> gets no
     * marker; formatText appends [br] after each one so that line breaks survive Jsoup's text(),
     * which collapses whitespace.
     */
    private final String[] lineBreakTags = new String[]{ "<div>", "<p>", "</div>", "</p>", "<br>", "</br>", "<br/>", "<br />",
            "<h1>", "<h2>", "<h3>", "<h4>", "<h5>", "<h6>", "</h1>", "</h2>", "</h3>", "</h4>", "</h5>", "</h6>" };

    /**
     * This is the text Jsoup makes of &nbsp;, used to strip non-breaking spaces.
     */
    private final String nbspText = Jsoup.parse("&nbsp;").text();

    /**
     * 页面导航链接
     */
    private static class NavigationLinks {

        String catalog;//目录
        String nextPage;//下一页地址
        String nextChapter;//下一章地址

        public NavigationLinks(String catalog, String nextPage, String nextChapter) {
            this.catalog = catalog;
            this.nextPage = nextPage;
            this.nextChapter = nextChapter;
        }

    }

    /**
     * 查找页面的导航链接
     * @param pageUrl 页面网址
     * @param doc 文档对象
     * @return 导航链接
     */
    private NavigationLinks findNavigationLinks(String pageUrl, Document doc) {

        String catalog = null;
        String nextPage = null;
        String nextChapter = null;
        // An extra next-page label configured for this URL; when it is empty or null only the
        // built-in labels apply.
        String nextPageSign = ReadSettings.getInstance().getNextPageFor(pageUrl);

        for (Element ele : doc.select("a")) {
            String text = ele.text();
            String href = ele.attr("abs:href");
            if (!href.startsWith("http")) {
                continue;
            }
            // Checks run in this order and each kind keeps its first match, so a link reading 下一章
            // 下一页 counts only as next chapter; a catalog link must contain 目录 and be under 5
            // characters long.
            if ((text.contains("下节") || text.contains("下一节") || text.contains("下一章")
                    || text.contains("下章")) && TextUtils.isEmpty(nextChapter)) {
                nextChapter = href;
            } else if ((text.contains("下一页")|| text.contains("下页") || text.contains("下一小节") || text.contains("第二页")
                    || (!TextUtils.isEmpty(nextPageSign) && text.contains(nextPageSign))) && TextUtils.isEmpty(nextPage)) {
                nextPage = href;
            } else if (text.contains("目录") && text.length() < 5 && TextUtils.isEmpty(catalog)) {
                catalog = href;
            }
        }

        return new NavigationLinks(catalog, nextPage, nextChapter);
    }

    /**
     * 提取页面的正文内容
     */
    private String loadContent(String pageUrl, Document doc, boolean title) {

        Element metaContent = doc.getElementById("metaContent");
        if (metaContent != null) {
            return formatText(metaContent, title);
        }

        String contentSelector = StorageDb.getInstance().getValue(pageUrl, "CONTENT_SELECTOR");
        // A stored selector is tried before the heuristic; when it matches nothing the heuristic
        // runs, but the stored selector is not replaced.
        if (contentSelector != null) {
            Elements elements = doc.select(contentSelector);
            if (elements.size() > 0) {
                return formatText(elements.first(), title);
            }
        }

        Element ele = findMainContentElement(doc);
        if (ele == null) {
            return "";
        }
        if (contentSelector == null) {
            rememberContentSelector(pageUrl, ele, doc);
        }
        return formatText(ele, title);
    }

    private String formatText(Element ele, boolean title) {

        for (String tag : skipTags) {
            Elements els = ele.select(tag);
            if (els.size() == 1) {
                els.remove();
            }
        }

        String content = ele.toString();
        for (String tag : lineBreakTags) {
            if (content.contains(tag)) {
                content = content.replace(tag, tag + "[br]");
            }
        }

        // When title is true, <img tags are rewritten to [img so that Jsoup keeps them as text,
        // then restored, and every line gets two ideographic spaces as an indent; otherwise text()
        // drops the images.
        Document doc = Jsoup.parse(title ? content.replace("<img ", "[img ") : content);
        // Non-breaking and ideographic spaces are removed before any indent is added, and double
        // quotes become single ones, including inside restored img attributes.
        content = doc.text()
                .replace(nbspText, "")
                .replace("\u3000", "")
                .replace("[br]", "\n")
                .replace("\"", "'");

        content = title ? content.replace("[img ", "<img ") : content;

        String prefix = title ? "\u3000\u3000" : "";

        // Lines that are empty after trimming are dropped, leaving one non-empty line per
        // paragraph, each ending in a newline.
        String[] array = content.split("\n");
        StringBuilder builder = new StringBuilder();
        for (String str : array) {
            str = str.trim();
            if (!TextUtils.isEmpty(str)) {
                builder.append(prefix).append(str).append("\n");
            }
        }
        content = builder.toString();

        while (content.contains("\n\n")) {
            content = content.replace("\n\n", "\n");
        }

        return content;
    }

    /**
     * 获取页面主要文章内容
     * @param doc 页面文档对象
     * @return 文章内容元素
     */
    private Element findMainContentElement(Document doc) {

        Element body = doc.body();

        String bestString = body.text();
        // Lists (ul, dl) whose text is under 10% of the body text are deleted from the document;
        // with a body of 5000 characters, any list under 500 goes.
        double minLengthAllowed = bestString.length() * 0.1;

        Elements uls = new Elements();
        uls.addAll(doc.select("ul"));
        uls.addAll(doc.select("dl"));

        for (Element ul : uls) {
            String ulStr = ul.text();
            if (ulStr.length() < minLengthAllowed) {
                ul.remove();
            }
        }

        for (int i = 0; i < blockTags.length; i++) {
            Elements els = doc.select(blockTags[i]);
            for (int j = 0; j < els.size(); j++) {

                Element ele = els.get(j);
                String text = ele.text();

                int textLength = text.length();
                int linksCount = ele.select("a").size();
                // Text length divided by anchor count in integer arithmetic; an element with no
                // anchors scores 1000.
                double textLinkRatio = linksCount == 0 ? 1000 : textLength / linksCount;

                // Only the very first article element needs just over 10% of the body length;
                // every other candidate must exceed 70% of the current best, so the choice narrows
                // to nested blocks. With a best of 10000 characters, a div of 8000 characters with
                // 20 links (ratio 400) wins, and a later block then needs over 5600.
                double improvement = i != 0 || j != 0 ? bestString.length() * 0.7 : minLengthAllowed;
                if (textLinkRatio > 100 && textLength > improvement) {
                    body = ele;
                    bestString = text;
                }
            }
        }

        // null only when the body has no text and no block replaced it.
        if (!TextUtils.isEmpty(bestString)) {
            return body;
        } else {
            return null;
        }
    }

    /**
     * 记住正文元素的选择器，供同一网址后续解析使用
     * @param pageUrl 页面网址
     * @param ele 文章内容元素
     * @param doc 文档对象
     */
    private void rememberContentSelector(String pageUrl, Element ele, Document doc) {
        // Same rule as the catalog selector: an id, or a class carried by exactly one element;
        // otherwise nothing is stored and the search runs again next time.
        String id = ele.id();
        String cls = ele.className();
        String selector = null;
        if (!TextUtils.isEmpty(id)) {
            selector = "#" + id;
        } else if (!TextUtils.isEmpty(cls) && doc.getElementsByClass(cls).size() == 1){
            selector = "." + cls;
        }
        if (selector != null) {
            StorageDb.getInstance().storeValue(pageUrl, "CONTENT_SELECTOR", selector);
        }
    }

    /**
     * 解析整篇文章的内容，并找到下一页、下一章、以及目录的链接
     * @param pageUrl  页面网址
     * @param chapterName 章节名字
     * @param content  页面HTML
     * @return String 字符串
     */
    public String parseContent(String pageUrl, String chapterName, String content) {
        try {
            Document doc = Jsoup.parse(content, pageUrl);

            NavigationLinks nav = findNavigationLinks(pageUrl, doc);

            String catalog = nav.catalog;
            String nextPage = nav.nextPage;
            String nextChapter = nav.nextChapter;

            // Pages without a catalog link are formatted with images kept and lines indented.
            String text = loadContent(pageUrl, doc,catalog == null);

            JSONObject obj = new JSONObject();
            obj.put("url", pageUrl);
            obj.put("title", chapterName);
            obj.put("content", text);

            // Each navigation key is written only when its link was found; a JSONException makes
            // the method return null.
            if (catalog != null) {
                obj.put("catalog", catalog);
            }
            if (nextPage != null) {
                obj.put("nextPage", nextPage);
            }
            if (nextChapter != null) {
                obj.put("nextChapter", nextChapter);
            }

            return obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

}
