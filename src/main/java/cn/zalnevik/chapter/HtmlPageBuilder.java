/*
 * Builds a hidden HTML fragment that lists a page's images not seen before, followed by a hidden
 * link to the next page. Images come from the metaContent element when present; otherwise they
 * come from the whole document plus quoted image paths in the raw source. A static set remembers
 * image URLs across builders, so a later page does not repeat earlier images until clearSeenImages
 * is called. The next-page target may be a URL or a script that clicks an element.
 */
package cn.zalnevik.chapter;

import cn.zalnevik.App;
import cn.zalnevik.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 单网页模式的页面构建器。
 */
public class HtmlPageBuilder {

    /**
     * Shared by all instances and kept until clearSeenImages.
     */
    private static HashSet<String> seenImages = new HashSet<String>();

    private String html;
    private String baseUrl;
    private String title;
    private Document document;

    /**
     * 单网页模式的页面构建器。
     *
     * @param baseUrl 网址。
     * @param title 网页标题。
     * @param html HTML源代码。
     */
    public HtmlPageBuilder(String baseUrl, String title, String html) {
        this.document = Jsoup.parse(html, baseUrl);

        this.baseUrl = baseUrl;
        this.title = title;
        this.html = html;
    }

    /**
     * 在当前页面内寻找下一页的链接。
     *
     * @param tag 链接标签，比如{@code a、button、span、div}等。
     * @return 下一页的链接，找不到则返回空。
     */
    private String findNavigationTarget(String tag) {
        String link = null;
        if (document != null) {
            Elements nexts = document.select(tag);
            int size = nexts.size();
            // Every matching element is examined, so a later match can overwrite an earlier
            // result.
            for (int i = 0; i < size; i++) {
                String tmpText = nexts.get(i).text();
                boolean hasMore = tmpText.contains("下") || tmpText.contains("后");
                boolean hasPage = tmpText.contains("页") || tmpText.contains("张");

                // Only short labels count: they need a 下 or 后 and a 页 or 张, in under six
                // characters, such as 下一页.
                if (tmpText.length() < 6 && (hasMore && hasPage)) {
                    // Link choice in order: an absolute href containing http, then a raw href
                    // longer than two characters, then an onclick longer than two characters.
                    if (tag.equals("a") &&
                        nexts.get(i).attr("abs:href").contains("http")) {
                        link = nexts.get(i).attr("abs:href");
                    }
                    if (tag.equals("a") && link == null &&
                        nexts.get(i).attr("href").length() > 2) {
                        link = nexts.get(i).attr("href");
                    }
                    if (link == null &&
                        nexts.get(i).attr("onclick").length() > 2) {
                        link = nexts.get(i).attr("onclick");
                    }
                    // When there is no URL or script, a click script is built from the id and then
                    // from the first class, which takes precedence. Its index j is the last
                    // element of that class whose text equals this label.
                    if (!(link != null &&
                          (link.contains("http") || link.contains("javascript")))) {
                        if (nexts.get(i).id().length() > 1) {
                            link = "$('#" + nexts.get(i).id() + "').click()";
                        }
                        if (nexts.get(i).className().length() > 1) {
                            String className = nexts.get(i).className();
                            Elements list = document.select("." + className.split(" ")[0]);
                            for (int j = 0; j < list.size(); j++) {
                                if (list.get(j).text().equals(tmpText)) {
                                    link = "$('." + className.split(" ")[0]
                                            + "')[" + j + "].click()";
                                }
                            }
                        }
                    }
                }
            }
        }
        return link;
    }

    public static void clearSeenImages() {
        seenImages.clear();
    }

    /**
     * 收集页面里尚未出现过的图片链接。
     */
    private List<String> collectImages() {
        List<String> urlList = new ArrayList<String>();

        if (document != null) {
            boolean noContent = false;
            Element srcElement = document.getElementById("metaContent");
            // Falls back to the whole document.
            srcElement = srcElement != null ? srcElement : document;
            if (document.getElementById("metaContent") == null) {
                // 没有正文容器时，还要从源代码的引号字符串中提取图片地址。
                noContent = true;
            }

            Elements imgList = srcElement.select("img");
            for (Element img : imgList) {
                String src = img.attr("abs:src");
                // A URL is reported once while it stays in the static set, even across different
                // pages.
                if (!seenImages.contains(src)) {
                    urlList.add(src);
                    seenImages.add(src);
                }
            }
            if (noContent) {
                // Splitting on quotes yields every quoted string. Strings ending in a lowercase
                // image extension are resolved against baseUrl through a throwaway img tag, so
                // "pics/1.jpg" becomes an absolute URL.
                String[] arrays = html.replace("'", "\"")
                                      .split("\"");
                for (String url : arrays) {
                    if (url.endsWith(".jpg") || url.endsWith(".jpeg") ||
                        url.endsWith(".png") || url.endsWith(".bmp")) {
                        String src = Jsoup.parse("<html><img src='" + url + "'></img></html>", baseUrl)
                                          .select("img")
                                          .attr("abs:src");
                        if (!seenImages.contains(src)) {
                            urlList.add(src);
                            seenImages.add(src);
                        }
                    }
                }
            }
        }

        return urlList;
    }

    /**
     * 构建下一页的链接HTML，找不到则返回空字符串。
     * 不是HTTP链接的目标会作为JavaScript代码执行。
     */
    private String buildNextPageLink() {
        // 构建下一页链接。
        String link = null;
        // metaNext wins over the text search, which tries a, button, span and div in that order.
        if (document != null && document.getElementById("metaNext") != null) {
            link = document.getElementById("metaNext")
                    .attr("abs:href");
        }
        try {
            if (link == null) {
                link = findNavigationTarget("a");
            }
            if (link == null) {
                link = findNavigationTarget("button");
            }
            if (link == null) {
                link = findNavigationTarget("span");
            }
            if (link == null) {
                link = findNavigationTarget("div");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A target that starts with neither http nor contains javascript: is treated as script, so
        // "$('#next').click()" becomes "javascript:$('#next').click()".
        if (link != null && !link.startsWith("http") &&
                            !link.contains("javascript:")) {
            link = "javascript:" + link;
        }
        if (link != null) {
            // Wrapped as an anchor with class next and an image: href.
            link = "<a class='next' href='image:" + escapeAttribute(link) + "'></a>";
        }
        return link == null ? "" : link;
    }

    /**
     * 获取页面标题。
     */
    private String resolveTitle() {
        // metaTitle outranks the given title; a null title falls back to the page URL, which is
        // stored.
        if (document.getElementById("metaTitle") != null) {
            return document.getElementById("metaTitle")
                    .text();
        }
        if (title == null) {
            title = baseUrl;
        }
        return title;
    }

    /**
     * 构建网页的HTML。
     */
    public String buildHtml() {
        // Each image becomes a hidden paragraph, followed by the hidden next-page anchor.
        StringBuilder buffer = new StringBuilder("<div>");
        List<String> srcList = collectImages();
        for (String src : srcList) {
            buffer.append("<p><img src='")
                  .append(escapeAttribute(src))
                  .append("' style='display:none;'/></p>");
        }
        buffer.append("</div>");
        buffer.append("<div style='display:none;'>")
              .append(buildNextPageLink())
              .append("</div>");
        return buffer.toString();
    }

    private static String escapeAttribute(String value) {
        return value.replace("&", "&amp;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;")
                    .replace("\"", "&quot;")
                    .replace("'", "&#39;");
    }

    /**
     * 获取显示标题。
     */
    public String getDisplayTitle() {
        // Prefixed with a localised reading label.
        return App.getAppContext()
                  .getString(R.string.reading_prefix) +
               resolveTitle();
    }

}
