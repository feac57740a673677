/*
 * Holds three fixed sets of URL scheme prefixes, each stored with its trailing colon, grouped as
 * allowed, blocked and internal.
 */
package cn.zalnevik.config;

import java.util.HashSet;

public class SchemeSets {
    /**
     * Entries include the colon, so a lookup must use the scheme text up to and including it, such
     * as "https:" rather than "https".
     */
    public static final HashSet allowedSchemes = new HashSet() {
        {
            add("http:");
            add("https:");
            add("file:");
            add("ftp:");
            add("chrome-error:");
            add("about:");
            add("content:");
        }
    };
    public static final HashSet blockedSchemes = new HashSet() {
        {
            add("javascript:");
            add("data:");
            add("script:");
        }
    };

    public static final HashSet internalSchemes = new HashSet() {
        {
            add("meta:");
            add("picture:");
            add("show:");
            add("read:");
            add("image:");
            add("catalog:");
            add("document:");
        }
    };

    static {
        new HashSet() {
            {
                add("read:");
                add("image:");
                add("catalog:");
            }
        };
    }
}
