package cn.zalnevik.data.local;

import android.content.Context;

import cn.zalnevik.cache.trim.CacheTrimmer;
import cn.zalnevik.cache.trim.SizeLimitedTrimmer;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.util.HashUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 本地代理服务器，监听 127.0.0.1
 * 请求 GET /<完整地址>：缓存目录 proxy/<hash(地址)> 中存在时直接返回（代理播放列表和已缓存的分段），
 * 否则从网络获取，边转发边保存到缓存中
 */
public class AppDataHelper {
    // 缓存目录的最大容量
    private static final long MAX_CACHE_SIZE = 512L * 1024 * 1024;

    private Context context;
    private ServerSocket serverSocket;
    /**
     * The cached pool grows to one thread per connection being handled at once and reuses idle
     * threads.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Built with the 512 MiB limit (536,870,912 bytes) and called with the file after each cache
     * hit and after each completed store.
     */
    private CacheTrimmer trimmer = new SizeLimitedTrimmer(MAX_CACHE_SIZE);

    public AppDataHelper(Context context) {
        this.context = context;
        try {
            // Port 0 lets the system choose a free port, and 16 is the accept backlog. If binding
            // throws, serverSocket stays null, no accept thread starts, and getProxyPort returns
            // 0.
            serverSocket = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    acceptLoop();
                }
            }, "proxy-server");
            // As a daemon, the accept thread doesn't keep the process alive.
            thread.setDaemon(true);
            thread.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getProxyPort() {
        return serverSocket == null ? 0 : serverSocket.getLocalPort();
    }

    public String getProxyUrl(String url) {
        return "http://127.0.0.1:" + getProxyPort() + "/" + url;
    }

    private void acceptLoop() {
        // An accept failure is logged and the loop tries again for as long as the socket is open.
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        handle(socket);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void handle(Socket socket) {
        try {
            // ISO-8859-1 maps each byte to one char, so the request line is read byte for byte
            // without decoding errors.
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            // The header lines that follow are read up to the blank line and thrown away, so
            // request headers have no effect and the whole body is always sent.
            String requestLine = reader.readLine();
            String line;
            // 读完请求头
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
            }
            OutputStream out = socket.getOutputStream();
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            if (parts.length < 2 || !parts[1].startsWith("/")) {
                writeHead(out, 400, "Bad Request", null, 0);
                return;
            }
            String url = parts[1].substring(1);
            // The cache directory is created on first use.
            File dir = new File(StoragePaths.proxyDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, HashUtils.hash(url));
            // A zero-length cache file counts as a miss and is fetched again.
            if (file.exists() && file.length() != 0) {
                serveFile(out, file);
            } else {
                fetchAndStore(out, url, file);
            }
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void serveFile(OutputStream out, File file) throws IOException {
        // The trimmer is called with the file about to be served, before the header goes out.
        trimmer.trim(file);
        writeHead(out, 200, "OK", contentType(file), file.length());
        try (InputStream in = new FileInputStream(file)) {
            copy(in, out, null);
        }
    }

    /**
     * Failures map to statuses: an address that can't be opened gets 404, and a failed request
     * gets 502. Any status other than 200 is passed on with the reason "Error" and nothing is
     * cached.
     */
    private void fetchAndStore(OutputStream out, String url, File file) throws IOException {
        HttpURLConnection conn;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
        } catch (IOException e) {
            writeHead(out, 404, "Not Found", null, 0);
            return;
        }
        // Ten seconds to connect and thirty seconds between reads, so a stalled origin ends this
        // handler with an exception.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        int code;
        try {
            code = conn.getResponseCode();
        } catch (IOException e) {
            conn.disconnect();
            writeHead(out, 502, "Bad Gateway", null, 0);
            return;
        }
        if (code != HttpURLConnection.HTTP_OK) {
            writeHead(out, code, "Error", null, 0);
            conn.disconnect();
            return;
        }
        // The header is written before the body. When the origin gives no length,
        // getContentLengthLong returns -1 and writeHead leaves Content-Length out.
        writeHead(out, 200, "OK", conn.getContentType(), conn.getContentLengthLong());
        // 写入临时文件，完整后再改名，避免不完整的缓存
        File temp = new File(file.getAbsolutePath() + "." + Thread.currentThread().getId() + ".temp");
        // The temp name adds the handling thread's id, so two connections fetching the same
        // address at once write to different temp files.
        boolean complete = false;
        try (InputStream in = conn.getInputStream(); OutputStream cache = new FileOutputStream(temp)) {
            copy(in, out, cache);
            complete = true;
        } finally {
            conn.disconnect();
            // The cache file appears only after the whole body was copied and the rename worked.
            // If the client goes away mid-copy, the write throws, complete stays false, the temp
            // file is deleted, and the exception reaches handle, which logs it.
            if (complete && temp.renameTo(file)) {
                trimmer.trim(file);
            } else {
                temp.delete();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out, OutputStream cache) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        // Each chunk goes to the cache before the client, so the cache copy is never behind what
        // the client received.
        while ((len = in.read(buffer)) != -1) {
            if (cache != null) {
                cache.write(buffer, 0, len);
            }
            out.write(buffer, 0, len);
        }
    }

    /**
     * Files whose first 7 bytes are "#EXTM3U" are served as HLS playlists. Anything else,
     * including files shorter than 7 bytes, is served as an MPEG-TS segment.
     */
    private static String contentType(File file) throws IOException {
        byte[] head = new byte[7];
        int n;
        try (InputStream in = new FileInputStream(file)) {
            n = in.read(head);
        }
        if (n == 7 && "#EXTM3U".equals(new String(head, StandardCharsets.ISO_8859_1))) {
            return "application/vnd.apple.mpegurl";
        }
        return "video/mp2t";
    }

    private static void writeHead(OutputStream out, int code, String reason, String type, long length) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(code).append(' ').append(reason).append("\r\n");
        if (type != null) {
            head.append("Content-Type: ").append(type).append("\r\n");
        }
        // Error replies pass 0 and get "Content-Length: 0". A negative length leaves the header
        // out, and the client reads until the connection closes.
        if (length >= 0) {
            head.append("Content-Length: ").append(length).append("\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
    }
}
