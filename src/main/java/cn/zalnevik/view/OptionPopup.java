/*
 * Builds a list popup whose rows can each carry a color, title, icon, text and check state, and
 * reports the tapped row index to a listener before closing. Callers set the arrays and colors
 * through the setters (night mode, theme or reading background), then call one of the show
 * methods. Each of those runs show first, which sizes the window from the item count, applies the
 * background and rebuilds the adapter from the current fields, and only then positions the window.
 */
package cn.zalnevik.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.annotation.ArrayRes;

import cn.zalnevik.R;
import cn.zalnevik.adapter.ImageTextAdapter;
import cn.zalnevik.settings.ReadSettings;
import cn.zalnevik.model.settings.ReaderLayout;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.ScreenUtil;
import cn.zalnevik.util.UrlUtil;

/**
 * 设置项目弹框
 */
public class OptionPopup extends PopupWindow {

    /**
     * 上下文环境
     */
    private Context context;

    /**
     * setColorsFromResource 数组
     */
    private int[] colors;

    /**
     * setTitles 数组
     */
    private String[] titles;

    /**
     * setChecked 数组
     */
    private boolean[] checked;

    /**
     * setCheckable 是否可选中
     */
    private boolean checkable = true;

    /**
     * 图标数组
     */
    private Bitmap[] icons;

    /**
     * setItems 数组
     */
    private String[] items;

    /**
     * 是否夜间模式
     */
    private boolean nightMode = ThemeSettings.isNightMode();

    /**
     * 背景颜色
     */
    private int backgroundColor = ThemeSettings.getThemeColor();

    /**
     * 内容视图
     */
    private View contentView;

    /**
     * 列表视图
     */
    private ListView listView;

    /**
     * 适配器
     */
    private ImageTextAdapter adapter;

    /**
     * setOnItemSelectListener 监听器
     */
    private OnItemSelectListener listener;

    /**
     * Receives the zero-based position of the tapped row; the popup dismisses itself right after
     * the call.
     */
    public interface OnItemSelectListener {
        void onItemSelected(int item);
    }

    /**
     * Width is fixed at 170dp while height is left to show(), which knows the item count; being
     * focusable and outside-touchable lets a tap outside close the popup.
     */
    public OptionPopup(Context context) {
        super(context);
        this.context = context;
        contentView = View.inflate(context, R.layout.popup_color, null);
        LinearLayout container = contentView.findViewById(R.id.color_popup_container);
        listView = contentView.findViewById(R.id.color_popup_list);
        setContentView(contentView);
        setOutsideTouchable(true);
        setFocusable(true);
        setWidth(ScreenUtil.dpToPixelSize(170));
        setAnimationStyle(R.style.popup_animation);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Fills with the given color and draws a 1px border, gray_69 in night mode and gray_d3
     * otherwise, so the popup's edge stays visible against the page behind it.
     */
    private void applyBackground(int color) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(color);
        int getColor = ResourceUtil.getColor(nightMode ? R.color.gray_69 : R.color.gray_d3);
        gradientDrawable.setStroke(1, getColor);
        setBackgroundDrawable(gradientDrawable);
    }

    /**
     * The ids read from the array resource become the per-row colors handed to the adapter.
     */
    public void setColorsFromResource(@ArrayRes int resource) {
        this.colors = ResourceUtil.getResourceIdArray(resource);
    }

    public void setColorsFromString(String key) {
        // The result only decides whether useThemeColor swaps in the reading background color.
        boolean result = UrlUtil.isAppSchemeAlt(key);
        useThemeColor(result);
    }

    public void setColors(int result[]) {
        this.colors = result;
    }

    public void setTitles(String[] titles) {
        this.titles = titles;
    }

    public void setChecked(boolean[] checked) {
        this.checked = checked;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    public void setItemsFromResource(@ArrayRes int resource) {
        this.items = ResourceUtil.getStringArray2(resource);
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        this.listener = listener;
    }

    public void setItems(String[] items) {
        this.items = items;
    }

    public void setItemsFromThemeResource(@ArrayRes int resource) {
        items = ResourceUtil.getStringArrayFromTypedArray(resource);
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
        // Replaces the theme color captured at construction with fixed gray_32 or gray_ec, so
        // calling this after useThemeColor discards that color.
        this.backgroundColor = ResourceUtil.getColor(nightMode ? R.color.gray_32 : R.color.gray_ec);
    }

    public void useThemeColor(boolean bool) {
        // Checks the global theme rather than the nightMode field; with a day theme and true, it
        // parses the reading background string, and Color.parseColor throws
        // IllegalArgumentException for a malformed value.
        if (!ThemeSettings.isNightMode() && bool) {
            backgroundColor = Color.parseColor(ReadSettings.getInstance().getBackgroundColor());
        }
    }

    /**
     * When the page is wider or taller than 70% of the screen, the popup's own size is subtracted
     * so it stays on screen. For example, page width 1000, screen 1080 and popup 300 give x = 700.
     * The list is prepared first, so getHeight() is known.
     */
    public void showNearView(View v) {
        show(listener);
        int x = ReaderLayout.getPageWidth() > ScreenUtil.getScreenWidth() * 0.7 ?
                ReaderLayout.getPageWidth() - getWidth() : ReaderLayout.getPageWidth();
        int y = ReaderLayout.getPageHeight() > ScreenUtil.getScreenHeight() * 0.7 ?
                ReaderLayout.getPageHeight() - getHeight() : ReaderLayout.getPageHeight();
        // TOP|LEFT gravity makes x and y offsets from the top-left corner of the window.
        showAtLocation(v, Gravity.TOP | Gravity.LEFT, x, y);
    }

    public void showBelowView(View v) {
        show(listener);
        int x = ScreenUtil.getScreenWidth();
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        // getLocationOnScreen fills in v's top-left corner, and adding v's height places the popup
        // just under it; for example, a top of 300 and a height of 120 give y 420.
        int y = location[1] + v.getHeight();
        showAtLocation(v, Gravity.TOP | Gravity.LEFT, x, y);
    }

    @Override
    public void showAsDropDown(View anchor) {
        // Runs show first so the height and adapter exist before the drop-down is laid out.
        show(listener);
        super.showAsDropDown(anchor);
    }

    /**
     * Only prepares height, background and list; showNearView, showBelowView and showAsDropDown
     * run it with the listener set by setOnItemSelectListener. items must be set first; each row is 46dp, so 4 items give 184dp.
     */
    public void show(final OnItemSelectListener listener) {
        //设置高度
        setHeight(ScreenUtil.dpToPixelSize(46) * items.length);
        //设置背景色
        applyBackground(backgroundColor);
        //设置adapter
        if (checked == null) {
            // Without setChecked, every row starts unchecked; the array is kept in the field, so
            // later shows reuse it.
            checked = new boolean[items.length];
        }
        // The adapter is rebuilt on every show, so setter changes made between shows take effect.
        adapter = new ImageTextAdapter(context, colors, titles, icons, items, checked, checkable, nightMode);
        listView.setAdapter(adapter);
        //设置listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener given to show is called with no null check, so one must be set
                // before any row can be tapped.
                listener.onItemSelected(position);
                dismiss();
            }
        });
    }

}
