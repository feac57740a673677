package cn.zalnevik.search;

/**
 * One search history row: its text and the time stored with it.
 */
public class SearchItem {
	
	public String text;
	public long time;
	
	public SearchItem(String text, long time) {
		this.text = text;
		this.time = time;
	}
}
