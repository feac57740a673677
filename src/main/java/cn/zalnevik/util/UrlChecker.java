/*
 * Classifies URLs by scheme. getScheme reduces a URL to its scheme plus the colon, and the
 * is*Scheme methods look that result up in the SchemeSets sets. The remaining checks test fixed
 * prefixes and return false for null.
 */
package cn.zalnevik.util;

import cn.zalnevik.config.SchemeSets;

public class UrlChecker {

    public static String getScheme(String url) {
        if (null == url) {
            url = "";
        } else if (url.contains(":")) {
            String[] urlSet = url.split(":");
            url = urlSet[0] + ":";
        }
        return url;
    }


    public static boolean isAllowedScheme(String url) {
        url = getScheme(url);
        return SchemeSets.allowedSchemes.contains(url);
    }

    public static boolean isBlockedScheme(String url) {
        url = getScheme(url);
        return SchemeSets.blockedSchemes.contains(url);
    }

    public static boolean isInternalScheme(String url) {
        url = getScheme(url);
        return SchemeSets.internalSchemes.contains(url);
    }

    public static boolean isFileUrl(String url) {
        return url != null && url.startsWith("file:");
    }

    public static boolean isHttpUrl(String url) {
        return url != null && (url.startsWith("http:") || url.startsWith("https:"));
    }

    public static boolean isHttpsUrl(String url) {
        return url != null && url.startsWith("https:");
    }

    public static boolean isJavascriptUrl(String url) {
        return url != null && url.startsWith("javascript:");
    }

    public static boolean isMetaUrl(String url) {
        return url != null && url.startsWith("meta:");
    }
}
