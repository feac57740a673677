package cn.zalnevik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zalnevik.App;
import cn.zalnevik.browser.pro.R;
import cn.zalnevik.database.SiteRuleDao;
import cn.zalnevik.script.ScrollScripts;
import cn.zalnevik.web.ResourceResponse;

/**
 * The raw templates and the bundled site rules, read the way the app reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class RawFilesTest {

    @Test
    public void readerPagesAreBuiltFromTheTemplates() {
        // trans: nine arguments, the page defines the style functions StyleScripts calls.
        String page = HtmlBuilder.buildImageHtml("Reader · One", "<p>50% done</p>");
        assertTrue(page.contains("<title>Reader · One</title>"));
        assertTrue(page.contains("<p>50% done</p>"));
        assertTrue(page.contains("function setFontSize(") && page.contains("function setBackground("));
        assertTrue(page.contains("function showImage()"));
        // nextpage: the script that appends the next chapter to that page, with the script call.
        String next = HtmlBuilder.buildPagedHtml("Reader · Two", "<p>'two'</p>", true);
        assertTrue(next.contains("/*<p>'two'</p>*/"));
        assertTrue(next.contains(App.getAppContext().getString(R.string.dao_meng_text_last_chapter)));
        assertTrue(next.contains("showImage();"));
    }

    @Test
    public void scrollScriptOnlyOnReaderPages() {
        String readerTitle = App.getAppContext().getString(R.string.app_scheme) + "Chapter";
        String code = ScrollScripts.getInstance().scrollScriptFor(null, readerTitle);
        assertTrue(code.contains("metaScrollTimer"));
        assertEquals("", ScrollScripts.getInstance().scrollScriptFor(null, "https://example.com/"));
    }

    @Test
    public void builtInPagesComeFromHtmlJson() throws Exception {
        SiteRuleDao rules = SiteRuleDao.getInstance();
        ResourceResponse response = null;
        // The rules load on a background thread.
        for (int i = 0; i < 50 && response == null; i++) {
            response = rules.getSource("meta:bookmark");
            if (response == null) {
                Thread.sleep(100);
            }
        }
        assertNotNull(response);
        assertTrue(StreamUtils.readTextLines(response.stream).contains("meta.getBookmarkArray"));
        assertNotNull(rules.getSource("meta:document/search?q=tea"));
        assertEquals(null, rules.getSource("https://example.com/"));
    }
}
