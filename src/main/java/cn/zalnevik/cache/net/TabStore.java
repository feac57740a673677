/*
 * Saves and restores the browser's open tabs as one JSON text at StoragePaths.stateFile. saveTabs
 * writes each tab of a TabStack as an object with its position under "current" and its pages' url
 * and title under "array", then wraps these with the stack's current index. loadTabs reads the
 * same shape back into a Section of Groups of KeyValue pairs, so the two methods must agree on
 * every key.
 */
package cn.zalnevik.cache.net;

import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.button.Group;
import cn.zalnevik.button.KeyValue;
import cn.zalnevik.button.Section;
import cn.zalnevik.button.Tab;
import cn.zalnevik.button.TabStack;
import cn.zalnevik.settings.AppSettings;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.web.BrowserWebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabStore {
	public Section loadTabs(){
		// Returns null when recovery is off or the file can't be read, and also when any key is
		// missing or malformed, since the JSONException drops the partly built lists.
		if(!AppSettings.getInstance().isRecover())
			return null;
		Section section = null;
		String state = FileUtils.readFileText(StoragePaths.stateFile);
		if(state != null){
			try {
				JSONObject jobj = new JSONObject(state);
				int currentIndex = jobj.getInt("current");
				
				JSONArray jarray = jobj.getJSONArray("array");
				JSONArray iarray;
			    JSONObject iobj;
				
				List<Group> groups = new ArrayList<Group>();
				for(int i=0; i<jarray.length(); i++){
					jobj = jarray.getJSONObject(i);
					int itemIndex = jobj.getInt("current");
					iarray = jobj.getJSONArray("array");
					List<KeyValue> items = new ArrayList<KeyValue>();
					for(int j=0; j<iarray.length(); j++){
						iobj = iarray.getJSONObject(j);
						String item = iobj.getString("url");
						String title = iobj.getString("title");
						KeyValue pair = new KeyValue(item, title);
						items.add(pair);
					}
					Group group = new Group(itemIndex, items);
					groups.add(group);
				}
				section = new Section(currentIndex, groups);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return section;
	}
	/**
	 * save tab state
	 * @param tabStack
	 */
	public void saveTabs(TabStack tabStack){
		try{
			JSONArray ja = new JSONArray();
			// Pages keep their order within each tab, so the saved "current" position points at
			// the same page once loaded.
			for(Tab tab: tabStack.tabs){
				List<BrowserWebView> items = tab.getItems();
				JSONArray jaItems = new JSONArray();
				for(BrowserWebView item: items){
					JSONObject jo = new JSONObject();
					jo.put("url", item.getShowUrl());
					jo.put("title", item.getTitle());
					jaItems.put(jo);
				}
				JSONObject jo = new JSONObject();
				jo.put("current", tab.getPosition());
				jo.put("array", jaItems);
				ja.put(jo);
			}
			JSONObject jobj = new JSONObject();
			jobj.put("current", tabStack.currentIndex);
			jobj.put("array", ja);
			FileUtils.writeTextFile(StoragePaths.stateFile, jobj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		} 
	}
}
