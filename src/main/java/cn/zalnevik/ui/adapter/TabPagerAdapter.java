/*
 * Shows a list of browser web views as ViewPager pages, each web view serving as both the page
 * view and its key object. Pages are added to and removed from the container directly. No pager
 * state is saved or restored.
 */
package cn.zalnevik.ui.adapter;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import cn.zalnevik.web.BrowserWebView;

import java.util.List;

/**
 * viewpager的适配器
 */
public class TabPagerAdapter extends PagerAdapter {

    private List<BrowserWebView> pages;

    public TabPagerAdapter(List<BrowserWebView> datas) {
        pages = datas;
    }

    @Override
    public int getCount() {
        return pages.size();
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
        // The web view is inserted at child index 0 and returned as the key, which
        // isViewFromObject then matches by identity.
        View v = pages.get(position);
        container.addView(v, 0);
        return v;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and re-create every page on notifyDataSetChanged, so
        // changes to the list appear.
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
