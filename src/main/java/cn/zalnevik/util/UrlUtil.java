/*
 * Provides string helpers for URLs: percent-encoding and decoding, extraction of host, root domain
 * and file name, and prefix tests for the app's own schemes (meta:, catalog:, read:, image:,
 * picture:) as well as http and file. Most tests return false for null. getHost and
 * stripCustomPrefix turn the custom forms into hosts or plain addresses. isBareHostPrefix tells
 * whether typed text is still only the beginning of a scheme or a www prefix.
 */
package cn.zalnevik.util;

import android.text.TextUtils;
import android.webkit.URLUtil;

import cn.zalnevik.App;
import cn.zalnevik.R;
import cn.zalnevik.sync.config.AppConfig;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlUtil {
    /**
     * Holds every prefix a user could type on the way to "http:/" or "https:/"; isBareHostPrefix
     * uses it to spot input that is not yet a host. It is a raw HashSet filled by an instance
     * initializer.
     */
    public final static HashSet httpPrefixes = new HashSet() {
        {
            add("h");
            add("ht");
            add("htt");
            add("http");
            add("https");
            add("http:");
            add("https:");
            add("http:/");
            add("https:/");
        }
    };

    public final static HashSet wwwPrefixes = new HashSet() {
        {
            add("w");
            add("ww");
            add("www");
            add("www.");
            add("m");
            add("m.");
        }
    };

    public static String decodeUrl(String url) {
        try {
            // On a decoding error the input is returned unchanged; encodeUrl behaves the same way.
            url = URLDecoder.decode(url, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    public static String encodeUrl(String urlString) {
        try {
            urlString = URLEncoder.encode(urlString, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return urlString;
    }

    public static String getFileName(String url) {
        // A URL that embeds another URL after "=" is named after the outer URL's host instead of
        // being guessed by URLUtil.
        if (containsEmbeddedUrl(url)) {
            return UrlUtil.getHost(url);
        }
        return URLUtil.guessFileName(url, "", "");
    }

    public static String getHost2(String url) {
        return getHost(url);
    }

    public static String getHost(String domainUrl) {
        if (domainUrl == null) return "";
        // Text without a colon is taken to be a host already.
        if (!domainUrl.contains(":")) return domainUrl;

        // For meta: URLs the host is the text between "meta:" and the first slash, e.g.
        // "meta:bookmark/x" gives "bookmark".
        if (domainUrl.indexOf("meta:") == 0) {
            int pos = domainUrl.indexOf("/");
            if (pos > 0) {
                domainUrl = domainUrl.substring(0, pos);
            }
            domainUrl = domainUrl.substring(5);
        } else {
            try {
                URL url = new URL(domainUrl);
                domainUrl = url.getHost();
            } catch (MalformedURLException e) {
                return "";
            }
        }
        return domainUrl;
    }

    public static String getLastPathSegment(String path) {
        String[] paths = path.split("/");
        // A path made only of slashes splits to an empty array. Otherwise the last segment is
        // percent-decoded, e.g. "a/b%20c" gives "b c".
        if (paths.length == 0) return "";
        return decodeUrl(paths[paths.length - 1]);
    }


    /**
     * 判断是否为IP地址
     */
    public static boolean isIpAddress(String url) {
        if (TextUtils.isEmpty(url)) return false;
        int length = url.length();
        if (length < 7 || length > 15) return false;
        String rexp = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";
        Pattern pat = Pattern.compile(rexp);
        Matcher mat = pat.matcher(url);
        return mat.matches();
    }

    public static String getRootDomain(String url) {
        if (url.contains(":")) {
            url = UrlUtil.getHost(url);
        }
        // Empty strings and IP addresses are returned as they are.
        if (TextUtils.isEmpty(url) || isIpAddress(url)) {
            return url;
        } else {
            String[] urls = url.split("\\.");
            int size = urls.length;
            // A name with fewer than three labels is returned whole. Otherwise the last two labels
            // are kept, e.g. "a.b.example.com" gives "example.com".
            if (size < 3) {
                return url;
            } else {
                return urls[size - 2] + "." + urls[size - 1];
            }
        }
    }


    public static String slashToDash(String url) {
        return url.replace("/", "-");
    }

    public static boolean isAddMeta(String url) {
        return "meta:add".equals(url);
    }

    public static boolean isAppSchemeAlt(String url) {
        return url != null && url.startsWith(App.getAppContext().getString(R.string.app_scheme_alt));
    }

    public static boolean isHttpOrFileUrl(String url) {
        return url != null && (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("file:"));
    }

    public static boolean isAppScheme(String url) {
        return url != null && url.startsWith(App.getAppContext().getString(R.string.app_scheme));
    }

    public static boolean isHttpPrefix(String url) {
        return url != null && url.startsWith("http");
    }

    /**
     * A web address that is not itself a media file: the media has to be found in its page.
     */
    public static boolean needsSniffing(String url) {
        return isHttpPrefix(url) && !FileTypes.isMedia(url);
    }


    public static boolean isBookmarkMeta(String url) {
        return "meta:bookmark".equals(url);
    }

    public static boolean isBookmarkMetaPrefix(String url) {
        return url != null && url.startsWith("meta:bookmark");
    }

    public static boolean isMetaFileUrl(String url) {
        return url != null && url.startsWith("file:///meta");
    }


    public static boolean containsEmbeddedUrl(String url) {
        return url != null && (url.contains("=http:") || url.contains("=https:"));
    }


    public static boolean isCatalogUrl(String url) {
        return url != null && url.startsWith("catalog:");
    }

    public static boolean isReadUrl(String url) {
        return url != null && url.startsWith("read:");
    }

    public static boolean isHomeUrl(String url) {
        return "meta:home".equals(url);
    }

    public static boolean isImageUrl(String url) {
        return url != null && url.startsWith("image:");
    }

    public static boolean isOfflineUrl(String url) {
        // With the console enabled every URL counts; otherwise only http, https and file URLs do.
        return AppConfig.getInstance().isConsoleEnabled() || UrlUtil.isHttpOrFileUrl(url);
    }


    public static boolean isPictureUrl(String url) {
        return url != null && url.startsWith("picture:");
    }

    public static boolean isSpecialUrl(String url, String scheme) {
        // The two app-scheme checks test the scheme argument, while the other checks test the full
        // url.
        return UrlUtil.isCatalogUrl(url) || UrlUtil.isReadUrl(url)
                || UrlUtil.isAppSchemeAlt(scheme) || UrlUtil.isImageUrl(url)
                || UrlUtil.isPictureUrl(url) || UrlUtil.isAppScheme(scheme);
    }

    public static String stripCustomPrefix(String url) {
        if (UrlUtil.isHttpOrFileUrl(url)) {
            return url;
        }
        // replace removes each prefix wherever it occurs, not only at the start.
        url = url.replace("catalog:", "");
        url = url.replace("read:", "");
        url = url.replace("image:", "");
        url = url.replace("document:", "");
        url = url.replace("picture:", "");
        return url;
    }

    public static String toHttpUrl(String url) {
        return "http://" + url;
    }

    public static boolean isTrustedUrl(String domain, String path) {
        // True when the domain's host is the vendor host or one of its subdomains, when the domain
        // is not an http or file URL, or when the path starts with the app scheme string.
        return isVendorHost(UrlUtil.getHost(domain)) || !UrlUtil.isHttpOrFileUrl(domain) || path.startsWith(ResourceUtil.getStringById(R.string.app_scheme));
    }

    private static boolean isVendorHost(String host) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        String lower = host.toLowerCase(Locale.ROOT);
        // Matches the host itself or any subdomain, ignoring case.
        return lower.equals("appvendor.example") || lower.endsWith(".appvendor.example");
    }

    public static boolean isBareHostPrefix(String urlString) {
        if (TextUtils.isEmpty(urlString)) {
            // Empty input counts as a bare prefix.
            return true;
        }
        boolean hasScheme = urlString.contains("://");
        if (hasScheme) {
            urlString = urlString.substring(urlString.indexOf("://") + 3);
        }
        return (!hasScheme && httpPrefixes.contains(urlString)) || wwwPrefixes.contains(urlString);
    }
}
