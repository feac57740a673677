package cn.zalnevik.cache2;

import cn.zalnevik.media.cache.CacheEntry;

/**
 * A cache that doesn't cache anything.
 */
public class NoOpCache implements Cache {

    @Override
    public CacheEntry get(String cacheKey) {
        // Always a miss. Every lookup behaves as if nothing was ever stored.
        return null;
    }

    @Override
    public void put(String cacheKey, CacheEntry entry) {
        // NOOP
    }
}
