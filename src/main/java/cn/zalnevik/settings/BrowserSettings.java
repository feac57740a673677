/*
 * Keeps browser options in the shared PreferenceHelper and caches four of them, search engine,
 * no-image, no-record and fullscreen, in fields read at construction and updated by their setters.
 * Whether a given package is installed is checked once then and only picks the default search
 * engine. userAgentFor combines the desktop flag, a per-URL value in StorageDb and the global id
 * to choose a user-agent title.
 */
package cn.zalnevik.settings;

import cn.zalnevik.App;
import cn.zalnevik.helper.PreferenceHelper;
import cn.zalnevik.model.SettingItem;
import cn.zalnevik.database.UserAgentDao;
import cn.zalnevik.sync.storage.StorageDb;
import cn.zalnevik.util.IntentUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class BrowserSettings {
    
    private static BrowserSettings instance;
    private PreferenceHelper prefs;
    
    private int searchEngine;
    private boolean noImage, noRecord, fullscreen;
    
    private final boolean isPlayStore;
	/**
	 * The nine accepted search engine values; anything else stored is replaced on read by a
	 * default.
	 */
	private final HashSet searchIds = new HashSet() {{
		add(2131230990);
		add(2131230997);
		add(2131230996);
		add(2131230995);
		add(2131230991);
		add(2131230994);
		add(2131230998);
		add(2131230992);
		add(2131230993);
	}};
    
	private BrowserSettings() {
		// Checked once, when the instance is built; installing or removing the package later
		// leaves the default unchanged.
		isPlayStore = IntentUtil.isPackageInstalled("com.android.vending");
        prefs = App.getDataManager();
        String u = prefs.getStringValue("SETTING_UA");
        if (u != null)
            prefs.getStringValue("SETTING_UA");
        searchEngine = prefs.getIntValue("BROWSER_SEARCH");
        noImage = prefs.getBoolean("BROWSER_NOIMAGE");
        noRecord = prefs.getBoolean("BROWSER_NORECORD");
        fullscreen = prefs.getBoolean("BROWSER_FULLSCREEN");
	}
	
	public static BrowserSettings getInstance() {
		if (instance == null) {
        	synchronized(BrowserSettings.class) {
        		if (instance == null)
        			instance = new BrowserSettings();
        	}
        }
        return instance;
    }

    public String getBookmarkDir() {
        // Defaults to the empty string when unset.
        return prefs.getString("DEFAULT_BOOKMARK_DIR", "");
    }
    
    public void setRotate(boolean rotate) {
        prefs.setBoolean("BROWSER_ROTATE", rotate);
    }
    
    public boolean isRotate() {
        return prefs.getBoolean("BROWSER_ROTATE");
    }
    
    public boolean isFullscreen() {
        return fullscreen;
    }
    
    public void setFullscreen(boolean full) {
        fullscreen = full;
        prefs.setBoolean("BROWSER_FULLSCREEN", full);
    }
    
    //搜索引擎
    public String getCustomSearch() {
        String cs = prefs.getStringValue("SETTING_CUSTOMSEARCH");
        // Never null: a missing value becomes the empty string.
        return cs == null?"":cs;
    }
    public void setCustomSearch(String search) {
        prefs.setString("SETTING_CUSTOMSEARCH", search);
    }
    public int getSearchEngine() {
    	// setSearchEngine stores any int unchecked, so validation happens here: a stored value
    	// outside the set, such as 0, gives the default chosen by isPlayStore. contains receives
    	// an autoboxed Integer, matching the Integer elements.
    	int defaultEngine = isPlayStore ? 2131230994 : 2131230998;
    	//check mark item id
    	return searchIds.contains(searchEngine) ? searchEngine : defaultEngine;
    }
    public void setSearchEngine(int search) {
        searchEngine = search;
        prefs.setInt("BROWSER_SEARCH", search);
    }
    
    //无痕模式
    public boolean isNoRecord() {
        return noRecord;
    }
    public void setNoRecord(boolean no) {
        // Cache first, then persist, as with the other cached options.
        noRecord = no;
        prefs.setBoolean("BROWSER_NORECORD", no);
    }
    
    //无图模式
    public boolean isNoImage() {
        return noImage;
    }
    public void setNoImage(boolean no) {
        noImage = no;
        prefs.setBoolean("BROWSER_NOIMAGE", no);
    }
    
    public String getClearArray() {
        return prefs.getStringValue("SETTING_CLEAR_ARRAY");
    }
    public void setClearArray(String array) {
        prefs.setString("SETTING_CLEAR_ARRAY", array);
    }
    
    //用户代理
    public String userAgentFor(String url) {//获得ua
        // The desktop flag wins over any per-URL or global choice and returns a fixed desktop
        // string.
        if (isDesktop()) {
            return "Mozilla/5.0 (Windows NT 10.0; WOW64) " +
                    "AppleWebkit/537.36(KHTML,like Gecko) " +
                    "Chrome/47.0.2526.73 Safari/537.36";
        } else {
        	int urlUa = StorageDb.getInstance()
        	    .getIntValue(url, "user_agent");
        	// 0 from StorageDb means no per-URL choice, so the global id is used; urlUa 0 with
        	// global 3 looks up 3, while urlUa 7 looks up 7 whatever the global id.
        	int id = urlUa == 0 ? getUserAgentId() : urlUa;//优先设置
            // Passes the empty string as the fallback argument.
            return UserAgentDao.getInstance().getTitleOr(id, "");
        }
    }
    public int getUserAgentId() {
        return prefs.getIntValue("SETTING_USER_AGENT");
    }
    public void setUserAgent(int id) {
        prefs.setInt("SETTING_USER_AGENT", id);
    }
    public boolean isDesktop() {//用户代理-电脑
        return prefs.getBoolean("SETTING_DESKTOP");
    }
    public void setDesktop(boolean enable) {
        prefs.setBoolean("SETTING_DESKTOP", enable);
    }

    public List<SettingItem> getEntries() {
        List<SettingItem> items = new ArrayList<>();

        // String.valueOf turns a null clear array into the text "null"; the custom search is never
        // null here.
        items.add(new SettingItem("SETTING_CLEAR_ARRAY",
            "STRING", String.valueOf(getClearArray())));
        items.add(new SettingItem("SETTING_CUSTOMSEARCH",
            "STRING", String.valueOf(getCustomSearch())));
        items.add(new SettingItem("SETTING_USER_AGENT",
            "INT", String.valueOf(getUserAgentId())));
        
        items.add(new SettingItem("BROWSER_FULLSCREEN",
            "BOOLEAN", String.valueOf(isFullscreen())));
        items.add(new SettingItem("BROWSER_NOIMAGE",
            "BOOLEAN", String.valueOf(isNoImage())));
        items.add(new SettingItem("BROWSER_NORECORD",
            "BOOLEAN", String.valueOf(isNoRecord())));
        items.add(new SettingItem("BROWSER_ROTATE",
            "BOOLEAN", String.valueOf(isRotate())));
        // Exports the validated engine, not the raw cached value, so an out-of-set value is
        // written as the default.
        items.add(new SettingItem("BROWSER_SEARCH",
            "INT", String.valueOf(getSearchEngine())));
        
        return items;
    }
}
