/*
 * Maps a URL to a map of header names to header values.
 */
package cn.zalnevik.headers;

import java.util.Map;

public interface HeaderSource {
	Map<String, String> headersFor(String url);
}
