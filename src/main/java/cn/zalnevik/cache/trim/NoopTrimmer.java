package cn.zalnevik.cache.trim;

import java.io.File;

/**
 * Cache trimmer that doesn't trim the cache.
 */
public class NoopTrimmer implements CacheTrimmer {

    @Override
    public void trim(File file) {
    }

}
