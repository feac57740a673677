/*
 * Turns chapter pages into stored text or displayable HTML. Text is taken from a page by trying,
 * in order, an element with id metaContent, a CSS selector remembered per URL in StorageDb, and a
 * heuristic that picks the container with much text and few links. When the heuristic's pick has a
 * usable id or a unique class, it is remembered as a selector. A chapter split over several pages
 * is followed through next-page links, either in one blocking loop (cacheChapter) or one page per
 * loadChapter call, with the Book carrying the state between calls. setBookId and setChapters must
 * be called before downloading, since they supply the cache directory and the chapter list used to
 * tell next-page links from links to other chapters.
 */
package cn.zalnevik.chapter;

import android.text.TextUtils;

import cn.zalnevik.App;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.model2.Book;
import cn.zalnevik.settings.ReadSettings;
import cn.zalnevik.settings.SearchSettings;
import cn.zalnevik.sync.storage.StorageDb;
import cn.zalnevik.util.NetworkUtils;
import cn.zalnevik.util.UrlChecker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 章节正文的提取与下载。
 */
public class ChapterDownloader {

    /**
     * Lazily created shared instance, so its cache directory and chapter list are shared by every
     * caller.
     */
    private static ChapterDownloader instance;

    public static ChapterDownloader getInstance() {
        if (instance == null) {
            synchronized (ChapterDownloader.class) {
                if (instance == null) {
                    instance = new ChapterDownloader();
                }
            }
        }
        return instance;
    }

    /**
     * Directory for cached chapter files, set by setBookId; each file is named by the hashCode of
     * the chapter key.
     */
    private String cacheDir;

    /**
     * Tags removed from the content element by elementToText, but only when the element holds
     * exactly one of that tag.
     */
    private final String[] headingTags = new String[]{"h1", "h2", "h3", "ul", "header", "footer"};
    /**
     * Candidate content containers, tried in this order by findMainContentElement; a later tag can
     * replace an earlier pick.
     */
    private final String[] containerTags = new String[]{"article", "div", "tr"};

    /**
     * 具备文本换行作用的HTML标签。
     */
    private final String[] lineBreakTags = new String[]{
        "<div>", "<p>", "</div>", "</p>",
        "<br>", "</br>", "<br/>", "<br />",
        "<h1>", "<h2>", "<h3>", "<h4>", "<h5>", "<h6>",
        "</h1>", "</h2>", "</h3>", "</h4>", "</h5>", "</h6>"
    };

    /**
     * &nbsp;解析后得到的字符。
     */
    private final String nonBreakingSpace = Jsoup.parse("&nbsp;")
            .text();
    /**
     * Chapter list from setChapters; findNextPageLink iterates it without a null check, so it must
     * be set before any anchor passes the next-page tests.
     */
    private List<Book> chapters;

    /**
     * 在当前章节内寻找下一页的链接。
     *
     * @param chapterUrl 本章的网址。
     * @param url 本页的网址。
     * @param document 本页的文档。
     * @return 下一页的链接，找不到则返回空。
     */
    private String findNextPageLink(String chapterUrl, String url, Document document) {
        // When next-page loading is off in reading settings, every chapter ends after its first
        // page.
        if (!ReadSettings.getInstance()
                         .isLoadNext() ||
            document == null) {
            return null;
        }
        Elements next = document.select("a");
        for (int i = 0; i < next.size(); i++) {
            String link = next.get(i)
                              .attr("abs:href");
            // The segment after the last slash is what the filters below look at.
            int lastPg = link.lastIndexOf("/");
            // A candidate must be an http link other than this page, must not end in a slash, and
            // must have a last segment containing at least one of _ # - or ?; for example
            // .../123_2.html passes while .../123.html is rejected.
            if (UrlChecker.isHttpUrl(link) &&
                !url.equals(link) &&
                !link.endsWith("/") &&
                !link.substring(lastPg + 1)
                     .matches("[^_#\\-\\?]{1,}")) {
                // True when the last segment has no dot, # or ?; it makes urlsMatch compare
                // exactly instead of by containment.
                boolean hasExt = link.substring(lastPg + 1)
                                     .matches("[^#\\.\\?]{1,}");
                String context = next.get(i)
                                     .text();
                // A per-URL custom next-page label from settings, checked alongside the built-in
                // labels.
                String tag = ReadSettings.getInstance()
                                         .getNextPageFor(url);
                if (context.contains("下一页") ||
                    context.contains("下页") ||
                    context.contains("第二页") ||
                    context.contains("下一小节") ||
                    context.contains("下一章") ||
                    context.contains("下章") ||
                    context.contains("下节") ||
                    context.contains("下一节") ||
                    (!TextUtils.isEmpty(tag) && context.contains(tag))) {
                    boolean urlEqu = false;
                    // A link matching the key of any chapter other than the current one leads to
                    // another chapter, not to a further page of this one.
                    for (Book book : chapters) {
                        String key = book.getKey();
                        // 排除指向其他章节的链接。
                        if (!key.equals(chapterUrl) && urlsMatch(link, key, hasExt)) {
                            urlEqu = true;
                            break;
                        }
                    }
                    // The first anchor passing every test wins; later anchors are not looked at.
                    if (!urlEqu) {
                        return link;
                    }
                }
            }
        }
        return null;
    }

    private String toParagraphHtml(String url, Document document) {
        String content = extractContentText(url, document, true);
        content = content.replace("\n", "</p><p>")
                .replace("\"", "'");
        return "<p>" + content + "</p>";
    }

    /**
     * With includeBr true the result is display text, with images kept, markup escaped and lines
     * indented; with false it is plain text for the cache files.
     */
    private String extractContentText(String url, Document document, boolean includeBr) {
        Element element = document.getElementById("metaContent");
        if (element != null) {
            return elementToText(element, includeBr);
        }

        // A selector saved for this URL by an earlier heuristic run; if it now matches nothing,
        // the heuristic runs again.
        String contentSelector = StorageDb.getInstance()
                                          .getValue(url, "CONTENT_SELECTOR");
        if (contentSelector != null) {
            Elements contents = document.select(contentSelector);
            if (contents.size() > 0) {
                element = contents.first();
                return elementToText(element, includeBr);
            }
        }

        element = findMainContentElement(document);
        if (element == null) {
            return "";
        }

        // Only the first successful heuristic pick is saved, so a stored selector that stopped
        // matching is not replaced.
        if (contentSelector == null) {
            saveContentSelector(url, element, document);
        }
        return elementToText(element, includeBr);
    }

    /**
     * Plain text of one page. The title is prefixed only on a chapter's first page, so pages
     * appended later do not repeat it. Extraction and selector memory use the page URL held in the
     * book's local path.
     */
    private String buildChapterText(Document document, Book book, boolean isSeparated) {
        String title = book.getTitle();
        String content = extractContentText(book.getLocalPath(), document, false);
        StringBuilder builder = new StringBuilder();
        if (isSeparated) builder.append(title);
        builder.append("\n")
               .append(content.replace("\n\n", "\n"));
        return builder.toString();
    }

    /**
     * Serialises the element, marks every line-breaking tag with a [br] token, and flattens it to
     * text with Jsoup, which collapses whitespace. The tokens are then turned back into newlines.
     * The heading and image changes modify the element itself.
     */
    private String elementToText(Element element, boolean includeBr) {
        for (String tag : headingTags) {
            Elements heads = element.select(tag);
            // A single heading or list is treated as page furniture such as a title or menu;
            // repeated ones are kept as content.
            if (heads.size() == 1) {
                heads.remove();
            }
        }

        if (includeBr) {
            // Images become [img]src[/img] text so they survive the flattening and can be restored
            // as tags after escaping.
            for (Element img : element.select("img")) {
                img.tagName("span").text("[img]" + img.attr("src") + "[/img]");
            }
        }
        String html = element.toString();
        for (String tag : lineBreakTags) {
            if (html.contains(tag)) {
                // The token follows the tag, so "<p>" becomes "<p>[br]" and the break comes after
                // it.
                html = html.replace(tag, tag + "[br]");
            }
        }
        html = includeBr ? html.replace("<img ", "[img ") : html;
        String text = Jsoup.parse(html)
                           .text();
        text = text.replace(nonBreakingSpace, "") // 不换行空格
                   .replace("　", "") // 全角空格
                   .replace("[br]", "\n")
                   .replace("\"", "'");
        // Escaping runs before the placeholders become img tags again, so those tags are the only
        // live markup left. Since double quotes were already replaced, any quote in the text ends
        // up as &#39;.
        text = includeBr ? escapeAttribute(text).replace("[img]", "<img src='").replace("[/img]", "'>") : text;

        // Two full-width spaces indent each displayed line; source full-width spaces were stripped
        // above, so indents do not pile up.
        String indentText = includeBr ? "　　" : "";
        String[] lines = text.split("\n");
        StringBuilder builder = new StringBuilder();
        for (String line : lines) {
            line = line.trim();
            if (!TextUtils.isEmpty(line)) {
                builder.append(indentText)
                       .append(line)
                       .append("\n");
            }
        }
        text = builder.toString();
        while (text.contains("\n\n")) {
            text = text.replace("\n\n", "\n");
        }

        return text;
    }

    /**
     * Picks the element holding the main text. Lists with less than a tenth of the body text are
     * removed from the document itself. Then each article, div and tr is taken when its
     * text-per-link density is above 100 and its length beats the threshold, so the last
     * qualifying container wins. Falls back to body and returns null only when the chosen text is
     * empty.
     */
    private Element findMainContentElement(Document document) {
        Element element = document.body();
        String context = element.text();
        // Measured before lists are removed, so every threshold uses the full body text length.
        double minimum = context.length() * 0.1D;

        Elements links = new Elements();
        links.addAll(document.select("ul"));
        links.addAll(document.select("dl"));
        for (Element link : links) {
            // 去除文字很少的列表。
            if (link.text()
                    .length() < minimum) {
                link.remove();
            }
        }

        for (int j = 0; j < containerTags.length; j++) {
            Elements containers = document.select(containerTags[j]);
            for (int i = 0; i < containers.size(); i++) {
                Element tmpElement = containers.get(i);
                String tmpText = tmpElement.text();
                int length = tmpText.length();
                // 文字长度与链接数之比，没有链接时取1000，须大于100。
                // 第一个容器的长度下限为页面文字的0.1倍，其余须超过当前选中文本的0.7倍。
                int anchors = tmpElement.select("a")
                                        .size();
                // Integer division: 5000 characters with 3 links gives 1666.
                double dens = anchors == 0 ? 1000D : length / anchors;
                // Only the very first article gets the 10% floor; with no article even the first
                // div must exceed 70% of the body text. Every later container must exceed 70% of
                // the currently chosen text, so after an 8000-character pick the next needs more
                // than 5600.
                double curSz = (j == 0 && i == 0) ? minimum : context.length() * 0.7;
                if (dens > 100 && length > curSz) {
                    element = tmpElement;
                    context = tmpText;
                }
            }
        }

        if (!TextUtils.isEmpty(context)) {
            return element;
        }
        return null;
    }

    /**
     * 保存该网页内有效正文的HTML选择器。
     *
     * @param url 网页地址。
     * @param element 有效正文的元素。
     * @param document 本文档。
     */
    private void saveContentSelector(String url, Element element, Document document) {
        String selector = null;
        // An id is preferred. A class is used only when exactly one element in the document
        // carries it, so the saved selector finds the same element next time.
        String id = element.id();
        String className = element.className();
        if (!TextUtils.isEmpty(id)) {
            selector = "#" + id;
        } else if (!TextUtils.isEmpty(className)) {
            Elements nodes = document.getElementsByClass(className);
            if (nodes.size() == 1) {
                selector = "." + className;
            }
        }

        if (selector != null) {
            StorageDb.getInstance()
                     .storeValue(url, "CONTENT_SELECTOR", selector);
        }
    }

    private static String escapeAttribute(String value) {
        return value.replace("&", "&amp;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;")
                    .replace("\"", "&quot;")
                    .replace("'", "&#39;");
    }

    /**
     * Exact equality when hasExt is true; otherwise either string containing the other counts as a
     * match.
     */
    private boolean urlsMatch(String thisLink, String key, boolean hasExt) {
        return hasExt ? key.equals(thisLink) : (key.contains(thisLink) ||
                                                thisLink.contains(key));
    }

    /**
     * 获取整章的正文，包括后续分页。
     *
     */
    private String fetchChapterContent(Book book) {
        String title = book.getTitle();
        String url = book.getKey();

        // 爬取返回的结果，以便稍后提取正文使用。
        Document document = null;
        Connection connection;
        StringBuilder content = new StringBuilder();

        // page only marks the first pass, where HTML already held in the book's url field is
        // parsed instead of fetched.
        int page = 0;
        while (url != null) {
            try {
                if (book.getUrl() != null && page == 0) {
                    // 首页已有源代码时直接解析。
                    document = Jsoup.parse(book.getUrl(), url);
                } else {
                    // Requests go over plain http, with a 10-second timeout and a user agent
                    // chosen for the URL.
                    String httpUrl = url.replace("https:", "http:");
                    // 发送地址并获取返回的文档。
                    String ua = SearchSettings.getInstance().userAgentFor(httpUrl);
                    connection = Jsoup.connect(httpUrl);
                    connection.timeout(10000);
                    connection.userAgent(ua);
                    document = connection.get();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                document = null;
            }
            // A failure on any page returns null and drops the pages already read, so cacheChapter
            // writes nothing.
            if (document == null) {
                return null;
            }

            content.append(extractContentText(url, document, false));
            // The loop ends only when findNextPageLink finds no further page.
            url = findNextPageLink(book.getKey(), url, document);
            page++;
        }

        return title + "\n" + content.toString()
                                     .replace("\n\n", "\n");
    }

    /**
     * Builds the bar under the chapter: a hidden read: link to whatever follows, a catalog: link
     * to the table of contents, and a link to the original page. It keeps the first next-chapter,
     * next-page and short 目录 link it finds; metaNext outranks a next-page link, which outranks a
     * next-chapter link.
     */
    private String buildNavigationHtml(String url, Document document) {
        Elements links = document.select("a");
        String h = null, cl = null,
                n = null, lc = null;
        String customRule = ReadSettings.getInstance()
                                        .getNextPageFor(url);
        for (Element link : links) {
            String text = link.text();
            String href = link.attr("abs:href");
            if (!href.startsWith("http")) continue;
            // 下一章链接。
            if (text.contains("下节") || text.contains("下一节") ||
                text.contains("下一章") || text.contains("下章")) {
                // Only the first next-chapter link is kept; later ones fall through to the
                // next-page and catalog tests below.
                if (TextUtils.isEmpty(h)) {
                    h = href;
                    continue;
                }
            }
            if (text.contains("下一页") || text.contains("下页") ||
                text.contains("下一小节") || text.contains("第二页") ||
                (!TextUtils.isEmpty(customRule) && text.contains(customRule))) {
                if (TextUtils.isEmpty(n)) {
                    n = href;
                    continue;
                }
            }
            if (text.contains("目录") && text.length() < 5 &&
                TextUtils.isEmpty(cl)) {
                cl = href;
                continue;
            }
        }
        Element element = document.getElementById("metaNext");
        if (element != null) {
            lc = element.attr("abs:href");
        } else if (!TextUtils.isEmpty(n)) {
            lc = n;
        } else if (!TextUtils.isEmpty(h)) {
            lc = h;
        }
        // 构建下一页的导航链接，该链接不显示。
        String nHtml = !TextUtils.isEmpty(lc) ?
                        "<span " +
                        "style='display:none;'" +
                        ">" +
                        "<a class='next' href='read:" + escapeAttribute(lc) + "'>下一页</a>" +
                        "</span>" : "";
        // 构建目录导航链接。
        String cHtml = !TextUtils.isEmpty(cl) ?
                        "<span>" +
                        "<a class='catalog' href='catalog:" + escapeAttribute(cl) + "'>目录</a>" +
                        "</span>" : "";
        String lHtml = String.format("<span><a href='%s'>原网页</a></span>", escapeAttribute(url));

        return "<div style='font-size:14px;text-align:center;'>" +
                nHtml + cHtml + lHtml +
                "</div>";
    }

    /**
     * 构建章节正文的HTML。
     *
     * @param url  本章的网址。
     * @param title 本章的标题。
     * @param html  本章的HTML源代码。
     * @return 返回HTML化的正文。
     */
    public String buildChapterHtml(String url, String title, String html) {
        Document document = Jsoup.parse(html, url);
        if (document == null) {
            return "";
        }

        // 标题部分。
        String tHtml = "<h3 class='metaTitle'>" +
                       escapeAttribute(title) +
                       "</h3>";
        // 正文内部上下章节的导航条。
        String sHtml = buildNavigationHtml(url, document);
        // 正文本身。
        String cHtml = "<div>" + toParagraphHtml(url, document) + "</div>";

        // Title first, then content, then the navigation bar.
        return tHtml + cHtml + sHtml;
    }

    /**
     * Must be called before loadChapter or cacheChapter; creates the per-book cache directory when
     * missing.
     */
    public void setBookId(int bookId) {
        cacheDir = StoragePaths.bookDir +
                   "/" + bookId;
        File dir = new File(cacheDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Handles one page of a chapter whose HTML was fetched elsewhere. The book's local path holds
     * the URL of the page being handled, and its url field carries the text gathered so far.
     * Afterwards the local path holds the next page's URL, or null when the chapter is finished or
     * cannot be loaded.
     */
    public void loadChapter(Book book, String html) {
        String path = book.getLocalPath();
        if (path == null) return;

        String url = book.getKey();
        // True only on the first page, when the page URL is still the chapter key.
        boolean isSeparated = url.equals(path);
        String key = cacheDir + "/" + url.hashCode();
        File file = new File(key);

        // 缓存文件已存在且不为空时不再处理。
        if (file.exists() &&
            file.length() > 0 &&
            isSeparated) {
            book.setDownloaded(true);
            book.setLocalPath(null);
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(App.getAppContext())) {
            book.setLocalPath(null);
            return;
        }

        if (TextUtils.isEmpty(html)) {
            book.setLocalPath(null);
            return;
        }

        Document document = Jsoup.parse(html, path);
        if (document == null) {
            book.setLocalPath(null);
            return;
        }

        // The chapter key excludes links to other chapters, while the path is the page being read.
        String next = findNextPageLink(url, path, document);
        // Text carried in the url field so far, plus this page.
        String text = book.getUrl() + buildChapterText(document, book, isSeparated);
        book.setLocalPath(next);
        book.setDownloaded(true);
        // With more pages, the text waits in the book. Otherwise it is appended to the cache file
        // in the platform default charset, and the carried text is cleared.
        if (next != null) {
            book.setUrl(text);
        } else {
            try (FileOutputStream fos = new FileOutputStream(key, true)) {
                fos.write(text.getBytes());
                fos.flush();
                book.setUrl(null);
            } catch (IOException ex) {
                // On a write failure the file is deleted so a partial file does not count as
                // cached.
                book.setDownloaded(false);
                file.delete();
            }
        }
    }

    public void setChapters(List<Book> chapters) {
        this.chapters = chapters;
    }

    /**
     * 下载指定的章节。
     *
     * @return 下载成功，则返回{@code true}；否则返回{@code false}。
     */
    public boolean cacheChapter(Book book) {
        // Same file name as loadChapter uses, so each path sees a chapter cached by the other.
        String key = cacheDir + "/" + book.getKey().hashCode();
        File file = new File(key);

        // 若文件不存在或长度为0，则请求下载，否则直接使用缓存的文件。
        if (file.exists() && file.length() > 0) {
            return true;
        }

        String content = fetchChapterContent(book);
        if (content == null) return false;

        // Opened in append mode; the check above means the file is normally absent or empty here.
        try (FileOutputStream fos = new FileOutputStream(key, true)) {
            fos.write(content.getBytes());
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
            return false;
        }
        return true;
    }
}
