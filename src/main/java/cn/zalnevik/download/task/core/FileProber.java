/*
 * Finds a URL's length and whether it can be fetched in ranges. A positive length stored in the
 * hub is trusted without a request and marks ranges as supported. Otherwise a GET with Range
 * bytes=0- is sent: a 206 reply sets range support and saves the length, a 200 reply gives the
 * length only. Any other status or an exception leaves length 0 and no range support.
 */
package cn.zalnevik.download.task.core;

import cn.zalnevik.App;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件信息获取
 * 包含文件是否支持分段下载，文件长度
 */

public class FileProber {

    /**
     * 通过指定地址，获取FIle的信息
     * @param url 获取的地址
     * @return File信息 {@link FileInfo}
     */
    public static FileInfo probe(String url) {
        HttpURLConnection conn = null;
        FileInfo info = new FileInfo(false, 0);
        // A length is only saved on the 206 path below, so a stored value implies that the server
        // supports ranges.
        long l = App.getComponentHub().getStoredLength(url);
        if (l > 0) {
            info.setRangeSupported(true);
            info.setLength(l);
            return info;
        }
        try {
            URL u = new URL(url);
            conn = (HttpURLConnection) u.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setRequestProperty("Accept-Ranges", "bytes");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestProperty("Range", "bytes=0-");
            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK || conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                // getContentLengthLong returns -1 when the length header is absent, and
                // DownloadTask treats that as unknown.
                info.setLength(conn.getContentLengthLong());
                if (conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                    // 保存文件的长度
                    App.getComponentHub().saveLength(url, conn.getContentLengthLong());
                    info.setRangeSupported(true);
                } else {
                    info.setRangeSupported(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return info;
    }
}
