package cn.zalnevik.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import cn.zalnevik.sync.FreshStores;

@RunWith(RobolectricTestRunner.class)
public class SearchHistoryTest {

    @Rule
    public final FreshStores freshStores = new FreshStores();

    @Test
    public void searchesAreListedMatchedRemovedAndCleared() {
        SearchHistory history = SearchHistory.getInstance();
        history.add("cats");
        history.add("cat food");
        history.add("https://example.com/typed");
        char[] tooLong = new char[1025];
        Arrays.fill(tooLong, 'x');
        history.add(new String(tooLong));

        // Typed addresses stay out of the recent list; an over-long text is never stored.
        assertEquals(2, history.getRecent().size());
        assertEquals(3, history.toJson().length());
        // Suggestions match a part of the text and skip the text typed exactly.
        assertEquals(2, history.search2("cat").size());
        assertTrue(history.search2("cats").isEmpty());

        history.deleteByJson("[\"cat food\"]");
        assertEquals(1, history.getRecent().size());
        history.clear();
        assertTrue(history.toJson().length() == 0);
    }
}
