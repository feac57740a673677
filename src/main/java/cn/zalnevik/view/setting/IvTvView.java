/*
 * Shows an icon with a label and colours both together, so it can act as a checkable item.
 * nightMode is read from ThemeSettings when the view is made and is changed by setLight. setCheck
 * uses it to pick the checked or unchecked colour, so setLight should come before setCheck when
 * the mode changes.
 */
package cn.zalnevik.view.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.util.ResourceUtil;

/**
 * 一个显示图标以及文字的视图
 */
public class IvTvView extends LinearLayout {
    private ImageView icon;
    private TextView label;
    /**
     * Captured once per instance, so a theme change after construction reaches setCheck only
     * through setLight.
     */
    private boolean nightMode = ThemeSettings.isNightMode();

    public IvTvView(Context context) {
        super(context);
        initViews();
    }

    public IvTvView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public IvTvView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_iv_tv, this, true);
        icon = (ImageView) findViewById(R.id.iv_sheet);
        label = (TextView) findViewById(R.id.tv_sheet);
        applyTheme();
    }

    public void applyTheme() {
        setColor(ResourceUtil.getNightAwareColor());
    }

    /**
     * Both arguments are resource ids: a drawable and a string.
     */
    public void setIconAndText(int iv, int tv) {
        icon.setImageResource(iv);
        label.setText(tv);
    }
    public void setCheck(boolean checked) {
        setColor(ResourceUtil.getThemeColorWithNight(checked,nightMode));
    }

    public void setColor(int color) {
        icon.setColorFilter(color);
        label.setTextColor(color);
    }

    /**
     * Stores the mode for later setCheck calls and recolours now with the plain theme colour,
     * dropping any checked colouring until setCheck runs again.
     */
    public void setLight(boolean isNight) {
        nightMode = isNight;
        setColor(ResourceUtil.getColorByTheme(isNight));
    }

}
