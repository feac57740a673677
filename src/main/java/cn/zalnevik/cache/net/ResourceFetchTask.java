/*
 * Fetches one resource on a background thread and hands it to page script in a WebView.
 * doInBackground takes a URL and a JSON header list and tries ResourceStore first, then a local
 * stream for file URLs, then an HTTP connection; it reads the whole stream and Base64-encodes it.
 * onPostExecute runs on the UI thread and calls metax.util.net._callback with the callback id, a
 * JSON description of the HTTP response, and the body. Each of the last two is passed as an
 * escaped single-quoted string or as null.
 */
package cn.zalnevik.cache.net;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Base64;

import cn.zalnevik.database.ResourceStore;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.StreamUtils;
import cn.zalnevik.util.UrlChecker;
import cn.zalnevik.web.BrowserWebView;
import cn.zalnevik.web.ResourceResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceFetchTask extends AsyncTask<String, String, String[]> {

    /**
     * Passed back unchanged as the first argument of the script callback.
     */
    private long callbackId;
    /**
     * Held strongly until onPostExecute runs, because the script is evaluated in this view.
     */
    @SuppressLint("StaticFieldLeak")
    private BrowserWebView webView;

    public ResourceFetchTask(long callbackId, BrowserWebView webView) {
        this.callbackId = callbackId;
        this.webView = webView;

    }

    /**
     * Expects a connected connection. Any exception, such as getResponseCode failing, returns
     * null, and the callback then passes null. contentLength is -1 when unknown, and lastModified
     * is 0 when the header is absent.
     */
    private String buildResponseInfo(HttpURLConnection connection) {
        try {
            int responseCode = connection.getResponseCode();
            int contentLength = connection.getContentLength();
            String contentType = connection.getContentType();
            long lastModified = connection.getLastModified();
            String contentEncoding = connection.getContentEncoding();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("responseCode", responseCode);
            jsonObject.put("contentLength", contentLength);
            jsonObject.put("contentType", contentType);
            jsonObject.put("contentEncoding", contentEncoding);
            jsonObject.put("lastModified", lastModified);
            if (responseCode == 301 || responseCode == 302) {
                String location = connection.getHeaderField("Location");
                if (location != null) {
                    jsonObject.put("location", location);
                }
            }
            return jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private HashMap<String, String> parseHeaders(String headers) {
        HashMap<String, String> options = new HashMap<>();
        if (headers != null) {
            try {
                JSONArray jsonArray = new JSONArray(headers);
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String key = jsonObject.getString("key");
                    String value = jsonObject.getString("value");
                    options.put(key, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return options;
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    private static String escapeForScript(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes must be doubled first, or the backslashes added by the later replacements
        // would be doubled too. Example: a'b becomes a\'b. U+2028 and U+2029 are escaped because
        // older JavaScript treats them as line terminators inside string literals.
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    @Override
    protected String[] doInBackground(String... strings) {
        // Exactly two parameters are read: the URL and the header JSON, which may be null. Fewer
        // than two throws ArrayIndexOutOfBoundsException.
        String url = strings[0], headers = strings[1];
        ResourceResponse response = ResourceStore.getInstance().open2(url);
        InputStream inputStream = null;
        // A store hit whose stream is null still falls through to the network for a non-file URL.
        if(response != null) {
            inputStream = response.stream;
        }else if(UrlChecker.isFileUrl(url)) {
            inputStream = FileUtils.openFileStream(FileUtils.cleanPath(url));
        }
        // Set only on the network path, so store and file results send null as the first callback
        // argument.
        String responseInfo = null;
        // Only http(s) is fetched over the network; a stream from the store or a file is kept.
        if (inputStream == null && !UrlChecker.isFileUrl(url)) try {
            URL website = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) website.openConnection();
            HashMap<String, String> options = parseHeaders(headers);
            for (Map.Entry<String, String> entry : options.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            // 2000 ms applies only to connecting; reads keep the connection's default timeout.
            connection.setConnectTimeout(2000);
            connection.connect();
            // Built before getInputStream, which throws for 4xx and 5xx codes, so the status still
            // reaches the page when the body read fails.
            responseInfo = buildResponseInfo(connection);
            inputStream = connection.getInputStream();
        } catch (IOException e) {
            // The response info already captured is still returned; only the body stays null.
            e.printStackTrace();
        }
        byte[] data = StreamUtils.readAllBytes(inputStream);
        // Flag 0 is Base64.DEFAULT, which wraps lines every 76 characters; escapeForScript later
        // turns those breaks into \n escapes.
        String base64 = data != null ? Base64.encodeToString(data, 0) : null;
        return new String[]{
                responseInfo,
                base64
        };
    }

    @SuppressLint("DefaultLocale")
    @Override
    protected void onPostExecute(String[] result) {
        // Example: id 7, no response info and body QUJD plus Base64's trailing newline give
        // metax.util.net._callback(7,null,'QUJD\n') with a literal backslash-n.
        String script = String.format("metax.util.net._callback(%d,%s,%s)",
                                      callbackId,
                                      result[0] == null ? "null" : "'" + escapeForScript(result[0]) + "'",
                                      result[1] == null ? "null" : "'" + escapeForScript(result[1]) + "'");
        // No result callback is passed, so the script's return value is discarded.
        webView.evaluateJavascript(script, null);
    }
}
