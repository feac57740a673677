package cn.zalnevik.hls;

import android.text.TextUtils;

import cn.zalnevik.App;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.HashUtils;
import cn.zalnevik.util.StreamUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public class PlaylistParser {
	/**
	 * Tag lines update local state, and every other non-blank line not starting with # becomes a
	 * Segment with the current duration, discontinuity flag and key. The duration is never reset,
	 * so a URI line without its own EXTINF reuses the last one read. Returns null if a URI line
	 * comes before any #EXT line, or on IOException.
	 */
	private static Playlist parse(String baseUrl, InputStream inputStream) {
		try{
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			BufferedReader in = new BufferedReader(inputStreamReader);
			Playlist playlist = new Playlist(baseUrl);
			// These values are copied into the playlist at the end, so a playlist without an
			// EXT-X-VERSION tag gets version 0, not 3.
			int targetDuration = 0, version = 0;
			int mediaSequence = 0;
			int segmentIndex = 0;

			boolean endList = false;
			boolean discontinuity = false;
			boolean encrypted = false;

			float duration = 0;
			String result;
			boolean segmentStarted = false;
			String keyMethod = null, keyUri = null, keyIv = null;
			while ((result = in.readLine()) != null) {
				// #EXTM3U matches here too, so that line alone marks the stream as a playlist.
				if (result.startsWith("#EXT")) {
					segmentStarted = true;
					if (result.startsWith("#EXTINF")) {
						String value = findSingleGroup(result, HlsPatterns.extInfPattern);
						if (!TextUtils.isEmpty(value)) {
							duration = Float.parseFloat(value);
						}
					} else if (result.startsWith("#EXT-X-TARGETDURATION")) {
						String value = findSingleGroup(result, HlsPatterns.targetDurationPattern);
						if (!TextUtils.isEmpty(value)) {
							targetDuration = Integer.parseInt(value);
						}
					} else if (result.startsWith("#EXT-X-VERSION")) {
						String value = findSingleGroup(result, HlsPatterns.versionPattern);
						if (!TextUtils.isEmpty(value)) {
							version = Integer.parseInt(value);
						}
					} else if (result.startsWith("#EXT-X-MEDIA-SEQUENCE")) {
						String value = findSingleGroup(result, HlsPatterns.mediaSequencePattern);
						if (!TextUtils.isEmpty(value)) {
							mediaSequence = Integer.parseInt(value);
						}
					} else if (result.startsWith("#EXT-X-DISCONTINUITY")) {
						discontinuity = true;
					} else if (result.startsWith("#EXT-X-ENDLIST")) {
						endList = true;
					} else if (result.startsWith("#EXT-X-KEY")) {
						// Each key tag replaces the previous key state. A METHOD outside the
						// pattern's list yields null, which is not "NONE", so the segments after
						// it count as unencrypted.
						keyMethod = findGroup(result, HlsPatterns.methodPattern);
						keyUri = null;
						keyIv = null;
						String keyFormat = findGroup(result, HlsPatterns.keyFormatPattern);
						if (!"NONE".equals(keyMethod) ) {
							keyIv = findGroup(result, HlsPatterns.ivPattern);
							if (("identity".equals(keyFormat) || keyFormat == null) && "AES-128".equals(keyMethod)) {
								String value = findSingleGroup(result, HlsPatterns.uriPattern);
								if (value != null) {
									keyUri = resolveUrl(baseUrl, value);
								}
							}
						}
						// Only AES-128 with a key URI can be fetched and decrypted; METHOD=NONE
						// ends the encryption.
						encrypted = keyUri != null;
					}
				} else {
					// A URI line before any #EXT line means the stream is not a playlist.
					if (!segmentStarted) {
						in.close();
						return null;
					}

					// Blank lines and # comments are skipped, and the pending duration and
					// discontinuity flag are left unchanged.
					if (TextUtils.isEmpty(result.trim()) || result.startsWith("#")) {
						continue;
					}
					// A line without a segment duration points to another playlist
					if(duration==0){
						// The rest of this stream is never read: the first listed playlist is
						// loaded and returned in place of this one.
						in.close();
						return load(resolveUrl(baseUrl,result));	
					}
					Segment segment = new Segment();
					// segmentIndex counts only the segments created, starting at 0; the key
					// applies to every segment until the next EXT-X-KEY tag.
					String segmentUrl = resolveUrl(baseUrl, result);
					segment.init(segmentUrl, duration, segmentIndex, discontinuity, encrypted);
					if (encrypted) {
						segment.setKey(keyMethod, keyUri, keyIv);
					}
					playlist.addSegment(segment);
					// A discontinuity tag applies to the next segment only.
					discontinuity = false;

					segmentIndex++;
				}
			}
			in.close();
			inputStreamReader.close();
			inputStream.close();

			// The tag values are applied only here, so a tag's position in the file does not
			// matter, and the last occurrence of each tag wins.
			playlist.setTargetDuration(targetDuration);
			playlist.setVersion(version);
			playlist.setMediaSequence(mediaSequence);
			playlist.setEndList(endList);

			return playlist;
		}catch(IOException e){
			try {
				inputStream.close();
			} catch (IOException ignored) {
			}
			e.printStackTrace();
			return null;		
		}
		
	}

	private static String resolveUrl(String url, String segmentPath) {
		try {
			URL myUrl = new URL(url);
			URL segmentUrl = new URL(myUrl, segmentPath);
			return segmentUrl.toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns group 1 of the first match anywhere in the line, or null.
	 */
	private static String findGroup(String string, Pattern pattern) {
		if (pattern == null) {
			return null;
		}	
		Matcher matcher = pattern.matcher(string);
		return matcher.find() ? matcher.group(1):null;

	}

	public static void writeProxyPlaylist(String playlistUrl, Playlist playlist,int proxyPort) {

		if (playlistUrl == null || playlist == null) {
			return;
		}

		BufferedWriter bufferedWriter = null;
		try {
			String proxyIndexPath = StoragePaths.cacheDir + File.separator + "proxy";
			File proxyIndexDirectory = new File(proxyIndexPath);
			if (!proxyIndexDirectory.exists()) {
				proxyIndexDirectory.mkdirs();
			}
			
			String filename = HashUtils.hash(playlistUrl);
			File index = new File(proxyIndexDirectory, filename);
			bufferedWriter = new BufferedWriter(new FileWriter(index, false));
			bufferedWriter.write("#EXTM3U\n");
			bufferedWriter.write("#EXT-X-VERSION:" + playlist.getVersion() + "\n");
			bufferedWriter.write("#EXT-X-MEDIA-SEQUENCE:" + playlist.getMediaSequence() + "\n");
			// The target duration is truncated to an int, so 9.9 is written as 9.
			bufferedWriter.write("#EXT-X-TARGETDURATION:" + (int) playlist.getTargetDuration() + "\n");

			// A KEY line is written before every encrypted segment, and one METHOD=NONE line after
			// a run of encrypted segments: encrypted, encrypted, plain gives KEY, KEY, NONE.
			boolean keyed = false;
			for (Segment segment : playlist.getSegments()) {
				if (segment.isEncrypted() && segment.getKeyMethod() != null) {
					String keyProperty = "METHOD=" + segment.getKeyMethod();
					if (segment.getKeyUri() != null) {
						keyProperty += ",URI=\"" + "http://127.0.0.1:" + proxyPort + "/" + segment.getKeyUri() + "\"";
						if (segment.getKeyIv() != null) {
							keyProperty += ",IV=" + segment.getKeyIv();
						}
					}
					bufferedWriter.write("#EXT-X-KEY:" + keyProperty + "\n");
				} else if (keyed) {
					// Ends the key of the segments before, as the source playlist did.
					bufferedWriter.write("#EXT-X-KEY:METHOD=NONE\n");
				}
				keyed = segment.isEncrypted() && segment.getKeyMethod() != null;

				if (segment.isDiscontinuity()) {
					bufferedWriter.write("#EXT-X-DISCONTINUITY\n");
				}
				// The float prints in Java form, so a duration of 10 is written as 10.0.
				bufferedWriter.write("#EXTINF:" + segment.getDuration() + ",\n");

				bufferedWriter.write("http://127.0.0.1:" + proxyPort + "/" + segment.getUrl());
				bufferedWriter.newLine();
			}
			if (playlist.isEndList()) {
				bufferedWriter.write("#EXT-X-ENDLIST");
			}
			bufferedWriter.flush();
			// The finally block closes the writer again; closing a Writer that is already closed
			// has no effect.
			bufferedWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			StreamUtils.closeQuietly(bufferedWriter);
		}
	}
	
	/**
	 * Writes the same format as writeProxyPlaylist but keeps the original URLs. The file is named
	 * hash(playlistUrl).index, the name that load and prefetch look for.
	 */
	public static void writeIndexFile(String playlistUrl, Playlist playlist,String path) {
		BufferedWriter bufferedWriter = null;
		try {
			File directory = new File(path);
			if (!directory.exists()) {
				directory.mkdirs();
			}

			String filename = HashUtils.hash(playlistUrl) + ".index";
			File index = new File(directory, filename);
			bufferedWriter = new BufferedWriter(new FileWriter(index, false));
			bufferedWriter.write("#EXTM3U\n");
			bufferedWriter.write("#EXT-X-VERSION:" + playlist.getVersion() + "\n");
			bufferedWriter.write("#EXT-X-MEDIA-SEQUENCE:" + playlist.getMediaSequence() + "\n");
			bufferedWriter.write("#EXT-X-TARGETDURATION:" + (int) playlist.getTargetDuration() + "\n");

			boolean keyed = false;
			for (Segment segment : playlist.getSegments()) {
				if (segment.isEncrypted() && segment.getKeyMethod() != null) {
					String keyProperty = "METHOD=" + segment.getKeyMethod();
					if (segment.getKeyUri() != null) {
						keyProperty += ",URI=\"" + segment.getKeyUri() + "\"";
						if (segment.getKeyIv() != null) {
							keyProperty += ",IV=" + segment.getKeyIv();
						}
					}
					bufferedWriter.write("#EXT-X-KEY:" + keyProperty + "\n");
				} else if (keyed) {
					// Ends the key of the segments before, as the source playlist did.
					bufferedWriter.write("#EXT-X-KEY:METHOD=NONE\n");
				}
				keyed = segment.isEncrypted() && segment.getKeyMethod() != null;

				if (segment.isDiscontinuity()) {
					bufferedWriter.write("#EXT-X-DISCONTINUITY\n");
				}
				bufferedWriter.write("#EXTINF:" + segment.getDuration() + ",\n");
				bufferedWriter.write(segment.getUrl());
				bufferedWriter.newLine();
			}
			if (playlist.isEndList()) {
				bufferedWriter.write("#EXT-X-ENDLIST");
			}
			bufferedWriter.flush();
			bufferedWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			StreamUtils.closeQuietly(bufferedWriter);
		}	
	}
	/**
	 * Returns true only when the parsed playlist has EXT-X-ENDLIST. A saved index is parsed and
	 * rewritten as a proxy playlist. Otherwise, unless an index or its .temp file exists, the
	 * playlist is downloaded and both files are written.
	 */
	public static boolean prefetch(String playlistUrl){
		int proxyPort;
		String proxyIndexPath;
		try {
			proxyPort = App.getAppDataHelper().getProxyPort();
			String mIndexFileName = HashUtils.hash(playlistUrl) + ".index";
			proxyIndexPath = StoragePaths.cacheDir + File.separator + "proxy";
			File proxyIndexDirectory = new File(proxyIndexPath);
			if (!proxyIndexDirectory.exists()) {
				proxyIndexDirectory.mkdirs();
			}
			File index = new File(proxyIndexDirectory, mIndexFileName);
			InputStream inputStream = null;
			if (index.exists() && index.length() != 0) {
				FileUtils.touchFile(index);
				inputStream = FileUtils.openFileStream(index.getAbsolutePath());
			}
			if (inputStream == null) {
				final String videoPath = StoragePaths.videoDir + File.separator + HashUtils.hash(playlistUrl);
				File videoDirectory = new File(videoPath);
				if (videoDirectory.exists() && videoDirectory.isDirectory()) {
					index = new File(videoDirectory, mIndexFileName);
					if (index.exists() && index.length() != 0) {
						inputStream = FileUtils.openFileStream(index.getAbsolutePath());
					}
				}
			}
			if (inputStream != null){
				Playlist playlist = parse(playlistUrl, inputStream);
				if(playlist != null){
					writeProxyPlaylist(playlistUrl, playlist, proxyPort);
					if (playlist.isEndList()) {
						return true;
					}
				}
				// A saved index that fails to parse or has no ENDLIST also returns false, without
				// going to the network.
				return false;
			}
			File nIndex = new File(proxyIndexDirectory, mIndexFileName);
			File nTemp = new File(proxyIndexDirectory, mIndexFileName + ".temp");
			boolean indexExists = nIndex.exists() && nIndex.length() != 0;
			boolean tempExists = nTemp.exists() && nTemp.length() != 0;
			// Only download when neither an index nor its temp file is there
			if (indexExists || tempExists) {
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		boolean endList = false;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(playlistUrl).openConnection();
			String contentType = connection.getContentType();
			// Only a content type containing mpegurl, or a URL containing .m3u (which also matches
			// .m3u8), is parsed; anything else returns false.
			if ((contentType != null && contentType.toLowerCase().contains("mpegurl")) || playlistUrl.contains(".m3u")) {
				// After connecting, getURL gives the URL reached after any redirect, so relative
				// URIs resolve against it. The index is named by this URL, while the lookups above
				// hash playlistUrl.
				String realUrl = connection.getURL().toString();
				Playlist playlist = parse(realUrl, connection.getInputStream());
				if (playlist != null) {	
					writeIndexFile(realUrl, playlist, proxyIndexPath);
					writeProxyPlaylist(playlistUrl, playlist, proxyPort);
					if (playlist.isEndList()) {
						endList = true;
					}
				}
			}
			connection.disconnect();
		}catch(Exception e){
			e.printStackTrace();
		}
		return endList;
	
	}
    /**
     * Looks for a saved index in the same order as prefetch, but without touching the file. If
     * none is found, it fetches over HTTP with no content-type check and parses against the
     * post-redirect URL. Returns null on IOException or when parse fails. Through parse's
     * recursion, a chain of playlists of playlists is followed.
     */
    public static Playlist load(String playlistUrl){

		try {
			String mIndexFileName = HashUtils.hash(playlistUrl) + ".index";
			final String proxyIndexPath = StoragePaths.cacheDir + File.separator + "proxy";
			File proxyIndexDirectory = new File(proxyIndexPath);
			if (!proxyIndexDirectory.exists()) {
				proxyIndexDirectory.mkdirs();
			}
			File index = new File(proxyIndexDirectory, mIndexFileName);
			InputStream inputStream = null;
			if (index.exists() && index.length() != 0) {
				inputStream = FileUtils.openFileStream(index.getAbsolutePath());
			}
			if (inputStream == null) {
				final String videoPath = StoragePaths.videoDir + File.separator + HashUtils.hash(playlistUrl);
				File videoDirectory = new File(videoPath);
				if (videoDirectory.exists() && videoDirectory.isDirectory()) {
					index = new File(videoDirectory, mIndexFileName);
					if (index.exists() && index.length() != 0) {
						inputStream = FileUtils.openFileStream(index.getAbsolutePath());
					}
				}
			}
			if (inputStream != null){
				return parse(playlistUrl, inputStream);
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(playlistUrl).openConnection();
            InputStream connectionStream = connection.getInputStream();
            String realUrl = connection.getURL().toString();
        	Playlist playlist = parse(realUrl, connectionStream);
    	    return playlist;

		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	

	/**
	 * Also requires the pattern to have exactly one group; groupCount depends on the pattern, not
	 * on the match, so methodPattern, which has two groups, would always give null here.
	 */
	private static String findSingleGroup(String string, Pattern pattern) {
		if (pattern == null) {
			return null;
		}
		Matcher matcher = pattern.matcher(string);
		if (matcher.find() && matcher.groupCount() == 1) {
			return matcher.group(1);
		}
		return null;

	}


}
