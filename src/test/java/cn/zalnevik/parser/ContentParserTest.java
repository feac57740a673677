/*
 * Checks that ContentParser turns a chapter page into JSON carrying the given title, the chapter
 * text and absolute links to the catalog, the next page and the next chapter, with the navigation
 * block's text kept out of the content.
 */
package cn.zalnevik.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentParserTest {

    @Test
    public void chapterJsonCarriesTextAndNavigationLinks() throws Exception {
        StringBuilder text = new StringBuilder();
        // Paragraphs are numbered 0 to 11, and the assertions check both ends so the whole text
        // block is shown to be kept.
        for (int i = 0; i < 12; i++) {
            text.append("<p>江水向东流去，两岸的山影一层层退后，船夫唱着第").append(i).append("段号子。</p>");
        }
        // The nav div with its home link comes before the text, and the three trailing links use
        // root-relative hrefs that must be resolved against the page's host.
        String html = "<html><body><div class='nav'><a href='/'>首页</a></div>"
                + "<div id='text'>" + text + "</div>"
                + "<a href='/river/'>目录</a><a href='/river/1_2.html'>下一页</a><a href='/river/2.html'>下一章</a></body></html>";

        JSONObject json = new JSONObject(new ContentParser().parseContent("http://127.0.0.1/river/1.html", "第1章 江河", html));

        assertEquals("第1章 江河", json.getString("title"));
        assertEquals("http://127.0.0.1/river/", json.getString("catalog"));
        assertEquals("http://127.0.0.1/river/1_2.html", json.getString("nextPage"));
        assertEquals("http://127.0.0.1/river/2.html", json.getString("nextChapter"));
        String content = json.getString("content");
        assertTrue(content.contains("第0段号子") && content.contains("第11段号子"));
        // The home link's label from the nav div must not leak into the chapter text.
        assertTrue(!content.contains("首页"));
    }
}
