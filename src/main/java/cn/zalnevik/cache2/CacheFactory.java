/*
 * Static factory choosing between a cache that stores nothing and a disk-backed cache built from
 * an Android context.
 */
package cn.zalnevik.cache2;

import android.content.Context;

public class CacheFactory {

    public static Cache createNoOpCache() {
        return new NoOpCache();
    }

    public static Cache createCache(Context context) {
        return new DiskCache(context);
    }
}
