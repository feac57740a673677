/*
 * Reads and writes five browser flags as boolean preferences in the shared PreferenceHelper,
 * exposes them as a SettingItem list, and restores defaults through resetDefaults.
 */
package cn.zalnevik.settings;

import cn.zalnevik.App;
import cn.zalnevik.helper.PreferenceHelper;
import cn.zalnevik.model.SettingItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 浏览器设置类
 */
public class BrowserSettings2 {

    private static BrowserSettings2 instance;
    private PreferenceHelper prefs = App.getDataManager();

    private BrowserSettings2() {
    }

    public static BrowserSettings2 getInstance() {
        if (instance == null) {
            synchronized (BrowserSettings2.class) {
                if (instance == null) {
                    instance = new BrowserSettings2();
                }
            }
        }
        return instance;
    }

    /** 是否接受Cookie */
    public boolean isAcceptCookie() {
        // This key and the SSL dialog key are spelled STTING_, unlike the others; stored values
        // are found only under these exact strings.
        return prefs.getBoolean("STTING_ACCEPTCOOKIE");
    }

    public boolean isGeolocation() {
        return prefs.getBoolean("SETTING_GEOLOCATION");
    }

    public boolean isPageDialog() {
        return prefs.getBoolean("SETTING_PAGEDIALOG");
    }

    public boolean isSslDialog() {
        return prefs.getBoolean("STTING_SSLDIALOG");
    }

    public boolean isThirdCookie() {
        return prefs.getBoolean("SETTING_THIRDCOOKIE");
    }

    /** 获取设置项列表 */
    public List<SettingItem> getSettingItems() {
        // Builds a new list on each call, with five entries in a fixed order, each value the text
        // true or false. The key strings match those in the getters and setters, so a key change
        // has to be made in both places.
        List<SettingItem> settings = new ArrayList<>();
        settings.add(new SettingItem("STTING_ACCEPTCOOKIE", "BOOLEAN", String.valueOf(isAcceptCookie())));
        settings.add(new SettingItem("SETTING_GEOLOCATION", "BOOLEAN", String.valueOf(isGeolocation())));
        settings.add(new SettingItem("SETTING_PAGEDIALOG", "BOOLEAN", String.valueOf(isPageDialog())));
        settings.add(new SettingItem("STTING_SSLDIALOG", "BOOLEAN", String.valueOf(isSslDialog())));
        settings.add(new SettingItem("SETTING_THIRDCOOKIE", "BOOLEAN", String.valueOf(isThirdCookie())));
        return settings;
    }

    public void setAcceptCookie(boolean flag) {
        prefs.setBoolean("STTING_ACCEPTCOOKIE", flag);
    }

    public void setGeolocation(boolean flag) {
        prefs.setBoolean("SETTING_GEOLOCATION", flag);
    }

    public void setPageDialog(boolean flag) {
        prefs.setBoolean("SETTING_PAGEDIALOG", flag);
    }

    public void setSslDialog(boolean flag) {
        prefs.setBoolean("STTING_SSLDIALOG", flag);
    }

    public void setThirdCookie(boolean flag) {
        prefs.setBoolean("SETTING_THIRDCOOKIE", flag);
    }

    /**
     * Sets four flags to true and leaves the SSL dialog flag as it was; AppSettings2 calls this on
     * first launch and when upgrading from a version below 68.
     */
    public void resetDefaults() {
        setGeolocation(true);
        setPageDialog(true);
        setAcceptCookie(true);
        setThirdCookie(true);
    }
}
