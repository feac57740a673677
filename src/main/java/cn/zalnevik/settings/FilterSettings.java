/*
 * Keeps filter options in the shared PreferenceHelper; open, toast and ABP flags are cached at
 * construction, while thread count and filter count are read on each call.
 */
package cn.zalnevik.settings;

import cn.zalnevik.App;
import cn.zalnevik.helper.PreferenceHelper;
import cn.zalnevik.model.SettingItem;

import java.util.ArrayList;
import java.util.List;

public class FilterSettings {
    
    private static FilterSettings instance;
    private PreferenceHelper prefs;
    
    private boolean openEnabled, toastEnabled, abpEnabled;
    
	private FilterSettings() {
        prefs = App.getDataManager();
        //过滤
        openEnabled = prefs.getBoolean("FILTER_OPEN");
        toastEnabled = prefs.getBoolean("FILTER_TOAST");
        // abpEnabled has no setter here, so it keeps the value read at construction.
        abpEnabled = prefs.getBoolean("FILTER_ABP");
        //统计
        prefs.getIntValue("FILTER_COUNT");
	}
	
	public static FilterSettings getInstance() {
		if (instance == null) {
        	synchronized(FilterSettings.class) {
        		if (instance == null)
        			instance = new FilterSettings();
        	}
        }
        return instance;
    }
	
	public int getThreadNum() {
		int num = prefs.getIntValue("SETTING_THREAD_NUM");
		// Only 1 to 5 pass; 0, negatives and 6 or more read as 1, so a stored 8 gives 1.
		return num > 0 && num < 6 ? num:1;
	}
	
	public void setThreadNum(int num) {
		// Stores the value unchecked; the getter clamps on read.
		prefs.setInt("SETTING_THREAD_NUM", num);
	}
	
	//过滤
    public boolean isAbpEnabled() {
        return abpEnabled;
    }
    public boolean isOpenEnabled() {
        return openEnabled;
    }
    public void setOpenEnabled(boolean enable) {
        openEnabled = enable;
        prefs.setBoolean("FILTER_OPEN", enable);
    }
    public boolean isToastEnabled() {//提示
        return toastEnabled;
    }
    public void setToastEnabled(boolean enable) {
        toastEnabled = enable;
        prefs.setBoolean("FILTER_TOAST", enable);
    }
    public void enableAll() {
        // Turns on open and toast only; the ABP flag stays as it is.
        setOpenEnabled(true);
        setToastEnabled(true);
    }
    
    //统计
    public int getFilterCount() {
        // Read fresh each call; nothing in this class changes it.
        return prefs.getIntValue("FILTER_COUNT");
    }
    
    public List<SettingItem> getEntries() {
        // Four entries in fixed order; the count is written as an INT string such as "42".
        List<SettingItem> items = new ArrayList<>();

        items.add(new SettingItem("FILTER_ABP",
                "BOOLEAN", String.valueOf(isAbpEnabled())));
        items.add(new SettingItem("FILTER_OPEN",
                "BOOLEAN", String.valueOf(isOpenEnabled())));
        items.add(new SettingItem("FILTER_TOAST",
                "BOOLEAN", String.valueOf(isToastEnabled())));
        items.add(new SettingItem("FILTER_COUNT",
                "INT", String.valueOf(getFilterCount())));

        return items;
    }
}
