/*
 * Builds a multipart/form-data POST by hand over HttpURLConnection and returns the response body
 * as text. postMultipart writes one form field per map entry, then a single file part named "file"
 * that carries the raw bytes, then the closing boundary. It reads the reply only after the output
 * stream is closed. uploadWebApp packs a WebAppInfo's fields, plus account and device values, into
 * that map. It sends the app serialized by BackupManager as the file body and turns the server's
 * reply into a boolean.
 */
package cn.zalnevik.helper;

import cn.zalnevik.sync.BackupManager;
import cn.zalnevik.sync.DeviceInfo;
import cn.zalnevik.model3.WebAppInfo;
import cn.zalnevik.util.StreamUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class MultipartUploader {

    /**
     * Returns the response lines joined with no separator, or null when any exception occurs while
     * connecting, writing or reading; cleanup runs in either case. A null fileName is sent as an
     * empty name and null contents as an empty body, rather than failing.
     */
    public String postMultipart(String url, String fileName, Map<String, String> params,
                                byte[] contents) {
        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        BufferedReader reader = null;
        try {
            if (fileName == null) {
                fileName = "";
            }
            if (contents == null) {
                contents = new byte[0];
            }
            // The boundary is "=========" plus the current time in milliseconds, so it changes on
            // each call. Nothing here escapes the field values or file bytes, so the boundary must
            // not appear inside them.
            String boundary = String.format("=========%s", System.currentTimeMillis());
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true); // 使用 URL 连接进行输出
            conn.setDoInput(true); // 使用 URL 连接进行输入
            conn.setUseCaches(false); // 忽略缓存
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + boundary);

            // 发送请求参数
            dos = new DataOutputStream(conn.getOutputStream());
            // Each part opens with "--", the boundary and CRLF, and the same bytes are reused for
            // every field. String.getBytes() here and below uses the platform default charset.
            String prefix = "--" + boundary + "\r\n";
            byte[] pBytes = prefix.getBytes();
            if (params != null && params.size() > 0) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    // A null value is formatted as the text "null". Each field ends with CRLF so
                    // that the next delimiter starts on its own line.
                    String item = String.format("Content-Disposition: form-data; " +
                            "name=\"%s\"\r\n\r\n%s\r\n", key, value);
                    byte[] iBytes = item.getBytes();
                    dos.write(pBytes);
                    dos.write(iBytes);
                }
            }
            StringBuilder sb = new StringBuilder();
            sb.append("--");
            sb.append(boundary);
            sb.append("\r\n");
            sb.append("Content-Disposition: form-data;name=\"file\";filename=\"");
            sb.append(fileName);
            sb.append("\"\r\n");
            sb.append("Content-Type:application/octet-stream\r\n\r\n");

            byte[] data = sb.toString().getBytes();
            dos.write(data);
            dos.write(contents);
            // After the file bytes the body ends with CRLF, CRLF, "--boundary--" and a final CRLF.
            dos.write("\r\n".getBytes());

            byte[] end_data = ("\r\n--" + boundary + "--\r\n").getBytes();// 数据结束标志
            dos.write(end_data);
            dos.flush();
            // The output is flushed and closed before getInputStream, which is the call that sends
            // the buffered request and waits for the reply.
            dos.close();

            StringBuilder builder = new StringBuilder();
            reader = new BufferedReader(new InputStreamReader(
                    conn.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            StreamUtils.closeQuietly(reader);
            StreamUtils.closeQuietly(dos);
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    public boolean uploadWebApp(WebAppInfo info, String mod, String password) {
        // The file name comes from the app id and version; for example, id 12 and version 3 give
        // "12-3.wa".
        String fileName = info.id + "-" + info.version + ".wa";
        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(info.id));
        params.put("type", String.valueOf(info.type));
        params.put("name", info.name);
        params.put("home", info.home);
        params.put("version", String.valueOf(info.version));
        params.put("host", info.host);
        params.put("author", info.author);
        params.put("icon", info.icon);
        params.put("brief", info.brief);
        params.put("js", String.valueOf(info.js));
        params.put("html", String.valueOf(info.html));
        params.put("mod", mod);
        params.put("password", password);
        // minapi is this install's own versionCode, as read from DeviceInfo.
        params.put("minapi", String.valueOf(DeviceInfo.getInstance().getVersionCode()));
        String json = BackupManager.getInstance().webAppJsonString(info);
        byte[] contents = json.getBytes();
        // length is the byte count of the JSON in the default charset, which can be larger than
        // its character count for non-ASCII text.
        params.put("length", String.valueOf(contents.length));
        String url = "http://browser-vendor.example:8080/Downloader/PutWebApp";
        // Boolean.valueOf is true only for a reply equal to "true", ignoring case. A null reply
        // from a failed request, or any other text, gives false. The upload goes through a new
        // MultipartUploader rather than this instance.
        boolean result = Boolean.valueOf(new MultipartUploader().postMultipart(url, fileName, params,
                contents));
        return result;
    }
}
