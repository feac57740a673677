package cn.zalnevik.util;

import cn.zalnevik.database.ResourceStore;
import cn.zalnevik.web.ResourceResponse;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Streams for bundled ({@code file:///meta...}, web-app resources) and http(s) urls. Every method
 * returns null on failure.
 */
public class AssetUtils {
    public static InputStream openAsset(String url) {
        try {
            // Any exception from the store is swallowed, and both a missing response and a failure
            // give null.
            ResourceResponse response = ResourceStore.getInstance().open2(url);
            return response == null ? null : response.stream;
        } catch (Exception e) {
            return null;
        }
    }

    public static InputStream openStream(String url) {
        if (url == null) {
            return null;
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return openUrl(url);
        }
        return openAsset(url);
    }

    public static InputStream openScript(String url) {
        return openStream(url);
    }

    public static InputStream openUrl(String url) {
        return openUrl(url, null);
    }

    public static InputStream openUrl(String url, HashMap<String, String> headers) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Both the connect and the read time out after 15 seconds. A timeout ends in the catch
            // block and gives null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            // getResponseCode performs the request. Any 4xx or 5xx status closes the connection
            // and gives null instead of an error body.
            if (connection.getResponseCode() >= 400) {
                connection.disconnect();
                return null;
            }
            return connection.getInputStream();
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] fetchBytes(String url) {
        // A null stream from openStream, for a null url or a failed open, is passed on to
        // readAllBytes.
        return StreamUtils.readAllBytes(openStream(url));
    }
}
