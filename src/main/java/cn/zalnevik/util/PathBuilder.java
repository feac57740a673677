/*
 * Builds a per-domain path under the resource directory, named by the hash of the domain.
 */
package cn.zalnevik.util;

import cn.zalnevik.config.StoragePaths;

public class PathBuilder {
    public static String buildPath(String domain) {
        return StoragePaths.resDir + "/" + HashUtils.hash(domain);
    }
}
