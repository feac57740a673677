package cn.zalnevik.sync;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.settings.BrowserSettings;

@RunWith(RobolectricTestRunner.class)
public class SearchEngineTest {

    @Rule
    public final FreshStores freshStores = new FreshStores();

    @Test
    public void addressBarInputBecomesUrlOrSearch() {
        SearchEngine engine = SearchEngine.getInstance();
        assertEquals("https://example.org/a", engine.resolveInput(true, " https://example.org/a "));
        assertEquals("javascript:void(0)", engine.resolveInput(true, "javascript:void(0)"));
        assertEquals("http://news.example.com/x", engine.resolveInput(true, "news.example.com/x"));
        assertEquals("http://192.168.1.1:8080", engine.resolveInput(true, "192.168.1.1:8080"));

        // The engine is chosen by its drawable resource id; the expected result places the typed
        // word after q= in that engine's search URL.
        BrowserSettings.getInstance().setSearchEngine(R.drawable.engine_bing);
        assertEquals("https://cn.bing.com/search?q=hello", engine.resolveInput(true, "hello"));
    }

    @Test
    public void customEngineNeedsPlaceholder() {
        BrowserSettings.getInstance().setSearchEngine(R.drawable.engine_custom);
        BrowserSettings.getInstance().setCustomSearch("https://find.example/?k=%s");
        assertEquals("https://find.example/?k=cat", SearchEngine.getInstance().resolveInput(true, "cat"));
        // An encoded %2F elsewhere in the custom template is left as is; only the %s placeholder
        // is replaced by the query.
        BrowserSettings.getInstance().setCustomSearch("https://find.example/?k=%s&in=a%2Fb");
        assertEquals("https://find.example/?k=cat&in=a%2Fb", SearchEngine.getInstance().resolveInput(true, "cat"));
        // A custom address without the %s placeholder is not used; the query goes to a fixed
        // default search URL instead.
        BrowserSettings.getInstance().setCustomSearch("https://find.example/");
        assertEquals("https://m.toutiao.com/search?keyword=cat", SearchEngine.getInstance().resolveInput(true, "cat"));
    }
}
