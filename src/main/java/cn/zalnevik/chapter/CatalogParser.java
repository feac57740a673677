/*
 * Extracts a book's chapter list from a catalog page, either from HTML passed in or by fetching
 * the URL with Jsoup, and returns it as Book entries or renders it as reader HTML. The constructor
 * reads per-host sort and reverse flags and a stored CSS selector, then parses the page.
 * parseCatalog tries, in order, a #metaContent block, the stored selector, a paginated-looking
 * ul/ol list, the narrowest div holding most links, and finally the whole document. It then
 * filters, groups, deduplicates, trims navigation links and optionally sorts the result.
 * findScript and findCatalogUrl locate a next-page action or a link to a fuller catalog, and
 * toHtml, buildFooter and getPageTitle assemble the displayed page.
 */
package cn.zalnevik.chapter;

import android.text.TextUtils;

import cn.zalnevik.App;
import cn.zalnevik.R;
import cn.zalnevik.model2.Book;
import cn.zalnevik.sync.storage.StorageDb;
import cn.zalnevik.util.UrlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CatalogParser {
    private String url;
    private String fallbackTitle;
    private String html;
    private Document document;
    /**
     * How the links were found: 0 when they came from a single list container or the stored
     * selector, 1 by default, 2 when the whole document was the fallback. Modes 1 and 2 send the
     * links through pickLargestGroup.
     */
    private int catalogMode = 1;
    /**
     * Fewest links a candidate must have to count as a catalog. Below it, selectChapterElements
     * widens to all links, and parseCatalog falls back to the whole document.
     */
    private int minChapterCount = 10;
    private boolean reverseCatalog = false;
    private boolean sortCatalog = false;
    /**
     * Static, so one value is shared by every instance. Each constructor overwrites it, and
     * rememberSelector replaces it when a list is detected.
     */
    private static String catalogSelector;

    public CatalogParser(String url, String title, String html) {
        String host = UrlUtil.getHost2(url);
        // Sort and reverse flags are keyed by host, so they apply to every page of a site. The
        // selector below is keyed by the full URL.
        this.reverseCatalog = StorageDb.getInstance().hasValue(host, "REVERSAL_CATALOG");
        this.sortCatalog = StorageDb.getInstance().hasValue(host, "SORT_CATALOG");
        this.catalogSelector = StorageDb.getInstance().getValue(url, "CATALOG_SELECTOR");
        this.url = url;
        this.fallbackTitle = title;

        if (html != null) {
            try {
                this.html = html;
                // Passing the URL as base URI lets attr("abs:href") resolve relative links later.
                this.document = Jsoup.parse(html, url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // On a fetch failure, document and html stay null. parseCatalog, toHtml and
                // findCatalogUrl then return empty results.
                this.document = Jsoup.connect(url)
                        .timeout(20000)
                        .userAgent("Mozilla/5.0")
                        .get();
                this.html = document.html();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Finds the first element of this tag whose exact text is a next-page label and returns how to
     * follow it. The preference order is an absolute http href (only for links), then a raw href
     * longer than two characters, then the onclick code, then a jQuery click on the element's id,
     * then a jQuery click on its first class.
     */
    private String findNextLink(String tag) {
        String result = null;
        Elements links = document.select(tag);
        for (int i = 0; result == null && i < links.size(); i++) {
            String title = links.get(i).text();
            if (title.equals("下一页") || title.equals("下页") || title.equals("下50章")) {
                if (tag.equals("a") && links.get(i).attr("abs:href").contains("http"))
                    result = links.get(i).attr("abs:href");
                if (tag.equals("a") && result == null && links.get(i).attr("href").length() > 2)
                    result = links.get(i).attr("href");

                if (result == null && links.get(i).attr("onclick").length() > 2)
                    result = links.get(i).attr("onclick");
                if (result == null && links.get(i).id().length() > 1)
                    result = "$(\'#" + links.get(i).id() + "\').click()";
                // When several elements share the first class name, the index of the last one with
                // the same text is used. The loop never breaks, so later matches overwrite earlier
                // ones.
                if (result == null && links.get(i).className().length() > 1) {
                    String className = links.get(i).className();
                    Elements nextNodes = document.select("." + className.split(" ")[0]);
                    for (int j = 0; j < nextNodes.size(); j++) {
                        if (nextNodes.get(j).text().equals(title)) {
                            result = "$(\'." + className.split(" ")[0] + "\')[" + j + "].click()";
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Copies positions st through ed inclusive and renumbers progress from 0. If st is greater
     * than ed, the result is empty.
     */
    private List<Book> subList(List<Book> chapters, int st, int ed) {
        List<Book> result = new ArrayList<>();
        if (chapters != null && chapters.size() != 0) {
            for (int i = st; i <= ed; i++)
                result.add(chapters.get(i));
        }
        for (int i = 0; i < result.size(); i++) {
            result.get(i).setProgress(i);
        }
        return result;
    }

    /**
     * Turns links into Books keyed by absolute URL. Links without http, fragment-only links, and
     * links titled with common site-navigation labels (login, register, home, ranking and similar)
     * are dropped.
     */
    private List<Book> toChapters(Elements links) {
        List<Book> chapters = new ArrayList<>();
        if (links != null && links.size() != 0) {

            for (int i = 0, cnt = links.size(); i < cnt; i++) {
                String url = links.get(i).attr("abs:href");
                String title = links.get(i).text();
                if (url.contains("http")
                        && !url.endsWith("#")
                        && !url.contains("ooter")
                        && !url.contains("/txt.html")
                        && !"".equals(title)
                        && !title.equals("登录")
                        && !title.equals("注册")
                        && !title.equals("收藏")
                        && !title.equals("返回")
                        && !url.contains("index.html?b_f")
                        && !title.equals("首页")
                        && !title.equals("男生")
                        && !title.equals("女生")
                        && !title.equals("会员")
                        && !title.equals("目录")
                        && !title.equals("排行")
                        && !title.equals("分类")
                        && !title.equals("出版")
                        && !title.equals("分类")
                        && !title.equals("倒序")
                        && !title.equals("免费")) {

                    Book chapter = new Book();
                    chapter.setKey(url);
                    chapter.setTitle(title);
                    chapters.add(chapter);
                }
            }
        }

        return chapters;
    }

    // Picks the chapter links inside an element and updates the catalog mode accordingly
    private Elements selectChapterElements(Element element) {
        if (element == null) return null;

        // Counts containers and the links inside li, dd and td. The list form with the most links
        // decides where the chapters are taken from.
        int ulCount = element.select("ul").size();
        int olCount = element.select("ol").size();
        int dlCount = element.select("dl").size();
        int tblCount = element.select("table").size();

        int liCount = element.select("li").select("a").size();
        int dlAnCount = element.select("dd").select("a").size();
        int ddCount = element.select("td").select("a").size();

        // For example, one ul holding 30 linked li items gives isSingle and isMulti both true, so
        // the mode becomes 0 and those 30 links are returned.
        boolean isSingle = ulCount < 2 && olCount < 2 && dlCount < 2 && tblCount < 2;
        boolean isMulti = liCount > 0 || dlAnCount > 0 || ddCount > 0;

        Elements elements;
        if (isMulti) {
            // On ties, li wins. dd is chosen only when it strictly beats li and at least matches
            // td.
            if (liCount >= dlAnCount && liCount >= ddCount)
                elements = element.select("li");
            else if (dlAnCount >= ddCount && dlAnCount > liCount)
                elements = element.select("dd");
            else
                elements = element.select("td");
            Elements tempElements = elements.select("a");
            // If the chosen list form holds fewer than minChapterCount links, every link in the
            // element is used instead.
            if (tempElements != null && tempElements.size() >= minChapterCount)
                elements = tempElements;
            else
                elements = element.select("a");
        } else {
            elements = element.select("a");
        }

        if (isSingle && isMulti) {
            this.catalogMode = 0;
        } else {
            this.catalogMode = 1;
        }

        return elements;
    }

    /**
     * Records a selector for the detected list: its id, or its class if that class is unique in
     * the document. Otherwise the parent is tried once, since the recursive call passes false.
     */
    private void rememberSelector(Element element, boolean recursive) {
        String id = element.id();
        String cn = element.className();
        if (!TextUtils.isEmpty(id)) {
            this.catalogSelector = "#" + id;
        } else if (!TextUtils.isEmpty(cn) && document.getElementsByClass(cn).size() == 1) {
            this.catalogSelector = "." + cn;
        } else {
            if (recursive) rememberSelector(element.parent(), false);
        }
    }

    // Groups each block of 100 links by their URL path pattern and keeps the largest group
    private List<Book> pickLargestGroup(List<Book> books) {
        List<Book> chapters = new ArrayList<>();
        // With more than 100 links, size/100 blocks are scanned and the last takes the rest. For
        // 250 links that is 2 blocks: 0 to 99 and 100 to 249.
        int sz = books.size() > 100 ? (books.size() / 100) : 1;
        for (int t = 0; t < sz; t++) {
            int st = t * 100;
            List<Book> mChapters = new ArrayList<>();
            List<Integer> score = new ArrayList<>();
            for (int i = st; i < st + 100 && i < books.size(); i++) {
                mChapters.add(books.get(i));
            }
            // The last block also takes the remainder beyond its 100. With fewer than 100 links,
            // this test is -1 and never matches.
            if (t == (books.size() / 100 - 1)) {
                for (int i = st + 100; i < books.size(); i++) {
                    mChapters.add(books.get(i));
                }
            }
            Map<String, Integer> map = new HashMap<>();
            int idx = 0;
            for (int i = 0; i < mChapters.size(); i++) {
                String[] info = mChapters.get(i).getKey().split("/");

                String path = "";
                for (int j = 0; j < info.length - 1; j++) {
                    path = path + info[j] + "/";
                }
                if (map.get(path) == null) {
                    map.put(path, idx);
                    idx++;
                }
                score.add(map.get(path));
            }
            List<int[]> ids = new ArrayList<>();
            for (int i = 0; i < score.size(); i++) {
                String tmp = "";
                // For link i, collects every index j at or before i with the same group. The entry
                // for a group's last member therefore lists the whole group in document order.
                for (int j = 0; j < score.size(); j++) {
                    boolean ignore = score.get(i).equals(score.get(j)) && i < j;
                    if (ignore) continue;
                    if (score.get(i).equals(score.get(j)))
                        tmp += (j + ",");
                }
                int[] tmpIds = new int[tmp.split(",").length];
                String[] tmpIdAs = tmp.split(",");
                for (int ai = 0; ai < tmpIdAs.length; ai++)
                    tmpIds[ai] = Integer.parseInt(tmpIdAs[ai]);

                ids.add(tmpIds);
            }
            // The strict greater-than keeps the earliest entry of maximal size, so on a tie the
            // group whose last member comes first wins.
            int maxSz = 0, maxId = 0;
            for (int i = 0; i < ids.size(); i++) {
                if (ids.get(i).length > maxSz) {
                    maxSz = ids.get(i).length;
                    maxId = i;
                }
            }
            if (ids.size() != 0) {
                int[] group = ids.get(maxId);
                for (int i = 0; i < group.length; i++) chapters.add(mChapters.get(group[i]));
            }
        }
        return chapters;
    }

    private String buildFooter() {
        String meta = "<span><a href='" + TextUtils.htmlEncode(url) + "'>原网页</a></span>";
        String next = "";
        // A #metaNext element on the page takes precedence. Otherwise, the first link with http
        // whose text contains a next-page label is used.
        if (document != null && document.getElementById("metaNext") != null) {
            next = document.getElementById("metaNext").attr("abs:href");
        }
        if (document != null) {
            try {
                Elements nodes = document.select("a");
                if (nodes != null && nodes.size() != 0) {
                    for (int i = 0; i < nodes.size(); i++) {
                        String text = nodes.get(i).text();
                        String href = nodes.get(i).attr("abs:href");
                        if (next.equals("") && href.startsWith("http") && (text.contains("下一页") || text.contains("下页"))) {
                            next = href;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The next link sits in a hidden div with a catalog: scheme. Only the link back to the
        // original page is visible.
        if (!next.equals("")) next = "<a class='next' href='catalog:" + TextUtils.htmlEncode(next) + "'></a>";
        String html = "<div style='display:none;'>" + next + "</div>";
        html += "<div style='font-size:14px;text-align:center;'>" + meta + "</div>";
        return html;
    }

    /**
     * Prefers #metaTitle text, then the title given to the constructor, then the URL. The URL is
     * stored as the fallback once it has been used.
     */
    private String getTitle() {
        if (document != null && document.getElementById("metaTitle") != null)
            return document.getElementById("metaTitle").text();
        if (fallbackTitle == null)
            fallbackTitle = url;
        return fallbackTitle;

    }

    public List<Book> parseCatalog() {
        List<Book> result = new ArrayList<>();
        // A page that supplies #metaContent is trusted as is. Its links skip grouping,
        // deduplication, trimming, sorting and progress numbering.
        if (document != null && document.getElementById("metaContent") != null) {
            return toChapters(document.getElementById("metaContent").select("a"));
        }
        try {
            if (document == null || document.select("div") == null)
                return result;

            // stored catalog selector
            Elements elements = null;
            // The stored selector is used only when it matches exactly one element on this page.
            if (catalogSelector != null) {

                Elements temp = document.select(catalogSelector);
                if (temp != null && temp.size() == 1) {
                    elements = temp.select("li").select("a");
                    this.catalogMode = 0;
                }
            }

            if (elements == null) {
                List<Element> tmp = new ArrayList<>();
                String[] parentTag = new String[]{"ul", "ol"};
                for (String key : parentTag) {
                    Elements temp = document.select(key);
                    if (temp != null && temp.size() != 0)
                        tmp.addAll(temp);
                }
                for (Element el : tmp) {
                    Elements temp = el.select("li").select("a");
                    // A list qualifies only with at least 10 links, a count that is a multiple of
                    // 5, and a next-page action found by findScript.
                    if (temp != null && temp.size() >= 10 && temp.size() % 5 == 0 && findScript() != null) {
                        elements = temp;
                        rememberSelector(el, true);
                        this.catalogMode = 0;
                        break;
                    }
                }
            }

            // Starts from the whole document's choice, then walks the divs in document order. A
            // div with no option links replaces the current choice when it holds more than 70% of
            // it, less the option links in the first div. For example, from 200 links a div with
            // 150 replaces it (150 > 140), and a nested div with 120 then replaces that (120 >
            // 105).
            if (elements == null && document.select("div") != null && document.select("div").size() != 0) {
                elements = selectChapterElements(document);
                // selectChapterElements overwrites catalogMode on every call, so the mode of the
                // chosen candidate is kept here and restored after the loop.
                int chosenMode = catalogMode;
                Elements nodes = document.select("div");
                int nexts = nodes.get(0).select("option").select("a").size();
                for (int i = 0; i < nodes.size(); i++) {
                    Elements currentElements = selectChapterElements(nodes.get(i));
                    int nextSize = nodes.get(i).select("option").select("a").size();
                    if (elements != null && currentElements != null && nextSize == 0) {
                        double currentCount = currentElements.size();
                        if (currentCount > (elements.size() - nexts) * 0.7) {
                            elements = currentElements;
                            chosenMode = catalogMode;
                        }
                    }
                }
                this.catalogMode = chosenMode;
            }

            // Too few links from every earlier step: use the whole document and mark mode 2 so the
            // grouping step filters it.
            if (elements == null || elements.size() < minChapterCount) {
                elements = selectChapterElements(document);
                this.catalogMode = 2;
            }

            boolean isDefaultCatalog = catalogMode == 1 || catalogMode == 2;
            result = toChapters(elements);
            if (catalogMode != 0 && isDefaultCatalog) {
                result = pickLargestGroup(result);
            }

            if (result == null || result.size() == 0)
                return result;

            // Removes duplicates in place in result, so the return value is not needed.
            removeDuplicates(result);
            int st = 0, ed = result.size() - 1;
            int mid = result.size() / 2;
            boolean searchForward = true;
            // From the middle forward, the first navigation title (login, register, client app,
            // previous or next page) ends the list just before it.
            for (int i = mid; searchForward && i < result.size(); i++) {
                String title = result.get(i).getTitle();
                if (title.equals("登录")
                        || title.equals("注册")
                        || title.contains("客户端")
                        || title.equals("上一页")
                        || title.equals("下一页")
                ) {
                    searchForward = false;
                    ed = i - 1;
                }
            }
            mid = result.size() / 2;
            boolean searchBackward = true;
            // From the middle backward, the first navigation title starts the list just after it.
            // Index 0 is never checked. For example, with 40 items, a next-page label at 35 and a
            // login at 3 leave items 4 to 34.
            for (int i = mid; searchBackward && i > 0; i--) {
                String title = result.get(i).getTitle();
                if (title.equals("登录")
                        || title.equals("注册")
                        || title.contains("客户端")
                        || title.equals("上一页")
                        || title.equals("下一页")
                ) {
                    searchBackward = false;
                    st = i + 1;
                }
            }

            // If the middle item itself is a navigation title, st is one past ed and the list
            // becomes empty.
            result = subList(result, st, ed);

            if (sortCatalog)
                ChapterDetector.sortByNumber(result, false);
            if (reverseCatalog) {
                ChapterDetector.sortByScore(result, false);
            }

            for (int i = 0; i < result.size(); i++)
                result.get(i).setProgress(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Scans from the end. When an entry's key also appears earlier, the earlier copy is removed,
     * so each key keeps its last position. The list passed in is modified in place.
     */
    public List<Book> removeDuplicates(List<Book> books) {
        if (books != null && books.size() != 0) {
            for (int i = books.size() - 1; i > 0; i--) {
                boolean flag = false;
                for (int j = 0; !flag && j < i; j++) {
                    if (books.get(i).getKey().equals(books.get(j).getKey())) {
                        books.remove(j);
                        flag = true;
                    }
                }
            }
        }
        return books;
    }

    public String toHtml() {
        if (document != null) {
            List<Book> chapters = parseCatalog();
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("<div class='list'>");
            if (chapters == null || chapters.size() == 0)
                return "";

            for (Book bean : chapters) {
                // Each paragraph id is the hash of the chapter URL, so a given chapter always gets
                // the same anchor.
                int hashCode = bean.getKey().hashCode();
                stringBuilder.append("<p id='").append(hashCode).append("'>")
                        .append("<a href='").append("read:").append(TextUtils.htmlEncode(bean.getKey()))
                        .append("'>").append(TextUtils.htmlEncode(bean.getTitle())).append("</a></p>");
            }
            stringBuilder.append("</div>");
            stringBuilder.append(buildFooter());
            return stringBuilder.toString();
        }
        return "";
    }

    public String getPageTitle() {
        return App.getAppContext().getString(R.string.reading_catalog) + getTitle();
    }

    /**
     * Returns a next-page target: either an http URL or a javascript: snippet for a reader to run.
     * The return is null when nothing is found.
     */
    public String findScript() {
        String script = null;
        try {
            script = findNextLink("a");
            if (script == null) script = findNextLink("button");
            if (script == null) script = findNextLink("span");
            if (script == null) script = findNextLink("div");

            boolean jsFlag = html.contains("$");
            boolean cFlag = !url.contains("xmkanshu.com");
            // On pages containing $, when no next link was found or the found one has no http and
            // no digits, paging through the first select element is tried instead. One host is
            // excluded from this.
            if (jsFlag && (script == null || (!script.contains("http")) && (ChapterDetector.parseDigits(script) == 0)) && cFlag) {
                Elements nodes = document.select("select");
                if (nodes.size() != 0 && nodes.get(0).select("option").size() != 0) {
                    String key = nodes.get(0).select("option").get(0).val();
                    // A first option of 0 or 1 means the next page is the next value. Otherwise
                    // the select is moved to its second option by id.
                    if (key.equals("0")) {
                        script = "$(\'select\').val(1).change()";
                    } else if (key.equals("1")) {
                        script = "$(\'select\').val(2).change()";
                    } else if (nodes.get(0).id().length() > 1) {
                        String id = nodes.get(0).id();
                        script = "$(function(){$(\'#" + id + "\').get(0).selectedIndex=" + 1 + ";$(\'#" + id + "\').change();})";
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }



        // For two specific hosts with no other target, the fallback is scrolling to the bottom.
        if (script == null && (url.contains("wap.cmread.com") || url.contains("m.zhangyue.com"))) {
            script = "document.body.scrollTop=document.body.scrollHeight";
        }


        // Any result without http and without the javascript: prefix gets the prefix, so callers
        // can tell scripts from URLs.
        if (script != null && (!script.contains("http") && !script.contains("javascript:"))) {
            script = "javascript:" + script;
        }
        return script;
    }

    /**
     * Returns the absolute URL of the first short link (10 characters or fewer) whose text
     * contains a full-catalog label, or null.
     */
    public String findCatalogUrl() {
        if (document == null) return null;
        Elements nodes = document.select("a");
        String[] tags = new String[]{"章节目录", "查看目录", "查看完整目录", "全部章节", "查看更多章节"};

        for (Element node : nodes) {
            String txt = node.text();
            if (txt.length() > 10) continue;
            for (int i = 0; i < tags.length; i++) {
                if (txt.contains(tags[i])) {
                    return node.attr("abs:href");
                }
            }
        }

        return null;
    }

    /**
     * Unlike parseCatalog, this keeps every link with an http or file scheme and non-empty text,
     * except two reader-added labels. No grouping or trimming is applied.
     */
    public List<Book> getChapters() {
        Elements eles = document == null ? null : document.select("a");

        List<Book> books = new ArrayList<>();
        if (eles != null && eles.size() != 0) {
            for (int i = 0; i < eles.size(); i++) {
                String url = eles.get(i).attr("abs:href");
                String text = eles.get(i).text();
                if (!(url.startsWith("http") || url.startsWith("file")) || TextUtils.isEmpty(text) || text.equals("加载下一页") || text.equals("原网页"))
                    continue;
                Book bean = new Book();
                bean.setKey(url);
                bean.setTitle(text);
                books.add(bean);
            }
            // Progress is numbered in document order before the optional sorts. It is numbered
            // again afterwards so that it matches the final positions.
            for (int i = 0; i < books.size(); i++)
                books.get(i).setProgress(i);
            if (sortCatalog)
                ChapterDetector.sortByNumber(books, false);
            if (reverseCatalog) {
                ChapterDetector.sortByScore(books, false);
            }

            for (int i = 0; i < books.size(); i++)
                books.get(i).setProgress(i);
        }

        return books;
    }
}
