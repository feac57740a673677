/*
 * A bottom-anchored panel lists tabs in a SlideListView and passes every user action on to a
 * BrowserCallback. Tapping a row selects that tab, and swiping a row away closes the tab at that
 * position. The three buttons open the home page in a new tab, close the other tabs or hide the
 * panels. The constructor inflates the layout and finds the views before any listener is bound.
 * setItems installs a fresh adapter for refresh and setSelected to act on, and showWithAnimation
 * re-reads the night-mode flag and refreshes the list before making the panel visible.
 */
package cn.zalnevik.browser.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.browser.widget.SlideListView;
import cn.zalnevik.button.Tab;
import cn.zalnevik.ui.adapter.TabListAdapter;
import cn.zalnevik.media.player.BrowserCallback;
import cn.zalnevik.settings.HomeSettings;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.util.Animations;
import cn.zalnevik.util.ResourceUtil;

import java.util.List;

/**
 * Implements RemoveListener so that the list reports swiped-away rows back to this panel.
 */
@SuppressLint("ViewConstructor")
public class SlideListPanel extends FrameLayout implements SlideListView.RemoveListener {
    /**
     * Holds the current tint state; setLight compares against it, so repeated calls with the same
     * value do nothing.
     */
    private boolean light = false;
    private BrowserCallback callback;

    private SlideListView listView;
    private TabListAdapter adapter;

    protected ImageView syncButton;
    protected ImageView clearButton;
    protected ImageView closeButton;

    public SlideListPanel(Context context, BrowserCallback callback) {
        super(context);
        this.callback = callback;
        // initViews has to run first, because both bind methods dereference the view fields it
        // assigns and would throw NullPointerException on null views.
        this.initViews();
        this.bindClickListeners();
        this.bindRemoveListener();
    }

    /**
     * 初使化控件视图
     */
    public void initViews() {
        LayoutInflater.from(this.getContext())
                .inflate(R.layout.view_tab_slides, this, true);
        // Full width, content height and bottom gravity pin the panel to the bottom edge of a
        // CoordinatorLayout parent.
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.BOTTOM;
        this.setLayoutParams(params);
        // Starts hidden, so isShowing reports false until showWithAnimation runs.
        this.setVisibility(INVISIBLE);
        // 控件绑定
        this.listView = findViewById(R.id.pane_list);
        this.clearButton = findViewById(R.id.pane_clear_all);
        this.syncButton = findViewById(R.id.pane_sync_books);
        this.closeButton = findViewById(R.id.pane_close);
    }

    /**
     * 列表项删除回调
     */
    @Override
    public void onItemRemoved(SlideListView.Item item, int position) {
        // The list position is passed through unchanged as the tab index, which relies on the rows
        // being in the same order as the callback's tabs.
        this.callback.closeTab(position);
    }

    public void setItems(List<Tab> items) {
        // A new adapter is built on every call. refresh and setSelected use it, so setItems
        // must be called before either.
        this.adapter = new TabListAdapter(getContext(), items, callback);
        this.listView.setAdapter(adapter);
    }

    public void hideWithAnimation(boolean animation) {
        if (animation) {
            startAnimation(Animations.fadeOutAnimation);
        }
        // Visibility changes right after the fade starts, not when the fade ends.
        this.setVisibility(View.INVISIBLE);
    }

    public void showWithAnimation(boolean animation) {
        // The theme and the rows are both re-applied before the panel becomes visible, so it
        // appears with current colours and data.
        this.setLight(ThemeSettings.isNightMode());
        this.refresh();
        this.setVisibility(View.VISIBLE);
        if(animation) {
            startAnimation(Animations.fadeInAnimation);
        }
    }

    public boolean isShowing() {
        return this.getVisibility() == VISIBLE;
    }

    public void refresh() {
        this.adapter.notifyDataSetChanged();
    }

    /**
     * 绑定删除监听
     */
    public void bindRemoveListener() {
        this.listView.setRemoveListener(this);
    }

    /**
     * 点击事件绑定
     */
    public void bindClickListeners() {
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                callback.selectTab(position);
            }
        });
        this.syncButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The home address is read at click time, so later changes to HomeSettings apply
                // without rebuilding the panel.
                callback.openInNewTab(HomeSettings.getInstance().getHome());
            }
        });
        this.clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.closeOtherTabs();
            }
        });
        this.closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.hidePanels(true);
            }
        });
    }

    public void setLight(boolean light) {
        if(this.light == light) {
            return;
        }
        this.light = light;
        // Only the clear and close buttons are tinted; the sync button keeps its own colours.
        int color = ResourceUtil.getColorByTheme(light);
        this.clearButton.setColorFilter(color);
        this.closeButton.setColorFilter(color);
    }

    public void setSelected(int idx) {
        this.adapter.setSelectedIndex(idx);
    }
}
