package cn.zalnevik.model3;

import java.io.Serializable;

public class BookInfo implements Serializable {
	public int updateTime;
	public int index;
	public long sortKey = -1;
	public String title;
	public String author;
	public String coverUrl;
	public String summary;
	public boolean valid;
	
	public BookInfo(int index) {
		this.updateTime = (int) (System.currentTimeMillis() / 1000L);
		this.index = index;
		this.valid = true;
	}

	public BookInfo(int updateTime, int index, String title, String author,
			String coverUrl, String summary, boolean valid) {
		super();
		this.updateTime = updateTime;
		this.index = index;
		this.title = title;
		this.author = author;
		this.coverUrl = coverUrl;
		this.summary = summary;
		this.valid = valid;
	}
}
