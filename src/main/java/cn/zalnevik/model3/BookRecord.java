/*
 * Plain record of a keyword, regex, url, name and debug text, keyed by id and appId, with an
 * enabled flag.
 */
package cn.zalnevik.model3;

public class BookRecord {
	public int id;
	public int appId;
	public String keyword;
	public String regex;
	public String url;
	public String name;
	public String debug;
	public boolean enabled;
	
	public BookRecord(int appId) {
		// The id is the current Unix time in seconds, so records built within one second get equal
		// ids.
		this.id = (int) (System.currentTimeMillis() / 1000L);
		this.appId = appId;
		this.enabled = true;
	}

	public BookRecord(int id, int appId, String keyword, String regex,
			String url, String name, String debug,
			boolean enabled) {
		super();
		this.id = id;
		this.appId = appId;
		this.keyword = keyword;
		this.regex = regex;
		this.url = url;
		this.name = name;
		this.debug = debug;
		this.enabled = enabled;
	}

	/**
	 * This constructor leaves id and appId at 0 and the other strings null; only regex, url and
	 * enabled are set.
	 */
	public BookRecord(String regex, String url) {
		this.regex = regex;
		this.url = url;
		this.enabled = true;
	}
}
