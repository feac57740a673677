/*
 * Robolectric tests for the ad-block rule store. Each test writes a list file where a downloaded
 * source is kept, enables that source and waits for the background load. It then asks AdBlockRules
 * whether request URLs are blocked for a page host. setUp clears the singletons through reflection
 * so each test reads its own database and settings. The cases cover network rules, element-hiding
 * selectors, third-party and type options, host-level rules, an unreadable line, and rules the
 * user adds.
 */
package cn.zalnevik.adblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.web.BlockingWebViewClient;
import cn.zalnevik.web.ReaderChromeClient;
import cn.zalnevik.web.UserAgentWebView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdBlockRulesTest {

    /**
     * The hashCode of this URL names the list file, which is the same name loadList writes under
     * StoragePaths.adbDir.
     */
    private static final String SOURCE = "http://rules.example/list.txt";

    private AdBlockRules rules;

    /** The stores are singletons bound to the database of the app that first asked for them. */
    @Before
    public void setUp() throws Exception {
        // Nulling each static instance field makes the next getInstance call build a fresh store.
        // Without this, a store would keep the database of an earlier test's application.
        for (Class<?> type : new Class<?>[]{AdBlockRules.class, AdSourceDb.class, AdRuleDb.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // prefs2 is cleared the same way, so AdBlockSettings reads its preferences anew before
        // blocking is switched on.
        Field settings = AdBlockSettings.class.getDeclaredField("prefs2");
        settings.setAccessible(true);
        settings.set(null, null);
        AdBlockSettings.getInstance().setEnabled(true);
    }

    /** Writes the list where a downloaded source lives, enables the source and waits for the load. */
    private void loadList(String... lines) throws Exception {
        // The file must exist before the source is enabled, because initialize finds it by the
        // name it derives from the source URL.
        FileUtils.writeTextFile(StoragePaths.adbDir + "/" + SOURCE.hashCode(), String.join("\n", lines));
        rules = AdBlockRules.getInstance();
        // A load may already be running from getInstance; waiting here keeps it apart from the one
        // initialize starts.
        waitForLoad();
        AdSourceDb.getInstance().addEnabledSource(SOURCE);
        rules.initialize();
        waitForLoad();
    }

    /**
     * Polls the private loadedLines field, which is taken as non-null while a load runs. After a
     * first 50 ms sleep it checks every 20 ms for up to 200 rounds, about 4 seconds in all. It
     * returns without failing if the load is still going.
     */
    private void waitForLoad() throws Exception {
        Field loading = AdBlockRules.class.getDeclaredField("loadedLines");
        loading.setAccessible(true);
        Thread.sleep(50);
        for (int i = 0; i < 200 && loading.get(rules) != null; i++) {
            Thread.sleep(20);
        }
    }

    /** A reader view (ads blocked) gets an empty response for a listed ad and loads the rest. */
    @Test
    public void sourceListBlocksAdsInReaderView() throws Exception {
        // The list holds a comment line, one network rule and one element-hiding rule scoped to
        // news.example.
        loadList("! comment", "||ads.example.net^", "news.example##.ad-box");
        UserAgentWebView view = new UserAgentWebView(RuntimeEnvironment.getApplication());
        BlockingWebViewClient client = new BlockingWebViewClient(RuntimeEnvironment.getApplication());
        client.setCurrentUrl("http://www.news.example/story.html");
        // as CatalogActivity sets it up: a chrome client without a progress listener
        view.setWebChromeClient(new ReaderChromeClient());
        // Progress 100 is reported through the chrome client the view holds, which has no progress
        // listener, before any request is intercepted.
        org.robolectric.Shadows.shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);

        WebResourceResponse blocked = client.shouldInterceptRequest(view, "http://ads.example.net/banner/top.js");
        assertNotNull(blocked);
        // A blocked request gets a response with null data, which is an empty body. The unlisted
        // CDN script gets null from shouldInterceptRequest, so the WebView loads it itself.
        assertNull(blocked.getData());
        assertNull(client.shouldInterceptRequest(view, "http://cdn.news.example/app.js"));
        assertEquals("||ads.example.net^",
                rules.findMatchingRule("www.news.example", "http://ads.example.net/banner/top.js"));
        assertTrue(rules.getSelectorsJson("http://www.news.example/story.html").contains(".ad-box"));
        assertEquals("[]", rules.getSelectorsJson("http://other.example/"));
    }

    @Test
    public void thirdPartyOptionBlocksOnlyCrossSiteRequests() throws Exception {
        // $third-party blocks only when the page host differs from the request host, and
        // $~third-party only when they are the same. Each rule therefore gives one true and one
        // false below.
        loadList("||track.example.org/pixel$third-party", "||self.example.org/ping$~third-party");
        assertTrue(rules.shouldBlock("news.example", "http://track.example.org/pixel.gif"));
        assertFalse(rules.shouldBlock("track.example.org", "http://track.example.org/pixel.gif"));
        assertTrue(rules.shouldBlock("self.example.org", "http://self.example.org/ping.gif"));
        assertFalse(rules.shouldBlock("news.example", "http://self.example.org/ping.gif"));
    }

    @Test
    public void typeOptionsMatchByExtension() throws Exception {
        // Type options are matched by file extension: .js counts as script, .png as image and
        // .html as subdocument. The @@ exception lets allowed.js through even though the $script
        // rule covers its path.
        loadList("||static.example.com/ads/$script", "||static.example.com/banners/$image",
                "||static.example.com/frames/$subdocument", "@@||static.example.com/ads/allowed.js");
        assertTrue(rules.shouldBlock("news.example", "http://static.example.com/ads/x.js"));
        assertFalse(rules.shouldBlock("news.example", "http://static.example.com/ads/x.png"));
        assertTrue(rules.shouldBlock("news.example", "http://static.example.com/banners/b.png"));
        assertFalse(rules.shouldBlock("news.example", "http://static.example.com/banners/b.js"));
        assertTrue(rules.shouldBlock("news.example", "http://static.example.com/frames/f.html"));
        assertFalse(rules.shouldBlock("news.example", "http://static.example.com/ads/allowed.js"));
    }

    @Test
    public void hostRulesWhiteListAndThirdPartyBlock() throws Exception {
        // host==white-list turns blocking off for pages on that site, so the ads rule is skipped
        // there. host==3p-block blocks requests from that site to other hosts.
        loadList("||ads.example.net^", "white.example==white-list", "novel.example==3p-block");
        assertFalse(rules.shouldBlock("www.white.example", "http://ads.example.net/a.js"));
        assertTrue(rules.shouldBlock("www.novel.example", "http://cdn.other.example/lib.js"));
        // A request host that ends with the page host counts as the same site and loads.
        assertFalse(rules.shouldBlock("www.novel.example", "http://img.www.novel.example/cover.jpg"));
        // A request to another host is expected to load here, so that host is exempt from the
        // 3p-block rule.
        assertFalse(rules.shouldBlock("www.novel.example", "http://cdn.baidu.com/lib.js"));
    }

    /** A list line that can't be read is passed over; the rules after it still load. */
    @Test
    public void badLineSkippedAndTheRestOfTheListLoads() throws Exception {
        // The middle line has nothing after its ## separator. The test expects it to be dropped
        // while the rules on both sides still apply.
        loadList("||ads.example.net^", "news.example##", "||track.example.org^");
        assertTrue(rules.shouldBlock("news.example", "http://ads.example.net/a.js"));
        assertTrue(rules.shouldBlock("news.example", "http://track.example.org/pixel.gif"));
    }

    /** A rule the user adds is stored and applies at once; removing it lifts the block. */
    @Test
    public void userRuleAddedAndRemoved() throws Exception {
        // A comment-only list leaves the store empty, so any block below can only come from the
        // user rule.
        loadList("! empty");
        // The rule applies at once, with no reload, and it is also written to AdRuleDb.
        rules.addRuleWithSource("||popup.example.com^", "http://www.news.example/");
        assertTrue(rules.shouldBlock("www.news.example", "http://popup.example.com/p.js"));
        assertTrue(AdRuleDb.getInstance().hasRule("||popup.example.com^"));

        rules.removeRuleSimple("||popup.example.com^");
        assertFalse(rules.shouldBlock("www.news.example", "http://popup.example.com/p.js"));
        assertFalse(AdRuleDb.getInstance().hasRule("||popup.example.com^"));
    }
}
