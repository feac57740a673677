/*
 * Checks how CatalogParser builds chapter entries from a catalog page. The page has a navigation
 * bar, a list of chapter links and optional trailing markup. The tests check which links count as
 * chapters, how a selector stored in StorageDb is handled, and how findScript locates the next
 * catalog page.
 */
package cn.zalnevik.chapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zalnevik.model2.Book;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CatalogParserTest {
    private static final String URL = "http://127.0.0.1/book/index.html";

    /**
     * Builds a titled page with a nav div holding two links, then a ul.chapters of count links to
     * /book/(2000+i).html, then extra. For count 10, the links run from 2001.html to 2010.html.
     */
    private static String page(int count, String extra) {
        StringBuilder list = new StringBuilder("<ul class='chapters'>");
        for (int i = 1; i <= count; i++) {
            list.append("<li><a href='/book/").append(2000 + i).append(".html'>第").append(i).append("章 山路</a></li>");
        }
        list.append("</ul>");
        return "<html><head><title>山路 目录</title></head><body>"
                + "<div class='nav'><a href='/'>首页</a><a href='/login'>登录</a></div>"
                + list + extra + "</body></html>";
    }

    @Test
    public void chaptersComeFromTheListAndNavigationIsLeftOut() {
        CatalogParser parser = new CatalogParser(URL, "山路", page(10, "<a href='/book/index_2.html'>下一页</a>"));

        List<Book> chapters = parser.parseCatalog();

        // There are ten entries, not twelve, because the home and login links in the nav div are
        // not counted.
        assertEquals(10, chapters.size());
        assertEquals("第1章 山路", chapters.get(0).getTitle());
        // The key is the href resolved against URL.
        assertEquals("http://127.0.0.1/book/2001.html", chapters.get(0).getKey());
        // Progress follows the zero-based position in the list, so the tenth chapter has 9.
        assertEquals(9, chapters.get(9).getProgress());
    }

    @Test
    public void storedSelectorMatchingTooFewLinksFallsBackToTheWholePage() {
        // A selector of .nav stored for URL points at the two navigation links only. Parsing still
        // yields the ten chapters from the rest of the page.
        cn.zalnevik.sync.storage.StorageDb.getInstance().saveValue(URL, "CATALOG_SELECTOR", ".nav");

        List<Book> chapters = new CatalogParser(URL, "山路", page(10, "")).parseCatalog();

        assertEquals(10, chapters.size());
        assertEquals("http://127.0.0.1/book/2001.html", chapters.get(0).getKey());
    }

    @Test
    public void nextCatalogPageIsALinkOrAScript() {
        // A 下一页 anchor is returned as its absolute URL.
        assertEquals("http://127.0.0.1/book/index_2.html",
                new CatalogParser(URL, "", page(10, "<a href='/book/index_2.html'>下一页</a>")).findScript());
        // no link: a "下一页" button with an id is clicked by script
        assertEquals("javascript:$('#next').click()",
                new CatalogParser(URL, "", page(10, "<button id='next'>下一页</button>")).findScript());
        // With neither a link nor a button, findScript returns null.
        assertNull(new CatalogParser(URL, "", page(10, "")).findScript());
    }
}
