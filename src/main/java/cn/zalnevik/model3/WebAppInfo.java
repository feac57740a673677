package cn.zalnevik.model3;

import java.io.Serializable;

/**
 * A web-app manifest (table manifest). The fields carry the column names.
 */
public class WebAppInfo implements Serializable {
	public int id;
	public int type;
	public int version;
	public boolean enabled;
	public String host;
	public String name;
	public String home;
	public String icon;
	public String author;
	public String brief;
	public boolean js;
	public boolean html;
	public boolean system;
	/** Not stored: set when the server lists a newer version, with that version's mod. */
	public boolean updateAvailable;
	public String mod;

	/**
	 * A new app: the id is the time in seconds, like BookInfo, and the strings are "" because the
	 * manifest columns are NOT NULL.
	 */
	public WebAppInfo() {
		this.id = (int) (System.currentTimeMillis() / 1000L);
		this.enabled = true;
		this.host = "";
		this.name = "";
		this.home = "";
		this.icon = "";
		this.author = "";
		this.brief = "";
		this.mod = "";
	}

	public WebAppInfo(int id, int type, int version, boolean enabled, String host, String name, String home,
			String icon, String author, String brief, boolean js, boolean html, boolean system) {
		this.id = id;
		this.type = type;
		this.version = version;
		this.enabled = enabled;
		this.host = host;
		this.name = name;
		this.home = home;
		this.icon = icon;
		this.author = author;
		this.brief = brief;
		this.js = js;
		this.html = html;
		this.system = system;
	}
}
