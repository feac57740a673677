package cn.zalnevik.chapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.zalnevik.settings.AppSettings;
import cn.zalnevik.web.BrowserWebView;

import java.net.InetSocketAddress;

/** The helpers the browser runs on a loaded page: page type, reading and catalog modes, media sniffing. */
@RunWith(RobolectricTestRunner.class)
public class BrowserHelpersTest {
    private static final String URL = "http://127.0.0.1/book/1.html";

    /**
     * Builds count anchors to /book/i.html titled 第i章 海边; for example, links(2) yields anchors to
     * 1.html and 2.html.
     */
    private static String links(int count) {
        StringBuilder list = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            list.append("<a href='/book/").append(i).append(".html'>第").append(i).append("章 海边</a>");
        }
        return list.toString();
    }

    /**
     * The same sentence is repeated 40 times inside #content to give a long body text. A catalog
     * link (目录) and a next-chapter link (下一章) follow it.
     */
    private static String article() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            text.append("海风吹过沙滩，潮水一遍遍退去又涌来。");
        }
        return "<html><body><div id='content'>" + text + "</div>"
                + "<a href='/book/index.html'>目录</a><a href='/book/2.html'>下一章</a></body></html>";
    }

    @Test
    public void pageTypeAndNextPageLink() {
        AppSettings settings = AppSettings.getInstance();
        // The three switches are all turned on so that detection and preloading are not skipped by
        // settings left over from other tests.
        settings.setCheckCatalogMode(true);
        settings.setCheckReadMode(true);
        settings.setPreload(true);
        String catalog = "<html><body>" + links(12) + "</body></html>";
        // Traced by content: 12 chapter links give 4, the long article gives 2, and short text
        // with a 下一页 link gives 10.
        assertEquals(4, ChapterDetector.detectPageType(URL, URL, catalog));
        assertEquals(2, ChapterDetector.detectPageType(URL, URL, article()));
        String paged = "<html><body><p>短文</p><a href='/book/1_2.html'>下一页</a></body></html>";
        assertEquals(10, ChapterDetector.detectPageType(URL, URL, paged));
        // Only the paged document carries a 下一页 anchor; the catalog has chapter links only.
        assertTrue(ChapterDetector.hasNextPage(URL, paged));
        assertFalse(ChapterDetector.hasNextPage(URL, catalog));
        // pages outside http are never classified
        assertEquals(0, ChapterDetector.detectPageType("file:///sdcard/a.html", URL, catalog));
        // A title with extra words around the chapter marker counts as a novel page, while the
        // bare marker alone does not.
        assertTrue(ChapterDetector.isNovelPage("海边小说网 第1章 海边 最新章节"));
        assertFalse(ChapterDetector.isNovelPage("第1章"));
    }

    @Test
    public void chapterWhoseNextPageFailsIsNotCached() throws Exception {
        // page 1 links its page 2, which the site fails to serve
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Paths ending in /1.html get the article with a link to page 2 added; every other path,
        // including /book/1_2.html, gets a 500.
        server.createContext("/", exchange -> {
            byte[] body = article().replace("</body>", "<a href='/book/1_2.html'>下一页</a></body>").getBytes("UTF-8");
            boolean first = exchange.getRequestURI().getPath().endsWith("/1.html");
            // A length of -1 tells HttpServer that the response has no body.
            exchange.sendResponseHeaders(first ? 200 : 500, first ? body.length : -1);
            if (first) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // Loading the next page is switched on, so caching chapter 1 also fetches the failing
            // 1_2.html.
            cn.zalnevik.settings.ReadSettings.getInstance().setLoadNext(true);
            cn.zalnevik.model2.Book chapter = new cn.zalnevik.model2.Book();
            chapter.setKey("http://127.0.0.1:" + server.getAddress().getPort() + "/book/1.html");
            chapter.setTitle("第1章 海边");
            ChapterDownloader downloader = ChapterDownloader.getInstance();
            downloader.setBookId(1);
            downloader.setChapters(java.util.Collections.singletonList(chapter));
            // With page 2 answered by a 500, cacheChapter reports false.
            assertFalse(downloader.cacheChapter(chapter));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void readingCatalogAndImageModesAndMediaSniffing() throws Exception {
        // reading mode: title, the text, and hidden read:/catalog: links
        String chapter = ChapterDownloader.getInstance().buildChapterHtml(URL, "第1章 海边", article());
        // Reading mode puts the title in an h3 ahead of the extracted text.
        assertTrue(chapter.startsWith("<h3 class='metaTitle'>第1章 海边</h3>"));
        assertTrue(chapter.contains("潮水一遍遍退去又涌来"));
        // The next-chapter and catalog links are resolved against URL and given read: and catalog:
        // prefixes.
        assertTrue(chapter.contains("href='read:http://127.0.0.1/book/2.html'"));
        assertTrue(chapter.contains("href='catalog:http://127.0.0.1/book/index.html'"));

        // catalog mode: one read: link per chapter
        String list = new CatalogParser(URL, "海边", "<html><body><ul><li>" + links(12).replace("</a>", "</a></li><li>")
                + "</li></ul></body></html>").toHtml();
        // Each li anchor becomes a read: link with an absolute URL and the original chapter title.
        assertTrue(list.contains("<a href='read:http://127.0.0.1/book/12.html'>第12章 海边</a>"));

        // image mode: each image once across pages, and the next-page link
        HtmlPageBuilder.clearSeenImages();
        // The seen-image set was cleared just above, so the first build below shows both images.
        String images = "<html><body><img src='/p/1.jpg'><img src='/p/2.jpg'><a href='/p/2.html'>下一页</a></body></html>";
        String page = new HtmlPageBuilder(URL, "图", images).buildHtml();
        assertTrue(page.contains("<img src='http://127.0.0.1/p/1.jpg'") && page.contains("<img src='http://127.0.0.1/p/2.jpg'"));
        assertTrue(page.contains("href='image:http://127.0.0.1/p/2.html'"));
        // Building the same page again shows no img, because both images are already in the seen
        // set. That set outlives each HtmlPageBuilder, which is why it is cleared first.
        assertFalse(new HtmlPageBuilder(URL, "图", images).buildHtml().contains("<img"));

        // media sniffing asks each resource's Content-Type
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only paths ending in /play report video/mp4; everything else reports text/html.
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type",
                    exchange.getRequestURI().getPath().endsWith("/play") ? "video/mp4" : "text/html");
            // The status and headers alone are enough here, because the sniffer only needs the
            // Content-Type.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            BrowserWebView webView = new BrowserWebView(RuntimeEnvironment.getApplication());
            MediaSniffer sniffer = new MediaSniffer();
            // Each iframe src is resolved against base. frame answers text/html and play answers
            // video/mp4, so the absolute URL of play is returned.
            assertEquals(base + "play", sniffer.findMediaUrl(webView, base,
                    "<html><iframe src='frame'></iframe><iframe src='play'></iframe></html>"));
            // When no iframe answers with a media type, the result is null.
            assertNull(sniffer.findMediaUrl(webView, base, "<html><iframe src='frame'></iframe></html>"));
        } finally {
            server.stop(0);
        }
    }
}
