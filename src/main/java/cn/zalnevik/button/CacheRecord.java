/*
 * Mutable record whose constructor stamps the creation time in epoch milliseconds and leaves the
 * other fields unset.
 */
package cn.zalnevik.button;

public class CacheRecord {

	public long timestamp;
	public boolean flagged;
	public Integer status;
	public String url;
	public String mimeType;

	public CacheRecord() {
		super();
		this.timestamp = System.currentTimeMillis();
		this.flagged = false;
		this.url = null;
		this.mimeType = null;
	}
}
