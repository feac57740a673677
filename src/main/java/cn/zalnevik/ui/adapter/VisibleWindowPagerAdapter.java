/*
 * Pages the views of tabs whose selected flag is false and skips the selected tabs. getCount and
 * unselectedAt walk the tab list with the same filter, so counts and positions agree. Each tab's
 * view is its own page key, and no state is saved.
 */
package cn.zalnevik.ui.adapter;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import cn.zalnevik.button.Tab;

import java.util.List;

/**
 * viewpager的适配器
 */
public class VisibleWindowPagerAdapter extends PagerAdapter {

    private List<Tab> tabs;

    public VisibleWindowPagerAdapter(List<Tab> datas) {
        this.tabs = datas;
    }

    @Override
    public int getCount() {
        // Recounts on every call instead of caching, so flag changes appear after
        // notifyDataSetChanged.
        int count = 0;
        for (Tab item : tabs) {
            if (!item.selected) {
                count++;
            }
        }
        return count;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The position counts only the tabs whose selected flag is false.
        View v = unselectedAt(position).getView();
        container.addView(v, 0);
        return v;
    }

    /**
     * The && short-circuits, so the position counts down only on unselected tabs. E.g. with [A
     * selected, B, C selected, D], position 1 passes B (1 to 0), skips C and returns D. Running
     * off the end throws IndexOutOfBoundsException.
     */
    private Tab unselectedAt(int position) {
        for (Tab item : tabs) {
            if (!item.selected && position-- == 0) {
                return item;
            }
        }
        throw new IndexOutOfBoundsException();
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is rebuilt on notifyDataSetChanged, because the visible set shifts whenever a
        // flag changes.
        return POSITION_NONE;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void startUpdate(ViewGroup container) {
    }
}
