/*
 * Turns a catalog page's HTML into an ordered chapter list plus a next-page link, returned as a
 * JSON string. parseCatalog parses the HTML with Jsoup and hands the document to parseChapters and
 * findNextPageLink. parseChapters picks the block of links most likely to be the chapter list,
 * trying in turn an element with id metaContent, a remembered selector, a paginated ul/ol, the
 * best div, then the whole document. It records in mode how sure it is, and when unsure keeps only
 * the largest group of links sharing a URL directory. It then removes duplicates, trims navigation
 * links off both ends and numbers each chapter's progress.
 */
package cn.zalnevik.parser;

import android.text.TextUtils;

import cn.zalnevik.chapter.ChapterDetector;
import cn.zalnevik.model2.Book;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * mode is instance state rewritten by every selectChapterElements call, so callers read it
 * straight after the call they care about; catalogSelector is static, so a selector learned on one
 * page is tried first by every instance on later pages.
 */
public class CatalogParser {

    // 解析后是否调用 sortByScore 排序
    private boolean sorted = false;
    // 解析后是否调用 sortByNumber 排序
    private boolean reversed = false;
    // 0 表示已找到唯一的目录列表，不再分组筛选
    // 1 表示找到的链接还需要按路径分组筛选
    // 2 表示已对整个文档选择链接
    private int mode = 1;
    // 最小链接数量 < minLinkCount 不是目录
    private int minLinkCount = 10;
    // 记住目录列表的选择器，供后续页面直接使用
    private static String catalogSelector;

    /**
     * 从列表中截取符合范围的章节
     * @param chapters 目录列表数组
     * @param start 开始索引
     * @param end 结束索引
     * @return List目录列表
     */
    private List<Book> sliceChapters(List<Book> chapters, int start, int end) {
        // Both bounds are inclusive: bottom 2 and top 5 copy four entries, and a start greater
        // than end gives an empty list.
        List<Book> sublist = new ArrayList<>();
        if (chapters == null || chapters.size() == 0) {
            return sublist;
        }
        for (int i = start; i <= end; i++) {
            sublist.add(chapters.get(i));
        }
        // Progress is reset to the position within the slice, so the first kept chapter becomes 0.
        for (int i = 0; i < sublist.size(); i++) {
            sublist.get(i).setProgress(i);
        }
        return sublist;
    }

    private List<Book> toChapters(Elements elements) {
        List<Book> list = new ArrayList<>();
        if (elements == null || elements.size() == 0) {
            return list;
        }
        int count = elements.size();
        for (int i = 0; i < count; i++) {
            String key = elements.get(i).attr("abs:href");
            String title = elements.get(i).text();

            // Only absolute links survive: abs:href resolves relative hrefs against the document's
            // base URL and gives an empty string when it cannot, which fails the http check; https
            // links pass because they contain http.
            if (!key.contains("http") || key.endsWith("#")) {
                continue;
            }
            if (key.contains("ooter")) {
                continue;
            }
            if (key.contains("/txt.html")) {
                continue;
            }
            // Link text that is empty or exactly one of the site navigation labels below (login,
            // register, home, ranking and so on) is not a chapter and is dropped.
            if ("".equals(title)) {
                continue;
            }
            if (title.equals("登录")) {
                continue;
            }
            if (title.equals("注册")) {
                continue;
            }
            if (title.equals("收藏")) {
                continue;
            }
            if (title.equals("返回")) {
                continue;
            }
            if (key.contains("index.html?b_f")) {
                continue;
            }
            if (title.equals("首页")) {
                continue;
            }
            if (title.equals("男生")) {
                continue;
            }
            if (title.equals("女生")) {
                continue;
            }
            if (title.equals("会员")) {
                continue;
            }
            if (title.equals("目录")) {
                continue;
            }
            if (title.equals("排行")) {
                continue;
            }
            if (title.equals("分类")) {
                continue;
            }
            if (title.equals("出版")) {
                continue;
            }
            if (title.equals("分类")) {
                continue;
            }
            if (title.equals("倒序")) {
                continue;
            }
            if (title.equals("免费")) {
                continue;
            }
            Book book = new Book();
            book.setKey(key);
            book.setTitle(title);
            list.add(book);
        }
        return list;
    }

    private Elements selectChapterElements(Element ele) {
        // 选择出元素下的章节链接
        if (ele == null) return null;
        int ul = ele.select("ul").size();
        int ol = ele.select("ol").size();
        int dl = ele.select("dl").size();
        int table = ele.select("table").size();
        // The item tag with the most anchors is chosen: li wins a tie with either dd or td, and dd
        // wins a tie with td. Example: 30 li anchors, 120 dd anchors and 0 td anchors select dd.
        int li = ele.select("li").select("a").size();
        int dd = ele.select("dd").select("a").size();
        int td = ele.select("td").select("a").size();
        boolean ulAreChapters = ul < 2 && ol < 2 && dl < 2 && table < 2;
        boolean ddOrTdAreChapters = li > 0 || dd > 0 || td > 0;
        Elements chapters = null;
        if (ddOrTdAreChapters) {
            if (li >= dd && li >= td) {
                chapters = ele.select("li");
            } else if (dd >= td && dd > li) {
                chapters = ele.select("dd");
            } else {
                chapters = ele.select("td");
            }
            chapters = chapters.select("a");
        }
        // Fewer than minLinkCount (10) item anchors, or none, falls back to every anchor under the
        // element.
        if ((chapters == null || chapters.size() < minLinkCount)) {
            chapters = ele.select("a");
        }
        // mode 0 means no path grouping is needed and is set only when the element holds at most
        // one ul, ol, dl and table and some li, dd or td anchors; otherwise mode 1 makes the
        // caller group links by path.
        if (ulAreChapters && ddOrTdAreChapters) {
            mode = 0;
        } else {
            mode = 1;
        }
        return chapters;
    }

    /**
     * 记住目录元素的选择器；元素本身没有唯一选择器时，可再尝试一次父元素
     */
    private void rememberCatalogSelector(Document doc, Element ele, boolean parent) {
        String id = ele.id();
        String cls = ele.className();
        // An id is always taken; a class is used only when exactly one element in the document
        // carries it, so the selector later matches a single element, which parseChapters requires
        // before using it.
        if (!TextUtils.isEmpty(id)) {
            catalogSelector = "#" + id;
        } else if (!TextUtils.isEmpty(cls) && doc.getElementsByClass(cls).size()==1) {
            catalogSelector = "." + cls;
        } else if (parent) {
            rememberCatalogSelector(doc, ele.parent(), false);
        }
    }

    /**
     * 按链接路径对章节分组（每 100 个一段），每段只保留最大的一组
     */
    private List<Book> keepLargestDirectoryGroup(List<Book> chapters) {
        // Works in windows of 100 links, and the final window also absorbs the remainder: 250
        // links give two windows, 0–99 and 100–249, while 80 links give one. Within each window
        // only links whose directory (the URL minus its last segment) is most common are kept, in
        // their original order, and the survivors of all windows are concatenated.
        List<Book> finalYeet = new ArrayList<>();
        int splitSize = 100;
        int loopSize = chapters.size() > 100 ? chapters.size() / 100 : 1;
        for (int s = 0; s < loopSize; s++) {
            List<Book> yeet = new ArrayList<>();
            List<Integer> numbers = new ArrayList<>();
            for (int i = s * splitSize; i < s * splitSize + splitSize && i < chapters.size(); i++) {
                yeet.add(chapters.get(i));
            }
            // Appends the links past the last full window of 100, so the remainder joins the final
            // window.
            if (s == chapters.size() / splitSize - 1) {
                for (int i = s * splitSize + splitSize; i < chapters.size(); i++) {
                    yeet.add(chapters.get(i));
                }
            }
            // 给每个链接的路径编号，用于分组
            Map<String, Integer> map = new HashMap<>();
            int itemIndex = 0;
            for (int i = 0; i < yeet.size(); i++) {
                String key = yeet.get(i).getKey();
                String[] array = key.split("/");
                String path = "";
                for (int j = 0; j < array.length - 1; j++) { // 最后一段不参与编号
                    path = path + array[j] + "/";
                }
                if (map.get(path) == null) {
                    map.put(path, itemIndex);
                    itemIndex++;
                }
                int id = map.get(path);
                numbers.add(id);
            }
            // 根据号码生成分组
            List<int[]> groups = new ArrayList<>();
            // For link i the group is every index j ≤ i with the same path number, so the group
            // built at a path's last occurrence lists all of that path's links. i always matches
            // itself, so indices is never empty and parseInt always sees digits.
            for (int i = 0; i < numbers.size(); i++) {
                String indices = "";
                for (int j = 0; j < numbers.size(); j++) {
                    boolean above = i < j && numbers.get(i).equals(numbers.get(j)); // 只取 j <= i 的项
                    if (above == false && numbers.get(i).equals(numbers.get(j))) {
                        indices = indices + String.valueOf(j) + ",";
                    }
                }
                String[] numberList = indices.split(",");
                int number[] = new int[numberList.length];
                for (int j = 0; j < numberList.length; j++) {
                    number[j] = Integer.parseInt(numberList[j]);
                }
                groups.add(number);
            }
            int maxNum = 0;
            int index = 0;
            // Strict > keeps the first group that reaches the largest size, so on a tie the path
            // whose last link comes first wins.
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).length > maxNum) {
                    maxNum = groups.get(i).length;
                    index = i;
                }
            }
            if (groups.size() != 0) {
                for (int i = 0; i < groups.get(index).length; i++) {
                    finalYeet.add(yeet.get(groups.get(index)[i]));
                }
            }
        }
        return finalYeet;
    }

    /**
     * 尝试对页面进行目录解析
     */
    private List<Book> parseChapters(Document doc) {
        // 如果页面直接提供了目录元素 metaContent
        List<Book> chapters = new ArrayList<>();
        Elements metaContent = null;
        // A page that marks its catalog with id metaContent is taken as is: its anchors are
        // filtered by toChapters and returned without grouping, deduplication, trimming or
        // progress numbers.
        if (doc != null && doc.getElementById("metaContent") != null) {
            metaContent = doc.getElementById("metaContent").select("a");
            return toChapters(metaContent);
        }
        try {
            if (doc == null || doc.select("div") == null) return chapters;
            // 如果已记住目录选择器
            if (catalogSelector != null) {
                Elements elements = doc.select(catalogSelector);
                if (elements != null && elements.size() == 1) {
                    metaContent = elements.select("li").select("a");
                    mode = 0;
                }
            }
            // 如果没有可用的目录选择器，则在所有列表里找一个符合的
            if (metaContent == null) {
                List<Element> lists = new ArrayList<>();
                String[] listTags = new String[]{"ul", "ol"};
                for (String tag : listTags) {
                    Elements elements = doc.select(tag);
                    if (elements != null && elements.size() != 0) {
                        lists.addAll(elements);
                    }
                }
                for (Element ele : lists) {
                    Elements elements = ele.select("li").select("a");
                    // A list qualifies when it holds at least 10 li anchors, a count divisible by
                    // 5, and the page has a next-page link, which marks a paginated catalog; 20 or
                    // 50 links qualify, 23 does not.
                    if (elements != null && elements.size() >= 10 && elements.size() % 5 == 0 && findNextPageLink(doc) != null) {
                        metaContent = elements;
                        rememberCatalogSelector(doc, ele, true);
                        mode = 0;
                        break;
                    }
                }
            }
            Elements divs = doc.select("div");
            int count = 0;
            // 如果所有列表搜索完了还没有找到
            if (metaContent == null) {
                if (divs != null && divs.size() != 0) {
                    // 先对整个文档选出链接
                    metaContent = selectChapterElements(doc);
                    // selectChapterElements overwrites mode on each call, so the mode belonging to
                    // the current pick is kept in chosenMode and restored after the loop.
                    int chosenMode = mode;
                    // count is the number of anchors inside option elements of the first div; it
                    // is subtracted from the current pick's size before comparing.
                    count = divs.get(0).select("option").select("a").size();
                    // 逐个div比较，链接数足够多的div优先于整个文档
                    for (int i = 0; i < divs.size(); i++) {
                        Elements temp = selectChapterElements(divs.get(i));
                        int num = divs.get(i).select("option").select("a").size();
                        // A div replaces the current pick when it has no option anchors and more
                        // than 70% of the pick's links less count; against 200 document links with
                        // count 0 a div needs over 140. Later divs compare against the latest
                        // pick, so nested divs can narrow it further.
                        if (metaContent != null && temp != null && num == 0 && temp.size() > (metaContent.size() - count) * 0.7) {
                            metaContent = temp;
                            chosenMode = mode;
                        }
                    }
                    mode = chosenMode;
                }
            }
            // 链接太少或没有找到时，对整个文档重新选择
            if (metaContent == null || metaContent.size() < minLinkCount) {
                metaContent = selectChapterElements(doc);
                // mode 2 also forces path grouping below.
                mode = 2;
            }
            List<Book> found = toChapters(metaContent);
            if (mode == 1 || mode == 2) {
                found = keepLargestDirectoryGroup(found);
            }
            chapters = found;
            if (chapters == null || chapters.size() == 0) {
                return chapters;
            }
            // Deduplicates in place; the returned list is the same object.
            removeDuplicateChapters(chapters);
            int top = chapters.size() - 1;
            int bottom = 0;
            boolean searchUp = true;
            boolean searchDown = true;
            // From the middle outwards, the first navigation label found at or after the middle
            // sets top just above it, and the first found at or before the middle sets bottom just
            // below it. With 60 chapters, 下一页 at 55 and 登录 at 3, indices 4 to 54 are kept. The
            // upward scan never checks index 0.
            for (int i = chapters.size() / 2; searchDown && i < chapters.size(); i++) {
                String title = chapters.get(i).getTitle();
                if (title.equals("登录") || title.equals("注册")
                        || title.contains("客户端") || title.equals("上一页")
                        || title.equals("下一页")) {
                    top = i - 1;
                    searchDown = false;
                }
            }
            for (int i = chapters.size() / 2; searchUp && i > 0; i--) {
                String title = chapters.get(i).getTitle();
                if (title.equals("登录") || title.equals("注册")
                        || title.contains("客户端") || title.equals("上一页")
                        || title.equals("下一页")) {
                    bottom = i + 1;
                    searchUp = false;
                }
            }
            chapters = sliceChapters(chapters, bottom, top);
            // 如果需要倒序
            if (reversed) {
                // When both flags are set, sortByNumber runs first and sortByScore decides the
                // final order.
                ChapterDetector.sortByNumber(chapters, false);
            }
            // 如果需要排序
            if (sorted) {
                ChapterDetector.sortByScore(chapters, false);
            }
            // Progress is renumbered after any sort so it matches the final order.
            for (int i = 0; i < chapters.size(); i++) {
                chapters.get(i).setProgress(i);
            }
        } catch (Exception e) {
            // On an exception, chapters is returned as it stood: the empty list until found is
            // assigned, the partly processed list afterwards.
            e.printStackTrace();
        }
        return chapters;
    }

    /**
     * 解析本页目录，并找到下一页目录链接
     * @param url 页面网址
     * @param title 标题
     * @param html 页面HTML
     * @return JSON字符串
     */
    public String parseCatalog(String url, String title, String html) {
        try {
            // url serves as the base for resolving relative hrefs into abs:href.
            Document doc = Jsoup.parse(html, url);
            List<Book> chapters = parseChapters(doc);
            String nextPage = findNextPageLink(doc);

            // The result has the shape {url, title, next, array:[{url, title}]}; with org.json a
            // null next page leaves the next key out, and a JSONException makes the method return
            // null.
            JSONObject obj = new JSONObject();
            obj.put("url", url);
            obj.put("title", title);
            obj.put("next", nextPage);
            JSONArray array = new JSONArray();
            for (Book chapter : chapters) {
                JSONObject item = new JSONObject();
                item.put("url", chapter.getKey());
                item.put("title", chapter.title);
                array.put(item);
            }
            obj.put("array", array);
            return obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 查找下一页目录
     * @param doc 页面文档对象
     * @return 下一页目录链接
     */
    private String findNextLinkBySelector(Document doc, String selector) {
        String link = null;
        Elements elements = doc.select(selector);
        // Only elements whose whole text equals 下一页, 下页 or 下50章 count, and the loop stops at the
        // first one that yields a link. For each element the sources are tried in order: absolute
        // http href (anchors only), raw href longer than 2 characters (anchors only), onclick, id,
        // then first class name.
        for (int i = 0; link == null && i < elements.size(); i++) {
            String text = elements.get(i).text();
            if (text.equals("下一页") || text.equals("下页") || text.equals("下50章")) {
                // 优先解析带http的a标签链接
                if (selector.equals("a") && elements.get(i).attr("abs:href").contains("http")) {
                    link = elements.get(i).attr("abs:href");
                } if (selector.equals("a") && link == null && elements.get(i).attr("href").length() > 2) {
                    // 其次解析其他的a标签链接，比如 href="abcd"
                    link = elements.get(i).attr("href");
                } if (link == null && elements.get(i).attr("onclick").length() > 2) {
                    // 第三优先解析展示“下一页”文字的onclick按钮
                    link = elements.get(i).attr("onclick");
                } if (link == null && elements.get(i).id().length() > 1) {
                    // 第四优先解析展示“下一页”文字的有id的按钮
                    link = "$('#" + elements.get(i).id() + "').click()";
                } if (link == null && elements.get(i).className().length() > 1) {
                    // 第五优先解析展示“下一页”文字的有class的按钮
                    String cls = elements.get(i).className();
                    Elements eles = doc.select("." + cls.split(" ")[0]);
                    for (int j = 0; j < eles.size(); j++) {
                        if (eles.get(j).text().equals(text)) {
                            // Builds a jQuery-style click script on the j-th element of that first
                            // class with the same text; with several matches the last one is kept.
                            // For class "btn next" and the second match it gives
                            // $('.btn')[1].click().
                            link = "$('." + cls.split(" ")[0] + "')[" + j + "].click()";
                        }
                    }
                }
            }
        }
        return link;
    }

    /**
     * Searches anchors, then buttons, spans and divs, stopping at the first tag type that yields a
     * result; parseChapters also treats a non-null result as a sign that the catalog is paginated.
     */
    public String findNextPageLink(Document doc) {
        String link = null;
        try {
            // 首先查找a标签的链接
            link = findNextLinkBySelector(doc, "a");
            if (link == null) {
                // 其次查找button是否有文本为“下一页”
                link = findNextLinkBySelector(doc, "button");
            }
            if (link == null) {
                // 再次查找span是否有文本为“下一页”
                link = findNextLinkBySelector(doc, "span");
            }
            if (link == null) {
                // div同理最后搜索
                link = findNextLinkBySelector(doc, "div");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Anything that is neither an http URL nor already a javascript: string is prefixed, so
        // $('#next').click() becomes javascript:$('#next').click() and a relative href abcd
        // becomes javascript:abcd.
        if (link != null && !link.contains("http") && !link.contains("javascript:")){
            link = "javascript:" + link;
        }
        return link;
    }

    /**
     * Mutates the given list: for each entry from the end, the first earlier entry with the same
     * key is removed, so a duplicate survives at its later position. After a removal the same
     * entry shifts to i-1 and is checked again, so [B, A, A, A] ends as [B, A].
     */
    public List<Book> removeDuplicateChapters(List<Book> list) {
        if (list == null || list.size() == 0) {
            return list;
        }
        for (int i = list.size() - 1; i > 0; i--) {
            boolean removed = false;
            for (int j = 0; removed == false && j < i; j++) {
                if (list.get(i).getKey().equals(list.get(j).getKey())) {
                    list.remove(j);
                    removed = true;
                }
            }
        }
        return list;
    }

}
