/*
 * Derives one flavor tag from the app's package name into appType, once, when the class loads. The
 * is* checks compare against that tag. Types are tried in array order and the first substring hit
 * wins, so "bookdownloader" is matched before "downloader". No hit leaves "", and then every check
 * is false.
 */
package cn.zalnevik.util;

import cn.zalnevik.App;

import java.util.Objects;

public class AppFlavor {
    public static final String appType = detectAppType();

    public static String detectAppType() {
        String packageName = App.getAppContext().getPackageName();
        String[] types = {"browser", "reader", "bookdownloader", "downloader", "player"};
        for (String type : types) {
            if (packageName.contains(type)) {
                return type;
            }
        }
        return "";
    }

    public static boolean isBookDownloader() {
        return Objects.equals("bookdownloader", appType);
    }

    public static boolean isBrowser() {
        return Objects.equals("browser", appType);
    }

    public static boolean isDownloader() {
        return Objects.equals("downloader", appType);
    }

    public static boolean isReaderApp() {
        // The bookdownloader flavor also counts as a reader.
        return isBookDownloader() || Objects.equals("reader", appType);
    }
}
