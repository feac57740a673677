/*
 * Contract for a store of media cache entries, looked up and written by string key.
 */
package cn.zalnevik.cache2;

import cn.zalnevik.media.cache.CacheEntry;

public interface Cache {

    CacheEntry get(String cacheKey);

    void put(String cacheKey, CacheEntry entry);
}
