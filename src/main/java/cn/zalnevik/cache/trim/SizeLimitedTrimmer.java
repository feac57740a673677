package cn.zalnevik.cache.trim;

import java.io.File;

/**
 * Cache trimmer that keeps the total size of cached files at most a specified amount.
 */
public class SizeLimitedTrimmer extends FileCacheTrimmer {
    private final long maxSize;

    /**
     * @param maxSize the maximum size of disk cached files in bytes
     */
    public SizeLimitedTrimmer(long maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("Max size must be positive number!");
        }
        this.maxSize = maxSize;
    }

    @Override
    protected boolean shouldKeep(File file, long totalSize, int count) {
        return totalSize <= maxSize;
    }
}
