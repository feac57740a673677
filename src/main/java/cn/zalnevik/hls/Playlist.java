/*
 * Holds the header values and the ordered segment list of one parsed playlist; PlaylistParser sets
 * the values after parsing and reads them back when writing files.
 */
package cn.zalnevik.hls;

import java.util.ArrayList;
import java.util.List;

public class Playlist {
	private String url;
	private boolean endList;
	private float targetDuration;
	/**
	 * This default holds only until setVersion; PlaylistParser.parse always calls it.
	 */
	private int version = 3;
	private int mediaSequence = 0;
	private List<Segment> segments;

	public Playlist(String url) {
		this.url = url;
		this.mediaSequence = 0;
		this.segments = new ArrayList<>();
	}

	public int getMediaSequence() {
		return mediaSequence;
	}

	public void setTargetDuration(float targetDuration) {
		this.targetDuration = targetDuration;
	}

	public void setMediaSequence(int mediaSequence) {
		this.mediaSequence = mediaSequence;
	}

	public void addSegment(Segment segment) {
		this.segments.add(segment);
	}

	public void setEndList(boolean endList) {
		this.endList = endList;
	}

	public float getTargetDuration() {
		return targetDuration;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public List<Segment> getSegments() {
		return segments;
	}

	public int getVersion() {
		return version;
	}

	public boolean isEndList() {
		return endList;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Playlist) {
			Playlist other = (Playlist) obj;
			return url != null && url.equals(other.url);
		}
		return false;
	}
}
