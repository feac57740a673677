package cn.zalnevik.model3;

public class BookRecord {
	public int updateTime;
	public int index;
	public String title;
	public String author;
	public String coverUrl;
	public String summary;
	public String latestChapter;
	public boolean valid;
	
	public BookRecord(int index) {
		this.updateTime = (int) (System.currentTimeMillis() / 1000L);
		this.index = index;
		this.valid = true;
	}

	public BookRecord(int updateTime, int index, String title, String author,
			String coverUrl, String summary, String latestChapter,
			boolean valid) {
		super();
		this.updateTime = updateTime;
		this.index = index;
		this.title = title;
		this.author = author;
		this.coverUrl = coverUrl;
		this.summary = summary;
		this.latestChapter = latestChapter;
		this.valid = valid;
	}

	public BookRecord(String author, String coverUrl) {
		this.author = author;
		this.coverUrl = coverUrl;
		this.valid = true;
	}
}
