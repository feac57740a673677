/*
 * Per-page state held as typed key/value entries in the ReadOnlySession maps. Most methods are
 * get/set pairs over one fixed key: boolean flags for page state and modes, strings for override
 * title and URL, referer, scheme, download URL and history URL, and an int tab position. Unset
 * booleans read false, unset strings null and an unset tab position -1. consumeDownloadUrl and
 * isSameUrl read a value and then overwrite it, so each call changes what the next one sees.
 */
package cn.zalnevik.web.session;

import android.text.TextUtils;

public class PageSession extends ReadOnlySession {


    public PageSession() {
    }


    public String getOverrideTitle() {
        return getString("OVERRIDE_TITLE", null);
    }

    public void setTabPosition(int tabPosition) {
        putInt("TAB_POSITION", tabPosition);
    }

    public void setBackground(boolean isBackground) {
        putBoolean("BACKGROUND", isBackground);
    }

    /**
     * One-shot comparison: once both URLs are non-empty the stored download URL is cleared, match
     * or not. Example: stored "a", consume("b") returns false and clears it, so a later
     * consume("a") also returns false. An empty argument returns false and keeps the stored URL.
     */
    public boolean consumeDownloadUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String string = getString("DOWNLOAD_URL", null);
        if (TextUtils.isEmpty(string)) {
            return false;
        }
        boolean equals = string.equals(url);
        setDownloadUrl(null);
        return equals;
    }

    public String getOverrideUrl() {
        return getString("OVERRIDE_URL", null);
    }

    public void setDownloadUrl(String url) {
        putString("DOWNLOAD_URL", url);
    }

    public void setCatalogModeEnabled(boolean enable) {
        putBoolean("CATALOG_MODE_ENABLED", enable);
    }

    public String getReferer() {
        return getString("REFERER", null);
    }

    public void setOverrideTitle(String title) {
        putString("OVERRIDE_TITLE", title);
    }

    public void setFinished(boolean isFinished) {
        putBoolean("FINISHED", isFinished);
    }

    public int getTabPosition() {
        // -1 means no position has been stored.
        return getInt("TAB_POSITION", -1);
    }

    public void setOverrideUrl(String url) {
        putString("OVERRIDE_URL", url);
    }

    public void setImageModeEnabled(boolean enable) {
        putBoolean("IMAGE_MODE_ENABLED", enable);
    }

    public String getUrlScheme() {
        return getString("URL_SCHEME", null);
    }

    public void setReferer(String referer) {
        putString("REFERER", referer);
    }

    public void setLazyLoad(boolean isLazyLoad) {
        putBoolean("LAZY_LOAD", isLazyLoad);
    }

    public void setUrlScheme(String urlScheme) {
        putString("URL_SCHEME", urlScheme);
    }

    public void setPreload(boolean isPreload) {
        putBoolean("PRELOAD", isPreload);
    }

    /**
     * This class has no setter for it, so it reads false unless written through the generic put
     * methods.
     */
    public boolean isAuthorized() {
        return getBoolean("AUTHORIZED", false);
    }

    public void setProgressing(boolean isProgressing) {
        putBoolean("PROGRESSING", isProgressing);
    }

    public boolean isBackground() {
        return getBoolean("BACKGROUND", false);
    }

    public void setReadModeEnabled(boolean enabled) {
        putBoolean("READ_MODE_ENABLED", enabled);
    }

    public boolean isCatalogModeEnabled() {
        return getBoolean("CATALOG_MODE_ENABLED", false);
    }

    public void setSnifferEnabled(boolean enable) {
        putBoolean("SNIFFER_ENABLED", enable);
    }

    public boolean isFinished() {
        return getBoolean("FINISHED", false);
    }

    public void setStartScriptInjected(boolean changed) {
        putBoolean("START_SCRIPT_INJECTED", changed);
    }

    public boolean isImageModeEnabled() {
        return getBoolean("IMAGE_MODE_ENABLED", false);
    }

    public boolean isLazyLoad() {
        return getBoolean("LAZY_LOAD", false);
    }

    public boolean isPreload() {
        return getBoolean("PRELOAD", false);
    }

    public boolean isProgressing() {
        return getBoolean("PROGRESSING", false);
    }

    public boolean isReadModeEnabled() {
        return getBoolean("READ_MODE_ENABLED", false);
    }

    public boolean isSnifferEnabled() {
        return getBoolean("SNIFFER_ENABLED", false);
    }

    public boolean isStartScriptInjected() {
        return getBoolean("START_SCRIPT_INJECTED", false);
    }

    public boolean isReplace() {
        return getBoolean("REPLACE", false);
    }

    public void setReplace(boolean replace) {
        putBoolean("REPLACE", replace);
    }

    public String getHistoryUrl() {
        return getString("HISTORY_URL", null);
    }

    public void setHistoryUrl(String url) {
        putString("HISTORY_URL", url);
    }

    /**
     * True when url is the one whose load already started and has not finished yet. The url is
     * recorded for the next call.
     */
    public boolean isSameUrl(String url) {
        // Example: starting "x" returns false and records x; a second call with "x" before
        // setFinished(true) returns true; once finished it returns false. A null url returns false
        // and clears the record.
        boolean same = url != null && url.equals(getString("STARTED_URL", null)) && !isFinished();
        putString("STARTED_URL", url);
        return same;
    }
}
