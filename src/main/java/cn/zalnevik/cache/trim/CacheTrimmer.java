package cn.zalnevik.cache.trim;

import java.io.File;

/**
 * Interface which represents the handler for trimming the cache.
 */
public interface CacheTrimmer {

    /**
     * Trims the cache directory that holds the given file.
     * 
     * @param file a file of the cache.
     */
    void trim(File file);
}
