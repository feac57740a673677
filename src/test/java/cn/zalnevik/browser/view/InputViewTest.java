/*
 * Robolectric tests for the search input panel, which shows recent searches, visited pages, a
 * clipboard chip and hot words, and reports any pick through its SearchListener. showInput builds
 * the view inside a ContainerLayout, routes onSearch into a list, refreshes the panels, and idles
 * the looper for 500 ms. The first test seeds HistoryManager and SearchHistory. The second writes
 * a hot-word cache file, rebuilds the hot repository under a zh-rCN locale, and puts a copied
 * address on the clipboard before the view is made.
 */
package cn.zalnevik.browser.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.history.HistoryManager;
import cn.zalnevik.search.SearchHistory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InputViewTest {

    /** An InputView shown in the activity with its panels refreshed; what it opens goes to searches. */
    private static InputView showInput(Activity activity, List<String> searches) {
        ContainerLayout container = new ContainerLayout(activity);
        activity.setContentView(container);
        InputView input = new InputView(activity);
        input.setListener(new InputView.SearchListener() {
            @Override
            public void onSearch(String url) {
                searches.add(url);
            }

            @Override
            public void onShow(boolean homePage) {
            }

            @Override
            public void onHide(boolean homePage) {
            }
        });
        container.addView(input);
        // The panels are refreshed after the view is attached. The 500 ms idle lets posted or
        // delayed work finish before the tests read the adapters.
        input.refreshPanels();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return input;
    }

    /** The empty box lists recent searches and recently visited pages; a tap opens the page. */
    @Test
    public void recentPanelsOpenTheirEntries() {
        // Both stores are seeded before the view is built, so the first refresh finds exactly one
        // entry in each list.
        HistoryManager.getInstance().add("http://visited.example/", "Visited");
        SearchHistory.getInstance().add("cats");

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> searches = new ArrayList<>();
        InputView input = showInput(activity, searches);

        assertEquals(View.VISIBLE, input.findViewById(R.id.browse_history).getVisibility());
        ListView browsed = input.findViewById(R.id.browseList);
        assertEquals(1, browsed.getAdapter().getCount());
        GridView searched = input.findViewById(R.id.historyGrid);
        assertEquals(1, searched.getAdapter().getCount());

        browsed.performItemClick(browsed.getAdapter().getView(0, null, browsed), 0, 0);
        // A visited page is passed to onSearch as its address, unchanged.
        assertEquals("[http://visited.example/]", searches.toString());

        searched.performItemClick(searched.getAdapter().getView(0, null, searched), 0, 0);
        // For a past search, only containment of the search text is checked, not the exact string
        // passed on.
        assertTrue(searches.get(1), searches.get(1).contains("cats"));
    }

    /** A copied text is offered once as a chip that opens it; hot words open their sites. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "zh-rCN")
    public void clipboardChipAndHotWords() throws Exception {
        // Builds a JSON array of six HOT entries, each with a numbered url and title and weight 1.
        // The hot grid must list all six.
        StringBuilder hot = new StringBuilder("[");
        for (int i = 0; i < 6; i++) {
            hot.append(i == 0 ? "" : ",").append("{\"type\":\"HOT\",\"url\":\"http://hot.example/").append(i)
                    .append("\",\"title\":\"Hot").append(i).append("\",\"weight\":1}");
        }
        // The file must exist before the repository is rebuilt below.
        cn.zalnevik.util.FileUtils.writeTextFile(cn.zalnevik.config.StoragePaths.cacheDir + "/hot", hot.append("]").toString());
        // A fresh app reads the locale and the hot-word cache when their singletons are first built.
        cn.zalnevik.sync.FreshStores.reset();
        // HotRepository's static instance field is nulled by reflection, so the next getInstance
        // builds a new repository that reads the file just written.
        java.lang.reflect.Field repository = cn.zalnevik.hot.HotRepository.class.getDeclaredField("instance");
        repository.setAccessible(true);
        repository.set(null, null);
        cn.zalnevik.hot.HotRepository.getInstance();
        // The 300 ms sleep gives the new repository time to load before hot words are enabled.
        Thread.sleep(300);
        cn.zalnevik.settings.AppSettings.getInstance().setHotEnabled(true);

        // The clipboard is filled after the activity exists but before showInput, so the first
        // refresh sees the copied address.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ((android.content.ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(android.content.ClipData.newPlainText("", "http://copied.example/"));
        List<String> searches = new ArrayList<>();
        InputView input = showInput(activity, searches);

        // The chip is visible, and clicking its label passes the copied address to onSearch.
        assertEquals(View.VISIBLE, input.findViewById(R.id.clipboard_layout).getVisibility());
        input.findViewById(R.id.clipboardLabel).performClick();
        assertEquals("[http://copied.example/]", searches.toString());

        GridView hotGrid = input.findViewById(R.id.hotGrid);
        assertEquals(View.VISIBLE, input.findViewById(R.id.hotLayout).getVisibility());
        // All six cached hot words are listed, and the first one opens an address from the cache
        // file.
        assertEquals(6, hotGrid.getAdapter().getCount());
        hotGrid.performItemClick(hotGrid.getAdapter().getView(0, null, hotGrid), 0, 0);
        assertTrue(searches.get(1), searches.get(1).startsWith("http://hot.example/"));
    }
}
