package cn.zalnevik.model3;

import java.io.Serializable;

/**
 * A web-app script rule (table js). runAt: 0 at page start, 1 at page end, 2 on demand.
 */
public class HistoryItem implements Serializable {
	public int id;
	public int appId;
	public String keyword;
	public String regex;
	public String url;
	public String name;
	public String debug;
	public int runAt;
	public boolean enabled;

	/**
	 * A new rule of the app: the id is the time in seconds, like BookInfo; the strings are ""
	 * because the columns are NOT NULL.
	 */
	public HistoryItem(int appId) {
		this.id = (int) (System.currentTimeMillis() / 1000L);
		this.appId = appId;
		this.keyword = "";
		this.regex = "";
		this.url = "";
		this.name = "";
		this.debug = "";
		this.enabled = true;
	}

	public HistoryItem(int id, int appId, String keyword, String regex, String url, String name,
			String debug, int runAt, boolean enabled) {
		this.id = id;
		this.appId = appId;
		this.keyword = keyword;
		this.regex = regex;
		this.url = url;
		this.name = name;
		this.debug = debug;
		this.runAt = runAt;
		this.enabled = enabled;
	}
}
