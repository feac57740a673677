/*
 * Public mutable pair of strings, set once by the constructor.
 */
package cn.zalnevik.button;

public class KeyValue {
	public String key;
	public String value;

	public KeyValue(String thumbnail, String icon) {
		this.key = thumbnail;
		this.value = icon;
	}
}
