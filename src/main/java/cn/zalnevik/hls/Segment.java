/*
 * Holds one segment of a parsed playlist: its absolute URL, duration, position, discontinuity flag
 * and, when encrypted, the key method, URI and IV. PlaylistParser fills it through init and setKey
 * and reads it when writing playlists.
 */
package cn.zalnevik.hls;

public class Segment implements Comparable<Segment>{
	private float duration;
	private int index;
	private String name;
	private String url;
	private boolean encrypted;
	private boolean discontinuity;
	private String keyMethod;
	private String keyUri;
	private String keyIv;
	
	public float getDuration(){
		return duration;
	}

	/**
	 * Compares names, which init sets to the URL, so segments sort as strings: seg10.ts comes
	 * before seg2.ts.
	 */
	public int compareTo(Segment segment){
		return name.compareTo(segment.name);
	}
	
	public void init(String url,float duration,int index, boolean discontinuity,boolean encrypted){
		this.url=url;
		this.name = url;
		this.duration=duration;
		this.index=index;
		this.discontinuity=discontinuity;
		this.encrypted=encrypted;
	}
	
	public void setKey(String keyMethod,String keyUri, String keyIv){
		this.keyMethod=keyMethod;
		this.keyUri=keyUri;
		this.keyIv=keyIv;
	}

	public String getKeyIv() {
		return keyIv;
	}

	public String getKeyUri() {
		return keyUri;
	}

	public String getKeyMethod() {
		return keyMethod;
	}

	public String getUrl() {
		return url;
	}

	public boolean isDiscontinuity() {
		return discontinuity;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	@Override
	public String toString() {
		return "duration=" + duration +", index=" + index +", name=" + name;
	}
}
