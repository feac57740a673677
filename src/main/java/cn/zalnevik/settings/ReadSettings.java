/*
 * Keeps reader preferences in the shared PreferenceHelper: page loading flags, scrolling,
 * brightness, speed rate, font and background styling, and an export counter. Setters store values
 * as given, while getters substitute defaults for missing or out-of-range values, so a stored
 * value can differ from what callers see. getSettingItems snapshots the effective values as
 * SettingItem entries, and enableMainFlags is the bundle that AppSettings2 applies on first launch
 * and when upgrading from versions below 68.
 */
package cn.zalnevik.settings;

import android.graphics.Color;
import android.text.TextUtils;

import cn.zalnevik.App;
import cn.zalnevik.R;
import cn.zalnevik.helper.PreferenceHelper;
import cn.zalnevik.model.SettingItem;
import cn.zalnevik.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 阅读设置类
 */
public class ReadSettings {

    private static ReadSettings instance;
    private PreferenceHelper prefs = App.getDataManager();

    private ReadSettings() {
    }

    /** 校验颜色值是否合法 */
    private boolean isValidColor(String colorStr) {
        // Empty or null text fails at once; anything else is valid exactly when Color.parseColor
        // accepts it, which throws on unknown formats or names.
        if (TextUtils.isEmpty(colorStr)) return false;
        try {
            Color.parseColor(colorStr);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static ReadSettings getInstance() {
        if (instance == null) {
            synchronized (ReadSettings.class) {
                if (instance == null) {
                    instance = new ReadSettings();
                }
            }
        }
        return instance;
    }

    /** 获取背景透明度（0-255，默认127） */
    public int getBackgroundAlpha() {
        int alpha = prefs.getIntValue("READ_BACKGROUND_ALPHA");
        // Out-of-range values fall back to 127: stored 300 or -1 reads as 127, while stored 0
        // stays 0.
        if (alpha < 0 || alpha > 255) return 127;
        return alpha;
    }

    /** 获取下一页设置 */
    public String getNextPage() {
        return prefs.getStringValue("READ_NEXT_PAGE");
    }

    /** 指定页面获取下一页设置（参数未使用） */
    public String getNextPageFor(String url) {
        return getNextPage();
    }

    /** 获取屏幕亮度（默认100） */
    public int getScreenLight() {
        int light = prefs.getIntValue("READ_SCREEN_LIGHT");
        // Zero or negative reads as 100; there is no upper bound, so stored 150 is returned as is.
        return light <= 0 ? 100 : light;
    }

    /** 获取自动滚动速度（10-100，默认25） */
    public int getScrollSpeed() {
        int speed = prefs.getIntValue("READ_SCROLL_SPEED");
        // Speed 5 or 120 reads as 25; 10 and 100 are both kept.
        if (speed < 10 || speed > 100) return 25;
        return speed;
    }

    /** 获取速率（默认1.0） */
    public float getSpeedRate() {
        float rate = prefs.getFloatValue("READ_SPEED_RATE");
        // Zero or negative reads as 1.0; stored 1.5 is returned as is.
        return rate > 0 ? rate : 1;
    }

    /** 获取累计导出次数 */
    public int getExportNum() {
        return prefs.getIntValue("READ_EXPORT_NUM");
    }

    /** 累计导出次数加一 */
    public void incExportNum() {
        // Adds one to the stored count, so a stored 3 becomes 4.
        prefs.setInt("READ_EXPORT_NUM", getExportNum() + 1);
    }

    public boolean isAlwaysNext() {
        return prefs.getBoolean("READ_ALWAYS_NEXT");
    }

    public boolean isAutoLight() {
        return prefs.getBoolean("READ_AUTO_LIGHT");
    }

    /** 是否启用JS（始终返回true） */
    public boolean isJsEnable() {
        return true;
    }

    /** 启用主要阅读标志（自动亮度、JS、加载后续页、加载目录） */
    public void enableMainFlags() {
        // Touches only these four keys; next page, speed, font, colors and the remaining flags
        // keep their stored values.
        setAutoLight(true);
        setJsEnable(true);
        setLoadNext(true);
        setLoadCatalog(true);
    }

    public boolean isLoadCatalog() {
        return prefs.getBoolean("READ_LOAD_CATALOG");
    }

    public boolean isLoadNext() {
        return prefs.getBoolean("READ_LOAD_NEXT");
    }

    public boolean isScreenOn() {
        return prefs.getBoolean("READ_SCREEN_ON");
    }

    public void setAlwaysNext(boolean flag) {
        prefs.setBoolean("READ_ALWAYS_NEXT", flag);
    }

    public void setAutoLight(boolean flag) {
        prefs.setBoolean("READ_AUTO_LIGHT", flag);
    }

    public void setJsEnable(boolean flag) {
        prefs.setBoolean("READ_JS_ENABLE", flag);
    }

    public void setLoadCatalog(boolean flag) {
        prefs.setBoolean("READ_LOAD_CATALOG", flag);
    }

    public void setLoadNext(boolean flag) {
        prefs.setBoolean("READ_LOAD_NEXT", flag);
    }

    public void setScreenOn(boolean flag) {
        prefs.setBoolean("READ_SCREEN_ON", flag);
    }

    /** 获取设置项列表 */
    public List<SettingItem> getSettingItems() {
        // Values go through the getters, so each entry shows the effective value with defaults
        // applied. For the two plain string getters, a stored null becomes the text null through
        // String.valueOf.
        List<SettingItem> settings = new ArrayList<>();
        settings.add(new SettingItem("READ_BACKGROUND_ALPHA", "INT", String.valueOf(getBackgroundAlpha())));
        settings.add(new SettingItem("READ_NEXT_PAGE", "STRING", String.valueOf(getNextPage())));
        settings.add(new SettingItem("READ_SCROLL_SPEED", "INT", String.valueOf(getScrollSpeed())));
        settings.add(new SettingItem("READ_LOAD_NEXT", "BOOLEAN", String.valueOf(isLoadNext())));
        settings.add(new SettingItem("READ_ALWAYS_NEXT", "BOOLEAN", String.valueOf(isAlwaysNext())));
        settings.add(new SettingItem("READ_AUTO_LIGHT", "BOOLEAN", String.valueOf(isAutoLight())));
        settings.add(new SettingItem("READ_BACKGROUND_COLOR", "STRING", String.valueOf(getBackgroundColor())));
        settings.add(new SettingItem("READ_BACKGROUND_IMAGE", "STRING", String.valueOf(getBackgroundImage())));
        settings.add(new SettingItem("READ_FONT_COLOR", "STRING", String.valueOf(getFontColor())));
        settings.add(new SettingItem("READ_FONT_SIZE", "INT", String.valueOf(getFontSize())));
        settings.add(new SettingItem("READ_JS_ENABLE", "BOOLEAN", String.valueOf(isJsEnable())));
        settings.add(new SettingItem("READ_LINE_HEIGHT", "FLOAT", String.valueOf(getLineHeight())));
        settings.add(new SettingItem("READ_LOAD_CATALOG", "BOOLEAN", String.valueOf(isLoadCatalog())));
        settings.add(new SettingItem("READ_SCREEN_LIGHT", "INT", String.valueOf(getScreenLight())));
        settings.add(new SettingItem("READ_SCREEN_ON", "BOOLEAN", String.valueOf(isScreenOn())));
        settings.add(new SettingItem("READ_SPEED_RATE", "FLOAT", String.valueOf(getSpeedRate())));
        return settings;
    }

    /** 获取字体大小（默认20） */
    public int getFontSize() {
        int fontSize = prefs.getIntValue("READ_FONT_SIZE");
        // Zero or negative counts as unset, so a stored 0 also reads as 20.
        return fontSize <= 0 ? 20 : fontSize;
    }

    /** 获取字体颜色（无效时默认 #404040） */
    public String getFontColor() {
        String color = prefs.getStringValue("READ_FONT_COLOR");
        // Invalid colors, such as an empty string or a misspelled name, read as #404040; the
        // stored text is not overwritten.
        if (!isValidColor(color)) color = "#404040";
        return color;
    }

    /** 获取背景色 */
    public String getBackgroundColor() {
        String color = prefs.getStringValue("READ_BACKGROUND_COLOR");
        // Only null falls back to the third entry of defaults; unlike the font color, a stored
        // string is returned without a validity check.
        if (color == null) color = defaults[2];
        return color;
    }

    /** 获取背景图 */
    public String getBackgroundImage() {
        return prefs.getStringValue("READ_BACKGROUND_IMAGE");
    }

    /** 获取行高（默认1.7） */
    public float getLineHeight() {
        float lineHeight = prefs.getFloatValue("READ_LINE_HEIGHT");
        return lineHeight > 0 ? lineHeight : 1.7f;
    }

    /**
     * Stored as given; getBackgroundAlpha applies the 0 to 255 range only when reading.
     */
    public void setBackgroundAlpha(int alpha) {
        prefs.setInt("READ_BACKGROUND_ALPHA", alpha);
    }

    public void setNextPage(String param) {
        prefs.setString("READ_NEXT_PAGE", param);
    }

    public void setScreenLight(int light) {
        prefs.setInt("READ_SCREEN_LIGHT", light);
    }

    /**
     * setScrollSpeed(200) stores 200, yet getScrollSpeed then returns 25.
     */
    public void setScrollSpeed(int speed) {
        prefs.setInt("READ_SCROLL_SPEED", speed);
    }

    public void setSpeedRate(float rate) {
        prefs.setFloat("READ_SPEED_RATE", rate);
    }

    public void setFontSize(int size) {
        prefs.setInt("READ_FONT_SIZE", size);
    }

    public void setFontColor(String color) {
        prefs.setString("READ_FONT_COLOR", color);
    }

    public void setBackgroundColor(String color) {
        prefs.setString("READ_BACKGROUND_COLOR", color);
    }

    public void setBackgroundImage(String image) {
        prefs.setString("READ_BACKGROUND_IMAGE", image);
    }

    public void setLineHeight(float lineHeight) {
        prefs.setFloat("READ_LINE_HEIGHT", lineHeight);
    }

    /** 默认配色（从资源加载） */
    public static final String[] defaults = ResourceUtil.getStringArray2(R.array.read_menu_dark);
}
