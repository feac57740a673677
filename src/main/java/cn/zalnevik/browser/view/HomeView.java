/*
 * Builds the home page view: it inflates a layout with a title, a footer box, an action icon and a
 * shortcut grid, then styles and fills them from HomeSettings and the theme. The constructor finds
 * the views, attaches touch and click handlers, and creates the grid adapter, in that order. A
 * rounded, outlined footer background is shared by all instances through a static field and
 * rebuilt after clearCachedBackground. Touches on the view, the footer and the grid take focus and
 * enable swiping only while shortcuts are not being edited.
 */
package cn.zalnevik.browser.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalnevik.browser.R;
import cn.zalnevik.settings.HomeSettings;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.ui.adapter.ShortcutAdapter;
import cn.zalnevik.media.player.BrowserCallback;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.ScreenUtil;

public class HomeView extends RelativeLayout implements HomeGridView.HomeBack {

    /**
     * Shared by every HomeView; built once when the class loads and reused by applyLayout until it
     * is cleared.
     */
    private static GradientDrawable cachedBackground = getDrawable();
    private BrowserCallback controller;
    private Context context;

    private LinearLayout contentContainer;
    private LinearLayout footerLayout;
    private TextView titleView;
    private ImageView actionIcon;
    private HomeGridView gridView;
    private ShortcutAdapter gridAdapter;

    public HomeView(Context context, BrowserCallback controller) {
        super(context);
        this.controller = controller;
        this.context = context;

        initViews();
        setupListeners();
        updateAdapter();

    }

    private static GradientDrawable getDrawable() {
        GradientDrawable base = new GradientDrawable();
        // The radius is the box-radius setting taken as a percentage of 44 dp; for example a
        // setting of 50 gives 22 dp.
        base.setCornerRadius(ScreenUtil.dpToPx((float) (HomeSettings.getInstance().getBoxRadius() * 0.01 * 44.0)));
        base.setStroke(1, ResourceUtil.getColor(R.color.gray_blue7));
        return base;
    }

    public static void clearCachedBackground() {
        // The next applyLayout call then builds a new drawable from the current settings.
        cachedBackground = null;
    }

    @Override
    public void refreshGrid() {
        gridAdapter.enterEditMode();
    }

    @Override
    public boolean isEditMode() {
        return ShortcutAdapter.isEditing();
    }

    public void initViews() {
        LayoutInflater.from(context).inflate(R.layout.layout_home, this, true);

        contentContainer = findViewById(R.id.content_container);
        footerLayout = findViewById(R.id.action_layout);
        titleView = findViewById(R.id.home_title);
        actionIcon = findViewById(R.id.action_icon);
        gridView = findViewById(R.id.grid_view);
    }

    public void refreshAdapter() {
        gridAdapter.notifyDataSetChanged();
    }

    public void updateAdapter() {
        // Creates a new adapter on every call; dark styling is used in night mode, or when a home
        // image exists and the settings mark it as dark, and it turns the title and icon white
        // instead of gray.
        applyLayout();
        boolean hasHomeImage = HomeSettings.getInstance().isImageAvailable("meta:home");
        boolean useDarkTheme = ThemeSettings.isNightMode() || (hasHomeImage && HomeSettings.getInstance().isDark());
        gridAdapter = new ShortcutAdapter(context, controller, useDarkTheme);
        gridView.setAdapter(gridAdapter);
        gridView.setHomeBack(this);
        int titleColor = ResourceUtil.getColor(useDarkTheme ? R.color.white : R.color.gray_b7);
        titleView.setTextColor(titleColor);
        actionIcon.setColorFilter(titleColor);
    }

    private View.OnTouchListener listener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Only the initial press acts: focus is taken unless an input already has it, and
            // swiping is allowed only outside edit mode.
            if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                if (!controller.isInputFocused()) {
                    requestFocus();
                }
                controller.setSwipeEnabled(!ShortcutAdapter.isEditing());

            }
            // Returning false leaves the event unconsumed, so the click listeners and the grid
            // still receive it.
            return false;
        }
    };

    public void setupListeners() {
        setOnTouchListener(listener);
        setOnClickListener(v -> controller.exitShortcutEditing());

        footerLayout.setOnTouchListener(listener);
        footerLayout.setOnClickListener(v -> controller.showInput());
        actionIcon.setOnClickListener(v -> controller.onActionIconClick());

        gridView.setOnTouchListener(listener);

        // gridAdapter is read when the click happens, so the click reaches whichever adapter
        // updateAdapter set last.
        gridView.setOnItemClickListener((parent, view, position, id) -> gridAdapter.onItemClick(position));
    }


    public void applyLayout() {
        if (cachedBackground == null) {
            cachedBackground = getDrawable();
        }
        gridView.setNumColumns(HomeSettings.getInstance().getColumn());
        footerLayout.setVisibility(HomeSettings.getInstance().isShowBox() ? View.VISIBLE : View.GONE);
        footerLayout.setBackground(cachedBackground);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        if (HomeSettings.getInstance().isCenter()) {
            params.addRule(CENTER_VERTICAL);
        } else {
            // The top margin is the margin setting as a percentage of screen height; for example
            // 20 on a 2000 px screen gives 400 px.
            params.setMargins(0, (int) (HomeSettings.getInstance().getMarginTop() * 0.01 * ScreenUtil.getScreenHeight()), 0, 0);
        }
        contentContainer.setLayoutParams(params);
    }

    public void setLight(boolean mode) {
        // true gives white text and puts the adapter in night mode, false gives gray; gridAdapter
        // must exist, which the constructor ensures.
        int textColor = ResourceUtil.getColor(mode ? R.color.white : R.color.gray_b7);
        titleView.setTextColor(textColor);
        actionIcon.setColorFilter(textColor);
        gridAdapter.setNightMode(mode);
    }
}
