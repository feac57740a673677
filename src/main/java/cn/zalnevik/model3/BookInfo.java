/*
 * Serializable holder for one entry's url, name, MIME type, encoding and enabled flag, keyed by id
 * and appId.
 */
package cn.zalnevik.model3;

import java.io.Serializable;

public class BookInfo implements Serializable {
	public int id;
	public int appId;
	public long sortKey = -1;
	public String url;
	public String name;
	public String mime;
	public String encoding;
	public boolean enabled;
	
	public BookInfo(int appId) {
		// The id is the current Unix time in seconds, so objects built within the same second
		// share an id.
		this.id = (int) (System.currentTimeMillis() / 1000L);
		this.appId = appId;
		this.enabled = true;
	}

	public BookInfo(int id, int appId, String url, String name,
			String mime, String encoding, boolean enabled) {
		super();
		this.id = id;
		this.appId = appId;
		this.url = url;
		this.name = name;
		this.mime = mime;
		this.encoding = encoding;
		this.enabled = enabled;
	}
}
