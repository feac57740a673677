package cn.zalnevik.download;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** An HTTP server on 127.0.0.1 serving fixed bodies, with byte ranges, as a real server does. */
public class TestHttpServer {
    /**
     * Each entry is the path, a space, and the Range header; a request without one is recorded
     * with null, as in /file.bin null.
     */
    final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Holds one entry per request, which is null when no User-Agent was sent.
     */
    final List<String> agents = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Lookup is by the exact request path, not counting the query.
     */
    private final Map<String, byte[]> bodies = new HashMap<>();
    private final HttpServer server;
    /** Milliseconds slept after each 1 KiB written, to give a pause time to arrive. */
    public volatile int delayPerKb = 0;

    public TestHttpServer() throws IOException {
        // Port 0 lets the system choose a free port, and put reads that port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        // The cached pool serves each range request on its own thread, so segment threads run in
        // parallel.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * Returns the absolute URL that reaches this body.
     */
    public String put(String path, byte[] body) {
        bodies.put(path, body);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = bodies.get(exchange.getRequestURI().getPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        ranges.add(exchange.getRequestURI().getPath() + " " + range);
        agents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
        // An unknown path gets a 404 without a body, and the request is still recorded.
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        int start = 0, end = body.length - 1, code = 200;
        if (range != null && range.startsWith("bytes=")) {
            // Splitting with limit -1 keeps the empty end of bytes=0-, so se[1] is empty and end
            // stays at the last byte.
            String[] se = range.substring(6).split("-", -1);
            start = Integer.parseInt(se[0]);
            if (!se[1].isEmpty()) {
                // The end is clamped to the body; for example, bytes=66667-99999 on 100000 bytes
                // sends 33333 bytes.
                end = Math.min(end, Integer.parseInt(se[1]));
            }
            code = 206;
            exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
        }
        exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
        // The length is end - start + 1, matching the inclusive range.
        exchange.sendResponseHeaders(code, end - start + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            // The body is written and flushed in 1 KiB chunks, so the client sees progress, and
            // delayPerKb applies after each chunk.
            for (int pos = start; pos <= end; pos += 1024) {
                out.write(body, pos, Math.min(1024, end + 1 - pos));
                out.flush();
                if (delayPerKb > 0) {
                    Thread.sleep(delayPerKb);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the client went away (a pause)
        }
        exchange.close();
    }
}
