/*
 * Keeps home-page layout preferences in the shared PreferenceHelper: grid columns, radii, margin,
 * text zoom, visibility flags, home address and background image. Getters fall back to defaults
 * when a value is missing or out of range. The two list methods turn the current values into
 * SettingItem entries, and resetDefaults writes a baseline chosen partly by AppFlavor.
 * isImageAvailable decides whether the stored background image can be shown for a page.
 */
package cn.zalnevik.settings;

import android.text.TextUtils;

import cn.zalnevik.App;
import cn.zalnevik.helper.PreferenceHelper;
import cn.zalnevik.model.SettingItem;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.util.AppFlavor;
import cn.zalnevik.util.UrlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 首页设置类
 */
public class HomeSettings {

    private static HomeSettings instance;
    private PreferenceHelper prefs = App.getDataManager();

    private HomeSettings() {
    }

    public static HomeSettings getInstance() {
        if (instance == null) {
            synchronized (HomeSettings.class) {
                if (instance == null) {
                    instance = new HomeSettings();
                }
            }
        }
        return instance;
    }

    /** 获取框圆角大小 */
    public int getBoxRadius() {
        return prefs.getIntValue("SETTING_BOXRADIUS");
    }

    /** 获取背景图路径 */
    public String getImage() {
        return prefs.getStringValue("SETTING_IMAGE");
    }

    /** 获取图标圆角大小 */
    public int getIconRadius() {
        return prefs.getIntValue("SETTING_ICONRADIUS");
    }

    /** 获取首页网格列数（3-5，默认5列） */
    public int getColumn() {
        // Any stored value outside 3 to 5 reads as 5: stored 7 gives 5, stored 4 gives 4.
        int col = prefs.getIntValue("SETTING_COLUMN");
        return (col < 3 || col > 5) ? 5 : col;
    }

    /** 获取顶部边距（默认0） */
    public int getMarginTop() {
        return prefs.getInt("SETTING_MARGINTOP", 0);
    }

    /** 获取文字缩放百分比（默认100） */
    public int getTextZoom() {
        return prefs.getInt("SETTING_TEXTZOOM", 100);
    }

    /** 获取主页地址 */
    public String getHome() {
        String home = prefs.getStringValue("SETTING_HOME");
        // A missing address reads as meta:home, so callers never get null here.
        return home == null ? "meta:home" : home;
    }

    /** 获取完整设置项列表 */
    public List<SettingItem> getAllSettingItems() {
        // Starts from the list built by getSettingItems and appends four entries to that same
        // list, so the shorter list always forms the start of this one.
        List<SettingItem> settings = getSettingItems();
        settings.add(new SettingItem("SETTING_HIDEBOTTOM", "BOOLEAN", String.valueOf(isHideBottom())));
        settings.add(new SettingItem("SETTING_HIDETOP", "BOOLEAN", String.valueOf(isHideTop())));
        settings.add(new SettingItem("SETTING_TEXTZOOM", "INT", String.valueOf(getTextZoom())));
        settings.add(new SettingItem("SETTING_THREE_PAGE", "BOOLEAN", String.valueOf(isThreePage())));
        return settings;
    }

    /** 获取设置项列表 */
    public List<SettingItem> getSettingItems() {
        List<SettingItem> settings = new ArrayList<>();
        settings.add(new SettingItem("SETTING_BOXRADIUS", "INT", String.valueOf(getBoxRadius())));
        settings.add(new SettingItem("SETTING_CENTER", "BOOLEAN", String.valueOf(isCenter())));
        settings.add(new SettingItem("SETTING_COLUMN", "INT", String.valueOf(getColumn())));
        settings.add(new SettingItem("SETTING_DARK", "BOOLEAN", String.valueOf(isDark())));
        String home = getHome();
        if (home != null) {
            settings.add(new SettingItem("SETTING_HOME", "STRING", home));
        }
        settings.add(new SettingItem("SETTING_ICONRADIUS", "INT", String.valueOf(getIconRadius())));
        // Unlike the other entries, the image entry is added only when a path is stored, so the
        // list can have one entry fewer.
        String image = getImage();
        if (image != null) {
            settings.add(new SettingItem("SETTING_IMAGE", "STRING", image));
        }
        settings.add(new SettingItem("SETTING_MARGINTOP", "INT", String.valueOf(getMarginTop())));
        settings.add(new SettingItem("SETTING_SHOWADD", "BOOLEAN", String.valueOf(isShowAdd())));
        settings.add(new SettingItem("SETTING_SHOWBOX", "BOOLEAN", String.valueOf(isShowBox())));
        settings.add(new SettingItem("SETTING_SHOWINPUT", "BOOLEAN", String.valueOf(isShowInput())));
        settings.add(new SettingItem("SETTING_SQUAREICON", "BOOLEAN", String.valueOf(isSquareIcon())));
        return settings;
    }

    public boolean isCenter() {
        return prefs.getBoolean("SETTING_CENTER");
    }

    public boolean isDark() {
        return prefs.getBooleanOrDefault("SETTING_DARK", false);
    }

    /** 是否隐藏底部 */
    public boolean isHideBottom() {
        return prefs.getBoolean("SETTING_HIDEBOTTOM");
    }

    /** 是否隐藏顶部 */
    public boolean isHideTop() {
        return prefs.getBoolean("SETTING_HIDETOP");
    }

    public boolean isShowAdd() {
        // Reads as true when the key was never written, so the add control shows unless it is
        // turned off.
        return prefs.getBooleanOrDefault("SETTING_SHOWADD", true);
    }

    /** 是否显示输入框（默认false） */
    public boolean isShowInput() {
        return prefs.getBooleanOrDefault("SETTING_SHOWINPUT", false);
    }

    public boolean isShowBox() {
        return prefs.getBoolean("SETTING_SHOWBOX");
    }

    public boolean isSquareIcon() {
        return prefs.getBoolean("SETTING_SQUAREICON");
    }

    /** 是否启用三页模式 */
    public boolean isThreePage() {
        return prefs.getBoolean("SETTING_THREE_PAGE");
    }

    /**
     * Stored as given; unlike the column count, the radii are not range-checked.
     */
    public void setBoxRadius(int radius) {
        prefs.setInt("SETTING_BOXRADIUS", radius);
    }

    public void setCenter(boolean flag) {
        prefs.setBoolean("SETTING_CENTER", flag);
    }

    public void setColumn(int column) {
        // Uses the same 3 to 5 rule as getColumn, so out-of-range input such as 2 is stored as 5
        // rather than rejected.
        if (column < 3 || column > 5) {
            column = 5;
        }
        prefs.setInt("SETTING_COLUMN", column);
    }

    public void setDark(boolean flag) {
        prefs.setBoolean("SETTING_DARK", flag);
    }

    public void setHideBottom(boolean flag) {
        prefs.setBoolean("SETTING_HIDEBOTTOM", flag);
    }

    public void setHideTop(boolean flag) {
        prefs.setBoolean("SETTING_HIDETOP", flag);
    }

    public void setHome(String home) {
        prefs.setString("SETTING_HOME", home);
    }

    public void setIconRadius(int radius) {
        prefs.setInt("SETTING_ICONRADIUS", radius);
    }

    public void setImage(String image) {
        prefs.setString("SETTING_IMAGE", image);
    }

    public void setMarginTop(int dp) {
        prefs.setInt("SETTING_MARGINTOP", dp);
    }

    public void setShowAdd(boolean flag) {
        prefs.setBoolean("SETTING_SHOWADD", flag);
    }

    public void setShowBox(boolean flag) {
        prefs.setBoolean("SETTING_SHOWBOX", flag);
    }

    public void setShowInput(boolean flag) {
        prefs.setBoolean("SETTING_SHOWINPUT", flag);
    }

    /** 设置是否显示方形图标 */
    public void setSquareIcon(boolean flag) {
        prefs.setBoolean("SETTING_SQUAREICON", flag);
    }

    public void setTextZoom(int zoom) {
        prefs.setInt("SETTING_TEXTZOOM", zoom);
    }

    public void setThreePage(boolean flag) {
        prefs.setBoolean("SETTING_THREE_PAGE", flag);
    }

    /**
     * Writes ten keys. Dark mode, margin, text zoom, home address, background image and three-page
     * mode keep their stored values.
     */
    public void resetDefaults() {
        // The input bar and the hidden top bar take opposite values from AppFlavor.isBrowser. In
        // the browser flavor the input is not shown and the top is hidden; otherwise the input
        // shows and the top stays visible.
        setShowInput(!AppFlavor.isBrowser());
        setHideTop(AppFlavor.isBrowser());
        setHideBottom(false);
        setCenter(true);
        setColumn(5);
        setIconRadius(10);
        setBoxRadius(50);
        setSquareIcon(true);
        setShowAdd(true);
        setShowBox(true);
    }

    /**
     * Any failed check returns false. The URL must be a home URL per UrlUtil, night mode must be
     * off, a path must be stored, and the file must exist. Example: a home URL in day mode, with a
     * stored path to a deleted file, gives false.
     */
    public boolean isImageAvailable(String url) {
        if (!UrlUtil.isHomeUrl(url)) {
            return false;
        }
        if (ThemeSettings.isNightMode()) {
            return false;
        }
        String imagePath = getImage();
        if (TextUtils.isEmpty(imagePath)) {
            return false;
        }
        return new File(imagePath).exists();
    }
}
