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

    /** The empty box lists recent searches and recently visited pages; a tap opens the page. */
    @Test
    public void recentPanelsOpenTheirEntries() {
        HistoryManager.getInstance().add("http://visited.example/", "Visited");
        SearchHistory.getInstance().add("cats");

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContainerLayout container = new ContainerLayout(activity);
        activity.setContentView(container);
        InputView input = new InputView(activity);
        final List<String> searches = new ArrayList<>();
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
        input.refreshPanels();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals(View.VISIBLE, input.findViewById(R.id.browse_history).getVisibility());
        ListView browsed = input.findViewById(R.id.browseList);
        assertEquals(1, browsed.getAdapter().getCount());
        GridView searched = input.findViewById(R.id.historyGrid);
        assertEquals(1, searched.getAdapter().getCount());

        browsed.performItemClick(browsed.getAdapter().getView(0, null, browsed), 0, 0);
        assertEquals("[http://visited.example/]", searches.toString());

        searched.performItemClick(searched.getAdapter().getView(0, null, searched), 0, 0);
        assertTrue(searches.get(1), searches.get(1).contains("cats"));
    }
}
