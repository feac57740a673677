/*
 * Builds the app's web page addresses from one base URL whose path segment is the app type from
 * AppFlavor, so each flavor gets its own about, help, donate, VIP and update pages.
 */
package cn.zalnevik.config;

import cn.zalnevik.util.AppFlavor;

import java.util.HashSet;

public class UrlConstants {
    /**
     * Ends with a slash, so each name below is appended directly as the last path segment.
     */
    private static final String baseUrl = "http://app.example/" + AppFlavor.appType + "/";
    public static final String aboutUrl = baseUrl + "about";
    public static final String helpUrl = baseUrl  + "help.html";
    public static final String donateUrl = baseUrl + "donate.html";
    public static final String vipUrl = baseUrl + "vip.html";
    public static final String updateUrl = baseUrl + "update.xml";

    static {
        new HashSet() {
            {
                add("meta:download");
                add("meta:video");
                add("meta:picture");
                add("meta:page");
                add("meta:audio");
            }
        };

        new HashSet() {
            {
                add("meta:bookmark");
                add("meta:history");
            }
        };
    }
}
