/*
 * Stores search history in the app's SQLite table "search" and reads it back as recent entries,
 * matches for typed input, and JSON for export and import. Each row's id is the hashCode of its
 * text. Because rows are written with "replace into", saving the same text again overwrites its
 * row with the new time.
 */
package cn.zalnevik.search;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.zalnevik.App;
import cn.zalnevik.settings.BrowserSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchHistory {

	private static SearchHistory instance = null;

	public static SearchHistory getInstance() {
		if (instance == null) {
			synchronized (SearchHistory.class) {
				if (instance == null) {
					instance = new SearchHistory();
				}
			}
		}

		return instance;
	}

	private SQLiteDatabase database;

	private SearchHistory() {
		database = App.getDatabase();
	}

	public void clear() {
		String sql = "delete from search";
		database.execSQL(sql, new Object[] {});
	}

	public void add(String text) {
		// Nothing is saved while the no-record setting is on.
		if (BrowserSettings.getInstance().isNoRecord()) {
			return;
		}

		// Texts over 1024 bytes in the default charset are not stored.
		int size = text.getBytes().length;
		if (size > 1024) {
			return;
		}

		String sql = "replace into search(id,time,string) values(?,?,?)";
		Object[] args = new Object[] { text.hashCode(),
				System.currentTimeMillis(), text };
		database.execSQL(sql, args);
	}

	public void addAll(List<SearchItem> items) {
		// All rows go in one transaction. Any exception leaves it unmarked, so endTransaction
		// rolls back every insert in the batch.
		database.beginTransaction();
		try {
			for (SearchItem item : items) {
				String sql = "replace into search(id,time,string) values(?,?,?)";
				Object[] args = new Object[] { item.text.hashCode(), item.time,
						item.text };
				database.execSQL(sql, args);
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Expects objects with "string" and "time" keys. A bad entry aborts the import before addAll
	 * runs, so nothing is written.
	 */
	public void importJson(JSONArray jsonArray) {
		try {
			List<SearchItem> items = new ArrayList<SearchItem>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jo = jsonArray.getJSONObject(i);
				String text = jo.getString("string");
				long time = jo.getLong("time");
				SearchItem item = new SearchItem(text, time);
				items.add(item);
			}

			addAll(items);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void importJsonString(String jsonString) {
		try {
			importJson(new JSONArray(jsonString));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the same "string"/"time" format that importJson reads, newest first.
	 */
	public JSONArray toJson() {
		List<SearchItem> items = queryAll();

		JSONArray jsonArray = new JSONArray();

		for (SearchItem item : items) {
			try {
				JSONObject jo = new JSONObject();
				jo.put("string", item.text);
				jo.put("time", item.time);
				jsonArray.put(jo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return jsonArray;
	}

	public String toJsonString() {
		JSONArray jsonArray = toJson();
		return jsonArray.toString();
	}

	private List<SearchItem> queryAll() {
		String sql = "select * from search order by time desc";
		String[] args = new String[] {};
		Cursor cursor = database.rawQuery(sql, args);
		List<SearchItem> items = new ArrayList<SearchItem>();
		while (cursor.moveToNext()) {
			String text = cursor.getString(cursor.getColumnIndex("string"));
			long time = cursor.getLong(cursor.getColumnIndex("time"));
			SearchItem item = new SearchItem(text, time);
			items.add(item);
		}
		cursor.close();

		return items;
	}

	/**
	 * Each id is a search text; its hashCode is the row id that add gave it.
	 */
	private void deleteByIds(List<String> ids) {
		database.beginTransaction();
		try {
			for (String id : ids) {
				String sql = "delete from search where id=?";
				Object[] args = new Object[] { id.hashCode() };
				database.execSQL(sql, args);
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Expects a JSON array of the search texts to delete.
	 */
	public void deleteByJson(String string) {
		JSONArray jsonArray = null;
		try {
			jsonArray = new JSONArray(string);
			List<String> ids = new ArrayList<String>();
			for (int i = 0; i < jsonArray.length(); i++) {
				ids.add(jsonArray.getString(i));
			}
			deleteByIds(ids);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public List<SearchItem> getRecent() {
		// Fetches the 30 newest rows, because entries containing ":" are skipped. At most 10 are
		// kept.
		String sql = "select * from search order by time desc limit 30";
		String[] args = new String[] {};
		Cursor cursor = database.rawQuery(sql, args);

		List<SearchItem> items = new ArrayList<SearchItem>();
		while (cursor.moveToNext()) {
			if (items.size() >= 10) {
				break;
			}

			String text = cursor.getString(cursor.getColumnIndex("string"));

			// 排除含冒号的文本
			if (text.contains(":")) {
				continue;
			}

			long time = cursor.getLong(cursor.getColumnIndex("time"));
			SearchItem item = new SearchItem(text, time);
			items.add(item);
		}
		cursor.close();

		return items;
	}

	public List<cn.zalnevik.search.ui.SearchItem> search2(String input) {
		List<cn.zalnevik.search.ui.SearchItem> items = new ArrayList<cn.zalnevik.search.ui.SearchItem>();
		
		// The input goes inside a LIKE pattern, so any % or _ it contains also act as wildcards.
		String sql = "select * from search where string like ? order by time desc limit 10";
		String[] args = new String[] { "%" + input + "%" };
		Cursor cursor = database.rawQuery(sql, args);
		
		while (cursor.moveToNext()) {
			String text = cursor.getString(cursor.getColumnIndex("string"));
			
			//排除与输入完全相同的历史记录
			if (text.equals(input)) {
				continue;
			}
			
			// The history text fills both text fields of the UI item, which is typed as SEARCH.
			cn.zalnevik.search.ui.SearchItem item = new cn.zalnevik.search.ui.SearchItem(text,
					text, cn.zalnevik.search.ui.ItemType.SEARCH);
			items.add(item);
		}
		
		cursor.close();
		
		return items;
	}
}
