/*
 * Supplies no extra headers: headersFor returns a new, empty, mutable map for every URL.
 */
package cn.zalnevik.headers;

import java.util.HashMap;
import java.util.Map;

public class DefaultHeaderSource implements HeaderSource {
	@Override
	public Map<String, String> headersFor(String url) {
		return new HashMap<>();
	}
}
