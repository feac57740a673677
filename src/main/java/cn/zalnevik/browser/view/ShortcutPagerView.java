/*
 * Lays out the second-group shortcut buttons from ShortcutManager2 as a paged grid along the
 * bottom, with radio buttons marking the current page. Geometry is fixed at construction. The wide
 * layout (the three-page home setting, or a non-browser flavor) uses 2 rows by 5 columns over 3
 * pages. Otherwise it uses 3 rows by 5 columns over 2 pages, so either way there are 30 slots.
 * initViews builds one GridLayout per page, fills them and hands them to the pager, which reports
 * page changes through onAngleChanged. show refreshes every button against the current tab's URL
 * and the theme.
 */
package cn.zalnevik.browser.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.gridlayout.widget.GridLayout;

import cn.zalnevik.R;
import cn.zalnevik.browser.viewpager.PageSelectViewPager;
import cn.zalnevik.browser.widget.ToolbarItemView;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.sync.ShortcutManager2;
import cn.zalnevik.settings.HomeSettings;
import cn.zalnevik.ui.adapter.ViewPagerAdapter;
import cn.zalnevik.media.player.AngleListener;
import cn.zalnevik.media.player.BrowserCallback;
import cn.zalnevik.util.Animations;
import cn.zalnevik.util.AppFlavor;
import cn.zalnevik.util.ScreenUtil;
import cn.zalnevik.util.UrlUtil;
import cn.zalnevik.web.BrowserWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部快捷菜单分页面板
 */
public class ShortcutPagerView extends FrameLayout
        implements AngleListener {

    private Context context;
    private FrameLayout pagerContainer;
    private RadioGroup radioGroup;
    private RadioButton radioFirst, radioSecond, radioThird;
    private PageSelectViewPager viewPager;
    private ViewPagerAdapter pagerAdapter;
    private BrowserCallback callback;

    /**
     * Holds one GridLayout per page, indexed by page number.
     */
    private List<View> pageGrids = new ArrayList<>();
    private List<Integer> itemIds = new ArrayList<>();
    /**
     * Every button created, kept for theme and URL refreshes.
     */
    private List<ToolbarItemView> itemViews = new ArrayList<>();
    // 当前是否是浅色风格工具栏
    private boolean light;
    // 每页列数量
    private int columns = 5;
    // 每页行数量
    private int pageRows;
    // 页数
    private int pageCount;
    // 距离上下间距
    private int padding;

    /**
     * Field initializers run before the constructor body, so wide is already set when rows, pages
     * and padding are derived from it.
     */
    private boolean wide = HomeSettings.getInstance().isThreePage() || !AppFlavor.isBrowser();

    public ShortcutPagerView(Context context, BrowserCallback callback) {
        super(context);
        // Wide gives 2 rows, 3 pages and 10dp padding; narrow gives 3 rows, 2 pages and 7dp
        // padding.
        pageRows = wide ? 2 : 3;
        pageCount = wide ? 3 : 2;
        padding = wide ? 10 : 7;
        light = false;
        this.callback = callback;
        this.context = context;
        initViews();
        refreshState();
        onInit();
    }

    /**
     * Item i goes to page i / perPage, row (i % perPage) / columns and column i % columns. With 3
     * rows (perPage 15), item 17 lands on page 1, row 0, column 2. The ids must fit in pageCount ×
     * perPage slots, so every page index has a grid.
     */
    public void fillItems() {
        itemIds = ShortcutManager2.getInstance().getSecondGroupIds();
        int perPage = pageRows * columns;
        for (int i=0; i<itemIds.size(); i++) {
            ToolbarItemView itemView = new ToolbarItemView(context, itemIds.get(i), callback);
            itemView.setPadding(0, ScreenUtil.dpToPixelSize(padding), 0, ScreenUtil.dpToPixelSize(padding));
            itemViews.add(itemView);
            GridLayout.Spec columnSpec = GridLayout.spec(i % columns, 1f);
            GridLayout.Spec rowSpec = GridLayout.spec((i % perPage) / columns, 1f);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(rowSpec, columnSpec);
            // A size of zero together with weight 1 makes the cells share the grid width and
            // height evenly.
            params.width = 0;
            params.height = 0;
            ((GridLayout)pageGrids.get(i / perPage)).addView(itemView, params);
        }
    }

    @Override
    public void onAngleChanged(int angle) {
        // Pager positions 0 to 2 check the matching radio button; any other value leaves the
        // selection unchanged.
        switch (angle) {
            case 0: {
                radioFirst.setChecked(true);
                break;
            }
            case 1: {
                radioSecond.setChecked(true);
                break;
            }
            case 2: {
                radioThird.setChecked(true);
                break;
            }
        }
    }

    public void show(BrowserWebView webView) {
        // 根据工具栏当前风格对子View进行刷新。
        setLight(ThemeSettings.isNightMode());
        setVisibility(VISIBLE);
        startAnimation(Animations.fadeInAnimation);
        String url;
        // With no tab, the buttons are refreshed as if meta:home were showing.
        if (webView == null) {
            url = "meta:home";
        } else {
            url = webView.getShowUrl();
        }
        boolean isInMetaHome = UrlUtil.isHomeUrl(url);
        boolean isHttp = UrlUtil.isHttpPrefix(url);
        for (ToolbarItemView view : itemViews) {
            // Each button gets the URL, whether it is the home page and whether it is http.
            view.refreshState(url, isInMetaHome, isHttp);
        }
    }

    /**
     * The fade is optional; the panel always becomes INVISIBLE.
     */
    public void hide(boolean fromAnimation) {
        if (fromAnimation) {
            startAnimation(Animations.fadeOutAnimation);
        }
        setVisibility(INVISIBLE);
        // 隐藏时回到第一页
        setCurrentPage(0);
    }

    public void initViews() {
        LayoutInflater.from(context).inflate(R.layout.shortcut_pager, this, true);
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        setLayoutParams(params);

        pagerContainer = findViewById(R.id.top_container);

        radioGroup = findViewById(R.id.radioGroup);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ScreenUtil.dpToPixelSize(2));
        // The indicator is 2dp tall, with padding above it and twice the padding below.
        layoutParams.setMargins(0, ScreenUtil.dpToPixelSize(padding), 0, ScreenUtil.dpToPixelSize(padding * 2));
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        radioGroup.setLayoutParams(layoutParams);

        radioFirst = findViewById(R.id.radioFirst);
        radioSecond = findViewById(R.id.radioSecond);
        radioThird = findViewById(R.id.radioThird);
        if (wide) {
            radioThird.setVisibility(VISIBLE);
        }
        viewPager = new PageSelectViewPager(context, this);
        // Browser flavor uses 2 + 3 × padding dp, so padding 7 gives 23dp. Other flavors use 2 ×
        // padding.
        int margin = AppFlavor.isBrowser() ? 2 + padding * 3 : padding * 2;
        // Each row gets 60dp plus padding above and below. Three rows at padding 7 give (60 + 14)
        // × 3 = 222dp; two rows at padding 10 give 160dp.
        FrameLayout.LayoutParams pagerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ScreenUtil.dpToPixelSize((60 + 2 * padding) * pageRows));
        pagerParams.setMargins(0, ScreenUtil.dpToPixelSize(padding), 0, ScreenUtil.dpToPixelSize(margin));
        viewPager.setLayoutParams(pagerParams);
        GridLayout gridLayout;
        for (int i=0; i<pageCount; i++) {
            gridLayout = new GridLayout(context);
            gridLayout.setOrientation(GridLayout.HORIZONTAL);
            gridLayout.setColumnCount(columns);
            gridLayout.setRowCount(pageRows);
            pageGrids.add(gridLayout);
        }
        // The grids must exist before fillItems, because it indexes pageGrids.
        fillItems();
        pagerAdapter = new ViewPagerAdapter(pageGrids);
        viewPager.setAdapter(pagerAdapter);
        pagerContainer.addView(viewPager);
    }

    public void setCurrentPage(int index) {
        // Jumps without a scroll animation.
        viewPager.setCurrentItem(index, false);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    public void onInit() {
    }

    /**
     * The radio group is made visible only for the browser flavor; the panel starts INVISIBLE.
     */
    public void refreshState() {
        radioFirst.setChecked(true);
        if (AppFlavor.isBrowser()) {
            radioGroup.setVisibility(VISIBLE);
        }
        setVisibility(INVISIBLE);
    }

    public void setLight(boolean light) {
        // Skips unchanged values. light starts false, so a first call with false does nothing.
        if (this.light == light) {
            return;
        }
        this.light = light;
        for (ToolbarItemView view : itemViews) {
            view.setLight(light);
        }
    }
}
