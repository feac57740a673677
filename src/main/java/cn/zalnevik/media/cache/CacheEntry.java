package cn.zalnevik.media.cache;

/**
 * A cached response body with its content type.
 */
public class CacheEntry {
    public final byte[] data;
    public final String contentType;

    public CacheEntry(byte[] data, String contentType) {
        this.data = data;
        this.contentType = contentType;
    }
}
