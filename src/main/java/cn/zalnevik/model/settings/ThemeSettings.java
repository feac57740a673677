/*
 * Keeps display and session flags in static fields shared process-wide, with accessors for night
 * mode, offline, a speaking flag, a pending URL and a cached key. Night mode also drives which
 * colour getThemeColor resolves, and the membership checks compare a stored deadline with the
 * clock.
 */
package cn.zalnevik.model.settings;

import cn.zalnevik.settings.AppSettings2;
import cn.zalnevik.util.ResourceUtil;

import java.util.HashSet;

public class ThemeSettings {

    private static boolean compact;
    private static boolean nightMode;
    private static boolean offline;
    private static int themeColorRes = 2131099868;
    private static String syncKey;
    private static String cachedKey;

    static {
        new HashSet<String>();
    }

    public static int getThemeColor() {
        return ResourceUtil.getColor(themeColorRes);
    }

    public static void setPendingUrl(String syncKey) {
        ThemeSettings.syncKey = syncKey;
    }

    public static void setOffline(boolean offline) {
        ThemeSettings.offline = offline;
    }

    public static String getPendingUrl() {
        return syncKey;
    }

    public static void setCachedKey(String cachedKey) {
        ThemeSettings.cachedKey = cachedKey;
    }

    public static void setNightMode(boolean nightMode) {
        ThemeSettings.nightMode = nightMode;
        // Swapping the colour here keeps getThemeColor in step with the mode; the day value equals
        // the field's starting value, so the initial state matches night mode being off.
        themeColorRes = nightMode ? 2131099680 : 2131099868;
    }

    public static String getCachedKey() {
        return cachedKey;
    }

    public static void setSpeaking(boolean compact) {
        ThemeSettings.compact = compact;
    }

    public static void onLoad() {

    }

    public static boolean isOffline() {
        return offline;
    }

    public static boolean isNightMode() {
        return nightMode;
    }

    public static boolean isMembershipActive() {
        // True only while the stored deadline is strictly later than System.currentTimeMillis, so
        // a deadline equal to now already counts as expired.
        return AppSettings2.getInstance().getDeadline() > System.currentTimeMillis();
    }

    public static boolean isSpeaking() {
        return compact;
    }

    public static boolean isPremium() {
        return isMembershipActive();
    }

    public static void reset() {
        // Clears only the pending URL; the cached key and every flag keep their values.
        syncKey = null;
    }
}
