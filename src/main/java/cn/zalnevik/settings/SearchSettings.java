/*
 * Handles search engine and user agent choices under META_ keys in the shared PreferenceHelper,
 * caching nothing, so every getter reads storage on each call. The engine getter validates against
 * a fixed set and otherwise picks a default by app flavor and audit mode; userAgentFor resolves a
 * per-URL override before the global id.
 */
package cn.zalnevik.settings;

import cn.zalnevik.App;
import cn.zalnevik.helper.PreferenceHelper;
import cn.zalnevik.model.SettingItem;
import cn.zalnevik.database.UserAgentDao;
import cn.zalnevik.sync.storage.StorageDb;
import cn.zalnevik.util.AppFlavor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

//搜索/用户代理
public class SearchSettings {
	
	private static SearchSettings instance;
	private PreferenceHelper prefs;
	
	private final HashSet searchIds = new HashSet() {{
		add(2131230990);
		add(2131230997);
		add(2131230996);
		add(2131230995);
		add(2131230991);
		add(2131230994);
		add(2131230992);
		add(2131230998);
		add(2131230993);
	}};
	
	private SearchSettings() {
		prefs = App.getDataManager();
	}
	
	public static SearchSettings getInstance() {
		if (instance == null) {
        	synchronized(SearchSettings.class) {
        		if (instance == null)
        			instance = new SearchSettings();
        	}
        }
        return instance;
    }
	
	//搜索引擎
    public String getCustomSearch() {
        String cs = prefs.getStringValue("META_CUSTOMSEARCH");
        // A missing value becomes the empty string, never null.
        return cs == null?"":cs;
    }
    public void setCustomSearch(String search) {
        prefs.setString("META_CUSTOMSEARCH", search);
    }
    public int getSearchEngine() {
        int searchEngine = prefs.getIntValue("META_SEARCH");
        if (searchIds.contains(searchEngine)) {
        	return searchEngine;//saved and in hashset
        }
        // Fallback: reader or book-downloader flavors get 2131230998 in audit mode and 2131230992
        // otherwise; other flavors get 2131230992 for the browser flavor and 2131230998 otherwise.
        return AppFlavor.isReaderApp()||AppFlavor.isBookDownloader() ? 
        	(AppSettings2.getInstance().isInAuditMode() ? 
        	    2131230998 : 2131230992) :
       		(AppFlavor.isBrowser() ? 2131230992 : 2131230998);
    }
    public void setSearchEngine(int search) {
        prefs.setInt("META_SEARCH", search);
    }
    
    //用户代理
    public String userAgentFor(String url) {//获得ua
        int urlUa = StorageDb.getInstance()
        	    .getIntValue(url, "user_agent");
        // A per-URL value of 0 means none, so the global META_USER_AGENT id is used; unlike
        // BrowserSettings, a fixed desktop string is passed as the fallback argument instead of
        // the empty string.
        return UserAgentDao.getInstance().
        	getTitleOr(urlUa == 0 ? getUserAgentId() : urlUa,
        	"Mozilla/5.0 (Windows NT 10.0; WOW64) " +
            "AppleWebkit/537.36(KHTML,like Gecko) " +
            "Chrome/47.0.2526.73 Safari/537.36");
    }
    public int getUserAgentId() {
        return prefs.getIntValue("META_USER_AGENT");
    }
    public void setUserAgent(int id) {
        prefs.setInt("META_USER_AGENT", id);
    }

    public List<SettingItem> getEntries() {
        List<SettingItem> items = new ArrayList<>();
        items.add(new SettingItem("META_USER_AGENT",
            "INT", String.valueOf(getUserAgentId())));
        items.add(new SettingItem("META_CUSTOMSEARCH",
            "STRING", String.valueOf(getCustomSearch())));
        // Exports the validated or fallback engine, not necessarily what is stored.
        items.add(new SettingItem("META_SEARCH",
            "INT", String.valueOf(getSearchEngine())));
        return items;
    }
}
