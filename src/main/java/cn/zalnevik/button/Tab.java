/*
 * Holds one pager's state: its ViewPager, its TabPagerAdapter, the BrowserWebView items it shows,
 * and an index into those items that TabStack reads to find the current page. Every field starts
 * unset, so the setters must be called before the getters return anything useful.
 */
package cn.zalnevik.button;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import cn.zalnevik.ui.adapter.TabPagerAdapter;
import cn.zalnevik.web.BrowserWebView;

import java.util.List;

public class Tab {

    /**
     * Index into items; TabStack treats -1 or any value at or past the size of items as meaning
     * there is no current item.
     */
    private int position;
    private ViewPager view;
    private TabPagerAdapter page;
    private List<BrowserWebView> items;
    public boolean selected;

    public TabPagerAdapter getPage() {
        return this.page;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setView(ViewPager view) {
        this.view = view;
    }

    public void setPage(TabPagerAdapter page) {
        this.page = page;
    }

    public void setItems(List<BrowserWebView> items) {
        this.items = items;
    }

    public int getPosition() {
        return this.position;
    }

    public List<BrowserWebView> getItems() {
        return this.items;
    }

    /**
     * Returns the stored ViewPager typed as a plain View.
     */
    public View getView() {
        return this.view;
    }
}
