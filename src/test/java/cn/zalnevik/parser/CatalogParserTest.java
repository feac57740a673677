/*
 * Checks that CatalogParser turns a catalog page's HTML into a JSON string with the page url, a
 * next link and an array of chapter entries, each with an absolute url and a title. The first test
 * parses a single list of ten relative chapter links. The second runs two parses in a row with
 * separate parser instances, so what the first parse remembers outlives the instance. On the
 * second page the remembered list holds too few links, and the chapter links elsewhere on the page
 * must be used instead.
 */
package cn.zalnevik.parser;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogParserTest {

    @Test
    public void catalogJsonListsEachChapterWithItsUrl() throws Exception {
        StringBuilder list = new StringBuilder("<ul>");
        for (int i = 1; i <= 10; i++) {
            list.append("<li><a href='").append(i).append(".html'>第").append(i).append("章 江河</a></li>");
        }
        list.append("</ul><a href='list_2.html'>下一页</a>");
        String html = "<html><body>" + list + "</body></html>";

        JSONObject json = new JSONObject(new CatalogParser().parseCatalog("http://127.0.0.1/river/", "江河", html));

        assertEquals("http://127.0.0.1/river/", json.getString("url"));
        assertEquals("http://127.0.0.1/river/list_2.html", json.getString("next"));
        JSONArray array = json.getJSONArray("array");
        // Only the ten li links count as chapters; the next link after the list is not among them.
        assertEquals(10, array.length());
        assertEquals("http://127.0.0.1/river/1.html", array.getJSONObject(0).getString("url"));
        assertEquals("第1章 江河", array.getJSONObject(0).getString("title"));
    }

    @Test
    public void rememberedListWithTooFewLinksFallsBackToTheWholePage() throws Exception {
        StringBuilder first = new StringBuilder("<html><body><ul id='volumes'>");
        for (int i = 1; i <= 10; i++) {
            first.append("<li><a href='").append(i).append(".html'>第").append(i).append("章 山川</a></li>");
        }
        first.append("</ul><a href='list_2.html'>下一页</a></body></html>");
        // The result is thrown away: this parse runs only so that the parser remembers the volumes
        // list for later pages.
        new CatalogParser().parseCatalog("http://127.0.0.1/hills/", "山川", first.toString());

        // another book's page: the remembered list holds one link, the chapters stand in a dl
        StringBuilder other = new StringBuilder("<html><body><ul id='volumes'><li><a href='/about.html'>关于本站</a></li></ul><dl>");
        for (int i = 1; i <= 12; i++) {
            other.append("<dd><a href='/lake/").append(i).append(".html'>第").append(i).append("章 湖泊</a></dd>");
        }
        other.append("</dl></body></html>");
        JSONObject json = new JSONObject(new CatalogParser().parseCatalog("http://127.0.0.1/lake/", "湖泊", other.toString()));

        JSONArray array = json.getJSONArray("array");
        // All twelve dd links are found, not the one about link, so the search fell back to the
        // whole page.
        assertEquals(12, array.length());
        assertEquals("http://127.0.0.1/lake/1.html", array.getJSONObject(0).getString("url"));
    }
}
