/*
 * Tests how TabStack picks the current tab and page, and which tabs reach its pager. Tabs come
 * from the tab helper. The tests set the package-visible currentIndex and Tab.selected fields
 * directly and read the observer's count to see how many tabs the pager holds.
 */
package cn.zalnevik.button;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import cn.zalnevik.ui.adapter.TabPagerAdapter;
import cn.zalnevik.web.BrowserWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TabStackTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a tab whose items and TabPagerAdapter share one list of new pages; tab(0, -1) gives a
     * tab with no page.
     */
    private Tab tab(int pages, int position) {
        List<BrowserWebView> views = new ArrayList<>();
        for (int i = 0; i < pages; i++) {
            views.add(new BrowserWebView(context));
        }
        Tab tab = new Tab();
        tab.setItems(views);
        tab.setPage(new TabPagerAdapter(views));
        tab.setPosition(position);
        return tab;
    }

    /** The current page is the current tab's page at the tab's own position. */
    @Test
    public void currentPageFollowsTabAndPosition() {
        TabStack stack = new TabStack();
        assertNull(stack.getCurrentItem());
        // An empty stack gives no page and -1 as the index.
        assertEquals(-1, stack.getCurrentIndex());

        Tab first = tab(1, 0);
        Tab second = tab(3, 2);
        stack.addTab(first);
        stack.addTab(second);
        // Tab index 1 selects the second tab, and getCurrentIndex then returns that tab's position
        // 2, not the tab index.
        stack.currentIndex = 1;
        assertSame(second.getItems().get(2), stack.getCurrentItem());
        assertEquals(2, stack.getCurrentIndex());
        assertTrue(stack.isCurrentItem(second.getItems().get(2)));
        assertFalse(stack.isCurrentItem(first.getItems().get(0)));

        // A tab without a page yet (position -1) has no current page.
        stack.addTab(tab(0, -1));
        stack.currentIndex = 2;
        assertNull(stack.getCurrentItem());

        stack.removeCurrentTab();
        assertEquals(2, stack.getTabCount());
        // The index now points past the end: no current tab.
        assertNull(stack.getCurrentTab());
        assertNull(stack.getCurrentItem());
    }

    /** Background tabs stay out of the tab pager until the flags are reset. */
    @Test
    public void backgroundTabsJoinThePagerOnReset() {
        TabStack stack = new TabStack();
        stack.addTab(tab(1, 0));
        Tab background = tab(1, 0);
        // The tab is marked before addTab, so the stack keeps it out of the observer: only one of
        // two tabs is counted until resetFlags clears the mark.
        background.selected = true;
        stack.addTab(background);
        assertEquals(1, stack.observer.getCount());

        stack.resetFlags();
        assertFalse(background.selected);
        assertEquals(2, stack.observer.getCount());
    }
}
