/*
 * Runs one network fetch for a page script on a background thread and reports back to the page
 * with JavaScript calls through callback.evaluateOnUiThread, each tagged with requestId. The body
 * comes from a ResourceStore entry when one exists, otherwise from disk for file URLs, otherwise
 * from an HttpURLConnection carrying headers from the JSON options. An HTTP fetch first reports
 * status and headers through metax.util.net._onloadstart, then the Base64 body through _onload.
 * release may run on another thread, so the released flag and the connection are volatile and
 * checked on both sides.
 */
package cn.zalnevik.web;

import android.util.Base64;

import cn.zalnevik.database.ResourceStore;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.StreamUtils;
import cn.zalnevik.util.UrlChecker;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetRequest {

    /**
     * Echoed as the first argument of every page callback so the script can match replies to
     * requests.
     */
    private long requestId;
    private BrowserWebView callback;
    private volatile boolean released;
    /**
     * Published by the fetch thread so that release, running on another thread, can disconnect it.
     */
    private volatile HttpURLConnection connection;

    public NetRequest(long requestId, BrowserWebView callback){
        this.requestId = requestId;
        this.callback = callback;
    }

    public void fetch(final String url, final String options){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> headerMap = new HashMap<>();
                // When true, the request only reports response info; no body is read and _onload
                // is never called.
                boolean disconnect = false;
                try {
                    JSONObject jsonObject = new JSONObject(options);

                    if (jsonObject.has("requestHeaders")) {
                        // Here requestHeaders must be a real JSON array of objects with key and
                        // value; a repeated key keeps its last value.
                        JSONArray jsonArray = jsonObject.getJSONArray("requestHeaders");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            String key = object.getString("key");
                            String value = object.getString("value");
                            headerMap.put(key, value);
                        }
                    }

                    if (jsonObject.has("disconnect")) {
                        disconnect = jsonObject.getBoolean("disconnect");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                InputStream inputStream = null;

                ResourceStore resourceStore = ResourceStore.getInstance();

                // A stored resource takes priority, so no network request is made for URLs found
                // there.
                ResourceResponse response = resourceStore.open2(url);
                if (response != null) {
                    inputStream = response.stream;
                } else {

                    if (UrlChecker.isFileUrl(url)) {
                        inputStream = FileUtils.openFileStream(FileUtils.cleanPath(url));
                    } else {
                        try {
                            URL url1 = new URL(url);
                            connection = (HttpURLConnection) url1.openConnection();
                            // release may have run before connection was assigned; checking after
                            // the assignment means either this check sees the flag or release sees
                            // the connection. An aborted request returns here without any
                            // callback.
                            if (released) {
                                connection.disconnect();
                                return;
                            }
                            for (Map.Entry<String, String> entry : headerMap.entrySet()) {
                                connection.setRequestProperty(entry.getKey(), entry.getValue());
                            }
                            // Only the connect timeout is set, at 2000 ms.
                            connection.setConnectTimeout(2000);
                            connection.connect();
                            // Reading response info triggers the request, so _onloadstart is sent
                            // before the body is read.
                            sendResponseInfo(connection);
                            if (!disconnect) {
                                inputStream = connection.getInputStream();
                            } else {
                                connection.disconnect();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                }

                String result = null;
                // A null result, from a failed open or read, still reaches the page as
                // _onload(id,null).
                if (!disconnect) {
                    byte[] allBytes = StreamUtils.readAllBytes(inputStream);
                    if (allBytes != null) {
                        // NO_WRAP keeps the text on one line for the JS string literal; for
                        // example the bytes of "ABC" become QUJD.
                        result = Base64.encodeToString(allBytes, Base64.NO_WRAP);
                    }
                    notifyLoaded(result);
                } else if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }).start();
    }

    private void sendResponseInfo(HttpURLConnection connection) {
        try {
            int responseCode = connection.getResponseCode();
            // getContentLength gives -1 when the length is unknown, and getLastModified gives 0
            // when the header is absent.
            int contentLength = connection.getContentLength();
            String contentType = connection.getContentType();
            long lastModified = connection.getLastModified();
            String contentEncoding = connection.getContentEncoding();
            JSONObject jsonInfo = new JSONObject();
            jsonInfo.put("responseCode", responseCode);
            jsonInfo.put("contentLength", contentLength);
            jsonInfo.put("contentType", contentType);
            jsonInfo.put("contentEncoding", contentEncoding);
            jsonInfo.put("lastModified", lastModified);

            JSONArray array = new JSONArray();
            Map<String, List<String>> headerFields = connection.getHeaderFields();
            for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
                List<String> values = entry.getValue();
                // Only the first value of each header is kept, so repeated headers such as several
                // Set-Cookie lines are reduced to one.
                if (values != null && values.size() != 0) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("key", entry.getKey());
                    jsonObject.put("value", values.get(0));
                    array.put(jsonObject);
                }
            }
            jsonInfo.put("responseHeaders", array);
            // Base64 keeps quotes and newlines in header values from breaking the single-quoted
            // argument in the script call.
            String msg = Base64.encodeToString(jsonInfo.toString().getBytes(), Base64.NO_WRAP);
            callback.evaluateOnUiThread(String.format("metax.util.net._onloadstart(%d,'%s');", requestId, msg));
        } catch (Exception e){
            e.printStackTrace();
        }
    }



    // An aborted request stops its connection and calls the page back no more.
    public void release(){
        // The flag is set before the connection is read, pairing with the check in fetch so an
        // abort cannot fall between them.
        released = true;
        // Copied to a local so the null check and disconnect act on the same connection.
        HttpURLConnection current = connection;
        if (current != null) {
            current.disconnect();
        }
    }

    private void notifyLoaded(String result) {
        // A released request never calls _onload, even if its read finished or failed because of
        // the disconnect.
        if (released) {
            return;
        }
        // The result is Base64 text, which has no quotes, so wrapping it in single quotes yields a
        // valid JS string, for example _onload(7,'QUJD').
        callback.evaluateOnUiThread(String.format("metax.util.net._onload(%d,%s);", requestId,
                result == null ? "null" : "'" + result + "'"));
    }
}
