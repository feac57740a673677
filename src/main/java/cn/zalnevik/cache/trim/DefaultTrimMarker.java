package cn.zalnevik.cache.trim;

/**
 * Default implementation for the {@link TrimMarker} interface.
 */
public class DefaultTrimMarker implements TrimMarker {
}
