/*
 * Empty marker interface with no methods; DefaultTrimMarker implements it.
 */
package cn.zalnevik.cache.trim;

public interface TrimMarker {
}
