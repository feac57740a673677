/*
 * Keeps an ordered list of tabs plus the public currentIndex, and resolves the current
 * BrowserWebView through that tab's own position. The list instance is also handed to a
 * VisibleWindowPagerAdapter, and only resetFlags notifies it. Removals never adjust currentIndex,
 * so callers must keep it in range themselves.
 */
package cn.zalnevik.button;

import cn.zalnevik.ui.adapter.VisibleWindowPagerAdapter;
import cn.zalnevik.web.BrowserWebView;

import java.util.ArrayList;
import java.util.List;

public class TabStack {
    public List<Tab> tabs;
    public int currentIndex = 0;
    public VisibleWindowPagerAdapter observer;

    public TabStack() {
        ArrayList<Tab> list = new ArrayList<Tab>();
        this.tabs = list;
        // The adapter is built over this same list instance.
        this.observer = new VisibleWindowPagerAdapter(list);
    }

    public Tab getCurrentTab() {
        // Only the upper bound is checked; a negative currentIndex reaches List.get, which throws
        // IndexOutOfBoundsException.
        if (currentIndex >= getTabCount()) {
            return null;
        }
        return this.tabs.get(currentIndex);
    }

    public Tab getTab(int index) {
        return this.tabs.get(index);
    }

    public void addTab(Tab tab) {
        this.tabs.add(tab);
    }

    public boolean isCurrentItem(BrowserWebView key) {
        return getCurrentItem() == key;
    }

    public BrowserWebView getCurrentItem() {
        if (currentIndex >= getTabCount()) {
            return null;
        }
        Tab current = getCurrentTab();
        if (current == null) {
            return null;
        }
        int index = current.getPosition();
        // Example: position 2 with three items returns items.get(2), while position 3 or -1
        // returns null.
        if (index != -1 && index < current.getItems().size()) {
            return current.getItems().get(index);
        }
        return null;
    }

    public void removeTab(int index) {
        this.tabs.remove(index);
    }

    /**
     * Returns the current tab's position within its items, not currentIndex, and -1 when there is
     * no current tab.
     */
    public int getCurrentIndex() {
        Tab current = getCurrentTab();
        if (current == null) {
            return -1;
        }
        return current.getPosition();
    }

    public void resetFlags() {
        for (Tab tab : this.tabs) {
            tab.selected = false;
        }
        // Sent after every flag is cleared so the adapter rereads the whole list once.
        this.observer.notifyDataSetChanged();
    }

    public void removeCurrentTab() {
        // currentIndex stays the same, so after removing the last tab it points past the end and
        // getCurrentTab returns null.
        this.tabs.remove(currentIndex);
    }

    public int getTabCount() {
        return this.tabs.size();
    }
}
