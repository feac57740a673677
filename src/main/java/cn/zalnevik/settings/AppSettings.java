/*
 * Stores app-wide options through the shared PreferenceHelper, one key per option. Three flags are
 * cached in fields when the instance is built and written through by their setters; every other
 * getter reads the stored value on each call. resetDefaults turns a fixed group of options on, and
 * getEntries lists options as key, type name and string value.
 */
package cn.zalnevik.settings;

import cn.zalnevik.App;
import cn.zalnevik.helper.PreferenceHelper;
import cn.zalnevik.model.SettingItem;

import java.util.ArrayList;
import java.util.List;

public class AppSettings {
    
    private static AppSettings instance;
    private PreferenceHelper prefs;
    
    /**
     * Cached copies of SETTING_SLIDE, SETTING_TRANSWORD and SETTING_VOICETURN; writing those keys
     * other than through these setters leaves the cache stale, since the instance is built only
     * once.
     */
    private boolean slide, transWord, voiceTurn;
    
    private AppSettings() {
        // Every option in this class reads and writes through this one helper.
        prefs = App.getDataManager();
        //设置选项
        slide = prefs.getBoolean("SETTING_SLIDE");
        transWord = prefs.getBoolean("SETTING_TRANSWORD");
        voiceTurn = prefs.getBoolean("SETTING_VOICETURN");
    }
    
    public static AppSettings getInstance() {
        if (instance == null) {
        	synchronized(AppSettings.class) {
        		if (instance == null)
        			instance = new AppSettings();
        	}
        }
        return instance;
    }

    /**
     * Constant true; ReaderScripts uses it, so its force flag there depends only on the URL.
     */
    public boolean alwaysEnabled() {
    	return true;
    }

    public boolean isVoiceTurn() {//音量键翻页
        return voiceTurn;
    }
    public void setVoiceTurn(boolean enable) {
        // Updates the cache before storing so the getter reflects the change at once.
        voiceTurn = enable;
        prefs.setBoolean("SETTING_VOICETURN", enable);
    }

    public boolean isTransWord() {
        return transWord;
    }
    public void setTransWord(boolean enable) {
        transWord = enable;
        prefs.setBoolean("SETTING_TRANSWORD", enable);
    }

    public boolean isConsoleEnabled() {//控制台
        // No cache and no setter here; the value is whatever was stored under the key.
        return prefs.getBoolean("CONSOLE_ENABLED");
    }

    public boolean isBgJsEnabled() {//在后台播放网页视频
        return prefs.getBoolean("BG_JS_ENABLED");
    }
    public void setBgJsEnabled(boolean enable) {
        prefs.setBoolean("BG_JS_ENABLED", enable);
    }

    /*设置选项*/
    public boolean isSlide() {//滑动翻页
        // Returns the value cached at construction or by setSlide, not a fresh read.
        return slide;
    }
    public void setSlide(boolean enable) {
        slide = enable;
        prefs.setBoolean("SETTING_SLIDE", enable);
    }
    
    public String getDisplayMode() {//显示模式
        // When this returns null, getEntries leaves SETTING_DM out.
        return prefs.getStringValue("SETTING_DM");
    }
    public void setDisplayMode(String display) {
        prefs.setString("SETTING_DM", display);
    }

    /*搜索引擎*/
    public boolean isSuggestEnabled() {
        // Read on each call, so a change made elsewhere through the helper shows up immediately.
        return prefs.getBoolean("SUGGEST_ENABLED");
    }
    public void setSuggestEnabled(boolean enable) {
        prefs.setBoolean("SUGGEST_ENABLED", enable);
    }

    public boolean isHotEnabled() {
        return prefs.getBoolean("HOT_ENABLED");
    }
    public void setHotEnabled(boolean enable) {
        prefs.setBoolean("HOT_ENABLED", enable);
    }

    public boolean isRecordEnabled() {
        return prefs.getBoolean("RECORD_ENABLED");
    }
    public void setRecordEnabled(boolean enable) {
        prefs.setBoolean("RECORD_ENABLED", enable);
    }

    public boolean isHistoryEnabled() {
        return prefs.getBoolean("HISTORY_ENABLED");
    }
    public void setHistoryEnabled(boolean enable) {
        prefs.setBoolean("HISTORY_ENABLED", enable);
    }

    public boolean isAssociateEnabled() {
        return prefs.getBoolean("ASSOCIATE_ENABLED");
    }
    public void setAssociateEnabled(boolean enable) {
        prefs.setBoolean("ASSOCIATE_ENABLED", enable);
    }

    public String getPlayer() {
        // Like getDisplayMode, may come back null; getEntries then omits SETTING_PLAYER.
        return prefs.getStringValue("SETTING_PLAYER");
    }
    public void setPlayer(String player) {
        prefs.setString("SETTING_PLAYER", player);
    }

    public boolean isPreload() {
        return prefs.getBoolean("SETTING_PRELOAD");
    }
    public void setPreload(boolean enable) {
        prefs.setBoolean("SETTING_PRELOAD", enable);
    }

    public boolean isRecover() {//恢复标签
        return prefs.getBoolean("SETTING_RECOVER");
    }
    public void setRecover(boolean enable) {
        prefs.setBoolean("SETTING_RECOVER", enable);
    }
    
    /*筛选结果*/
    public boolean isCheckSniffer() {
        return prefs.getBoolean("CHECK_SNIFFER");
    }
    public void setCheckSniffer(boolean enable) {
        prefs.setBoolean("CHECK_SNIFFER", enable);
    }
    public boolean isCheckUrlScheme() {
        return prefs.getBoolean("CHECK_URL_SCHEME");
    }
    public void setCheckUrlScheme(boolean enable) {
        prefs.setBoolean("CHECK_URL_SCHEME", enable);
    }
    public boolean isCheckReadMode() {
        return prefs.getBoolean("CHECK_READ_MODE");
    }
    public void setCheckReadMode(boolean enable) {
        prefs.setBoolean("CHECK_READ_MODE", enable);
    }
    public boolean isCheckCatalogMode() {
        return prefs.getBoolean("CHECK_CATALOG_MODE");
    }
    public void setCheckCatalogMode(boolean enable) {
        prefs.setBoolean("CHECK_CATALOG_MODE", enable);
    }
    public boolean isCheckImageMode() {
        return prefs.getBoolean("CHECK_IMAGE_MODE");
    }
    public void setCheckImageMode(boolean enable) {
        prefs.setBoolean("CHECK_IMAGE_MODE", enable);
    }

    public void resetDefaults() {//恢复
        // Goes through the setters, so the cached slide flag updates too. Options not listed keep
        // their stored values, including voice turn, word translation, preload, recover, display
        // mode and player.
        setSlide(true);
        setSuggestEnabled(true);
        setHotEnabled(true);
        setRecordEnabled(true);
        setHistoryEnabled(true);
        setAssociateEnabled(true);

        // Each setter writes independently, so the order of these calls has no effect.
        setCheckSniffer(true);
        setCheckImageMode(true);
        setCheckCatalogMode(true);
        setCheckReadMode(true);
        setCheckUrlScheme(true);
    }

    public List<SettingItem> getEntries() {
        // Builds a fresh list each call from current getter values; booleans become "true" or
        // "false". HOT_ENABLED, CHECK_URL_SCHEME, CONSOLE_ENABLED and BG_JS_ENABLED are not
        // included.
        List<SettingItem> items = new ArrayList<>();

        String sdm = getDisplayMode();
        // Null string options are left out rather than written as text.
        if (sdm != null) {
            items.add(new SettingItem("SETTING_DM", "STRING", sdm));
        }
        String player = getPlayer();
        if (player != null) {
            items.add(new SettingItem("SETTING_PLAYER", "STRING", player));
        }

        // The 13 boolean entries are always added, so the list holds 13 to 15 items.
        items.add(new SettingItem("SETTING_PRELOAD",
                "BOOLEAN", String.valueOf(isPreload())));
        items.add(new SettingItem("SETTING_RECOVER",
                "BOOLEAN", String.valueOf(isRecover())));
        items.add(new SettingItem("SETTING_SLIDE",
                "BOOLEAN", String.valueOf(isSlide())));
        items.add(new SettingItem("SETTING_TRANSWORD",
                "BOOLEAN", String.valueOf(isTransWord())));
        items.add(new SettingItem("SETTING_VOICETURN",
                "BOOLEAN", String.valueOf(isVoiceTurn())));


        // Entries keep insertion order; search options follow the five setting flags.
        items.add(new SettingItem("SUGGEST_ENABLED",
                "BOOLEAN", String.valueOf(isSuggestEnabled())));
        items.add(new SettingItem("RECORD_ENABLED",
                "BOOLEAN", String.valueOf(isRecordEnabled())));
        items.add(new SettingItem("ASSOCIATE_ENABLED",
                "BOOLEAN", String.valueOf(isAssociateEnabled())));
        items.add(new SettingItem("HISTORY_ENABLED",
                "BOOLEAN", String.valueOf(isHistoryEnabled())));
        
        items.add(new SettingItem("CHECK_SNIFFER",
                "BOOLEAN", String.valueOf(isCheckSniffer())));
        items.add(new SettingItem("CHECK_CATALOG_MODE",
                "BOOLEAN", String.valueOf(isCheckCatalogMode())));
        items.add(new SettingItem("CHECK_READ_MODE",
                "BOOLEAN", String.valueOf(isCheckReadMode())));
        items.add(new SettingItem("CHECK_IMAGE_MODE",
                "BOOLEAN", String.valueOf(isCheckImageMode())));

        return items;
    }
    
}
