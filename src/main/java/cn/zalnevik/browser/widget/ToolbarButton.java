/*
 * A toolbar button made of one tinted icon whose picture and tint follow the role the toolbar
 * gives it. resourcesOf maps a slot type to a name string and a drawable, and init inflates the
 * layout and shows the icon for the starting slot. setNavState, setActionType and setBackPressed
 * swap the icon for navigation or page actions. Each of them tints through setPressedColor, which
 * records in colorEnabled whether setLight may later retint the icon when the theme changes.
 */
package cn.zalnevik.browser.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.view.MetaImageView;

/**
 * 包名： cn.zalnevik.browser.widget
 */
@SuppressLint("ViewConstructor")
public class ToolbarButton extends FrameLayout {

    private MetaImageView icon;
    /**
     * When this is false, setLight only records the new theme and leaves the current tint alone.
     */
    private boolean colorEnabled = true;
    private boolean light = false;
    private int actionType = 0;
    /**
     * actionType and navState decide which colour a disabled icon gets in setPressedColor.
     */
    private int navState = 0;

    public ToolbarButton(Context context, int default_position) {
        super(context);
        init(context, default_position);
    }

    /**
     * Returns {name string id, drawable id}; a type with no case, such as 0, gives {0, 0}.
     */
    public static int[] resourcesOf(int type) {
        int name = 0, icon = 0;
        switch (type) {
            case 1:
                icon = R.drawable.k_back;
                name = R.string.tab_back;
                break;
            case 2:
                icon = R.drawable.k_forward;
                name = R.string.tab_forward;
                break;
            case 3:
                icon = 2131230972;
                name = R.string.tab_star;
                break;
            case 5:
                icon = R.drawable.k_home;
                name = R.string.tab_home;
                break;
            case 4:
                icon = R.drawable.k_window;
                name = R.string.tab_windows;
                break;
        }
        return new int[]{name, icon};
    }

    private void updateIcon(int icon) {
        int[] arrays = resourcesOf(icon);
        int drawable = arrays[1];
        // Types 1 and 2 pass false, and since actionType and navState are still 0 during init,
        // they start with the fixed day or night image colour; all other types use the theme
        // colour.
        boolean enabled = icon != 1
                && icon != 2;
        this.icon.setImageResource(drawable);
        setPressedColor(enabled);
    }

    /**
     * Enabled icons get the theme colour. A disabled icon gets the fixed day or night image colour
     * only while both actionType and navState are 0, and otherwise also gets the theme colour. For
     * example, enabled false, light true and navState 2 give getColorByTheme(true).
     */
    private void setPressedColor(boolean enabled) {
        // 是否启用着色
        colorEnabled = enabled;
        // 未启用着色时仅读取未点击颜色
        int color = enabled ? ResourceUtil.getColorByTheme(light)
                : actionType == 0 && navState == 0 ?
                ResourceUtil.getColor(light ? R.color.dayImgColor : R.color.nightImgColor) :
                ResourceUtil.getColorByTheme(light);
        icon.setColorFilter(color);
    }

    // 设置导航状态
    public void setNavState(int state, boolean enabled) {
        navState = state;
        // Any state other than 2 or 3 shows the back arrow.
        int drawable = R.drawable.k_back;
        switch (state) {
            case 2:
                drawable = R.drawable.k_cancel;
                break;
            case 3:
                drawable = R.drawable.k_shut;
                break;
        }
        icon.setImageResource(drawable);
        setPressedColor(enabled);
    }

    public void init(Context context, int default_position) {
        LayoutInflater.from(context).inflate(R.layout.layout_toolbutton, this, true);
        icon = findViewById(2131296381);

        setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT, 1));

        // 默认初始化图标
        updateIcon(default_position);
    }

    // 设置导航类型
    public void setActionType(int type, boolean enabled) {
        this.actionType = type;
        // A type with no case, such as 0 or 10, shows the forward arrow.
        int resId = R.drawable.k_forward;
        switch (type) {
            case 1:
                resId = R.drawable.k_close;
                break;
            case 2:
                resId = R.drawable.k_read;
                break;
            case 3:
                resId = R.drawable.k_image;
                break;
            case 4:
            case 12:
                resId = R.drawable.k_catalog;
                break;
            case 5:
                resId = R.drawable.k_font;
                break;
            case 6:
                resId = R.drawable.k_pause;
                break;
            case 7:
                resId = R.drawable.k_save;
                break;
            case 8:
                resId = R.drawable.k_start;
                break;
            case 9:
                resId = R.drawable.k_download;
                break;
            case 11:
                resId = R.drawable.k_sniffer;
                break;
            case 16:
                resId = R.drawable.k_complete;
                break;
            case 17:
                resId = 2131230971;
                break;
        }
        icon.setImageResource(resId);
        // Type 10 gets a fixed colour and skips setPressedColor, so colorEnabled keeps its
        // previous value.
        if (type == 10)
            icon.setColorFilter(ResourceUtil.getColor(2131099758));
        else setPressedColor(enabled);
    }

    // 设置导航按钮按下
    public void setBackPressed(boolean enabled) {
        icon.setImageResource(R.drawable.k_back);
        setPressedColor(enabled);
    }

    public void setIcon(String url) {
        icon.setImageUrl(url);
        // Tinting is enabled only outside night mode, so in night mode later setLight calls leave
        // this icon's tint alone.
        setPressedColor(!ThemeSettings.isNightMode());
    }

    public void setLight(boolean light) {
        // An unchanged theme returns early, which skips a redundant setColorFilter call.
        if (this.light == light) return;
        this.light = light;
        // 未启用着色时
        if (!colorEnabled) return;
        icon.setColorFilter(ResourceUtil.getColorByTheme(light));
    }
}
