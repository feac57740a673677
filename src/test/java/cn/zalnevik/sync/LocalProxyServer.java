package cn.zalnevik.sync;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A local HTTP server that the JVM's http proxy settings send every plain-HTTP request to, as the
 * app's own hosts are reached in the tests. Replies are chosen by the end of the request path;
 * every request is recorded as "uri\nbody".
 */
public class LocalProxyServer {
    public final LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private final Map<String, String> replies = new HashMap<>();
    private final HttpServer server;

    public LocalProxyServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            requests.add(exchange.getRequestURI() + "\n" + body.toString(StandardCharsets.UTF_8));
            String reply = null;
            for (Map.Entry<String, String> entry : replies.entrySet()) {
                if (exchange.getRequestURI().getPath().endsWith(entry.getKey())) {
                    reply = entry.getValue();
                }
            }
            byte[] bytes = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("http.nonProxyHosts", "");
    }

    public void reply(String pathSuffix, String body) {
        replies.put(pathSuffix, body);
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
        server.stop(0);
    }
}
