/*
 * Keeps the built-in ad blocker's settings in the preference store reached through
 * App.getDataManager, behind one shared instance. The on/off flag and the blocked-ad count are
 * read once, when the instance is built, and are then served from fields. The toast flag and the
 * mode are read from and written to the store on every call.
 */
package cn.zalnevik.adblock;

import cn.zalnevik.App;
import cn.zalnevik.helper.PreferenceHelper;

/**
 * 内置广告拦截数据保存
 */

public class AdBlockSettings {

    /**
     * Shared instance, created on first use; getInstance checks it both outside and inside the
     * class lock so that only one instance is built.
     */
    private static AdBlockSettings prefs2;
    private PreferenceHelper prefs;

    private boolean enabled;
    private int blockCount;

    public static AdBlockSettings getInstance() {
        if (prefs2 == null) {
            synchronized (AdBlockSettings.class) {
                if (prefs2 == null) {
                    prefs2 = new AdBlockSettings();
                }
            }
        }
        return prefs2;
    }

    /**
     * Loads the stored flag and count into fields once; after that, setEnabled is the only method
     * that updates both the field and the store.
     */
    private AdBlockSettings() {
        prefs = App.getDataManager();
        enabled   = prefs.getBoolean("adb_open");
        blockCount = prefs.getIntValue("adb_count");
    }

    /**
     * 设置是否屏蔽
     */
    public void setEnabled(boolean enable) {
        enabled = enable;
        prefs.setBoolean("adb_open", enable);
    }

    /**
     * 设置是否提示消息
     */
    public void setToastEnabled(boolean enabled) {
        prefs.setBoolean("adb_toast", enabled);
    }

    /**
     * 保存拦截次数
     */
    public void saveCount() {
        prefs.setInt("adb_count", blockCount);
    }

    /**
     * 当前保存的效果模式
     */
    public void setMode(String mode) {
        prefs.setString("adb_mode", mode);
    }

    /**
     * 是否开启广告过滤
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * 是否提示消息
     */
    public boolean isToastEnabled() {
        return prefs.getBoolean("adb_toast");
    }

    /**
     * 当前保存的效果模式
     */
    public String getMode() {
        return prefs.getStringValue("adb_mode");
    }

    public int getCount() {
        return blockCount;
    }

    /**
     * 增加滤过的广告个数
     */
    public void incrementCount() {
        // The count rises only in memory. getCount returns the in-memory count; saveCount writes it
        // to storage.
        blockCount++;
    }

    /**
     * 开启过滤和消息提示
     */
    public void enableBlocking() {
        this.setEnabled(true);
        setToastEnabled(true);
    }
}
