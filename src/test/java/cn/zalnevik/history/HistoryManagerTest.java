/*
 * Tests the HistoryManager singleton on fresh stores: recording visits, loading them, searching by
 * title and clearing them. It also covers the no-record switch and the history row's icon click.
 * The stores are reset before and after each test, and AppSettings2 is created first so its
 * default switches are in place before anything is recorded.
 */
package cn.zalnevik.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import cn.zalnevik.settings.AppSettings2;
import cn.zalnevik.sync.FreshStores;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import cn.zalnevik.R;
import cn.zalnevik.settings.BrowserSettings;

@RunWith(RobolectricTestRunner.class)
public class HistoryManagerTest {

    @Before
    public void freshStores() throws Exception {
        FreshStores.reset();
        // The first start sets the default switches (history suggestions on).
        AppSettings2.getInstance();
    }

    @After
    public void dropStores() throws Exception {
        // Later tests get stores on their own database.
        FreshStores.reset();
    }

    @Test
    public void visitedPagesAreRecordedAndSuggested() {
        HistoryManager manager = HistoryManager.getInstance();
        // Two titled pages and one with a null title go in. Since the untitled one is skipped,
        // loadAll returns 2.
        manager.add("https://example.com/1", "First");
        manager.add("https://example.com/2", "Second");
        // A page whose WebView has no title yet is skipped, not a crash.
        manager.add("https://example.com/untitled", null);
        List<BrowseHistoryItem> items = manager.loadAll();
        assertEquals(2, items.size());
        // A search for the title "First" must return that page's URL as its first hit.
        assertEquals("https://example.com/1", manager.search("First").get(0).url);
        manager.clear();
        assertTrue(manager.loadAll().isEmpty());
    }

    @Test
    public void noRecordModeStoresNothing() {
        // No-record mode is switched off again before loading, so only the add runs under it.
        BrowserSettings.getInstance().setNoRecord(true);
        HistoryManager.getInstance().add("https://example.com/secret", "Secret");
        BrowserSettings.getInstance().setNoRecord(false);
        assertTrue(HistoryManager.getInstance().loadAll().isEmpty());
    }

    @Test
    public void clickingTheRowIconSendsItsUrl() {
        HistoryManager.getInstance().add("https://example.com/x", "X");
        HistoryAdapter adapter = new HistoryAdapter(RuntimeEnvironment.getApplication(), HistoryManager.getInstance().loadAll());
        final String[] sent = new String[1];
        adapter.setUrlClickListener(url -> sent[0] = url);
        // getView is given a parent so the row can be inflated. Clicking its icon has to pass that
        // row's URL to the listener.
        View row = adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        row.findViewById(R.id.history_item_icon).performClick();
        assertEquals("https://example.com/x", sent[0]);
    }
}
