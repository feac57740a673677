/*
 * Regular expressions for HLS tag lines; each one captures the tag's value in group 1, which
 * PlaylistParser reads.
 */
package cn.zalnevik.hls;

import java.util.regex.Pattern;

public class HlsPatterns {
	public static final Pattern targetDurationPattern = Pattern.compile("#EXT-X-TARGETDURATION:(\\d+)\\b");
	public static final Pattern extInfPattern = Pattern.compile("#EXTINF:([\\d\\.]+)\\b");
	public static final Pattern versionPattern = Pattern.compile("#EXT-X-VERSION:(\\d+)\\b");
	public static final Pattern mediaSequencePattern = Pattern.compile("#EXT-X-MEDIA-SEQUENCE:(\\d+)\\b");
	/**
	 * The method must be followed by optional spaces and then a comma or the end of the line, so
	 * METHOD=AES-128X does not match.
	 */
	public static final Pattern methodPattern = Pattern.compile("METHOD=(NONE|AES-128|SAMPLE-AES|SAMPLE-AES-CENC|SAMPLE-AES-CTR)\\s*(,|$)");
	public static final Pattern keyFormatPattern = Pattern.compile("KEYFORMAT=\"(.+?)\"");
	public static final Pattern uriPattern = Pattern.compile("URI=\"(.+?)\"");
	public static final Pattern ivPattern = Pattern.compile("IV=([^,.*]+)");
}
