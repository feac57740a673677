/*
 * Tests HLS playlist loading and prefetching against a local JDK HttpServer. The server answers
 * each path from the bodies map, or with 404 when it has none, and logs every requested path. The
 * prefetch test serves a two-segment playlist, fetches the rewritten playlist through the app's
 * local proxy and checks that segment URLs point at the proxy. It then reads the segments through
 * the proxy, checks that the origin saw the first one only once, and waits for the cache files.
 * The other tests load a master playlist through to its variant, with key handling, and check that
 * a comment line is not read as a segment.
 */
package cn.zalnevik.hls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.zalnevik.App;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.util.HashUtils;

@RunWith(RobolectricTestRunner.class)
public class PlaylistParserTest {
    private HttpServer server;
    /**
     * Bodies are keyed by request path. Each test fills the map before loading a playlist.
     */
    private final Map<String, byte[]> bodies = new HashMap<>();
    /**
     * The handler runs on server threads while the test reads the list, so it is synchronized.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and backlog 0 uses the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            byte[] body = bodies.get(exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().add("Content-Type", "application/vnd.apple.mpegurl");
            // A length of -1 sends a 404 with no body, and a 200 declares the exact body length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Origin base URL built from the port the server was actually given.
     */
    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Reads the whole body in 4 KB chunks. getInputStream throws on an error status, so a 404
     * fails the test instead of returning empty bytes.
     */
    private static byte[] get(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        }
    }

    @Test
    public void prefetchedVideoPlaysThroughTheLocalProxyWhichCachesSegments() throws Exception {
        byte[] seg0 = "segment zero".getBytes(), seg1 = "segment one".getBytes();
        bodies.put("/v/seg0.ts", seg0);
        bodies.put("/v/seg1.ts", seg1);
        // A finished playlist with a target duration of 4, a discontinuity before the first
        // segment, two 4-second segments and ENDLIST.
        bodies.put("/v/index.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-DISCONTINUITY\n#EXTINF:4.0,\nseg0.ts\n"
                + "#EXTINF:4.0,\nseg1.ts\n#EXT-X-ENDLIST\n").getBytes());
        String url = base() + "/v/index.m3u8";

        // prefetch has to return true for this playlist.
        assertTrue(PlaylistParser.prefetch(url));
        String proxyUrl = App.getAppDataHelper().getProxyUrl(url);
        String playlist = new String(get(proxyUrl));
        String prefix = "http://127.0.0.1:" + App.getAppDataHelper().getProxyPort() + "/";
        assertTrue(playlist.contains("\n" + prefix + base() + "/v/seg0.ts\n"));
        assertTrue(playlist.contains("\n" + prefix + base() + "/v/seg1.ts"));
        // the discontinuity belongs to the first segment only
        assertEquals(playlist.indexOf("#EXT-X-DISCONTINUITY"), playlist.lastIndexOf("#EXT-X-DISCONTINUITY"));

        // The first read through the proxy has to fetch the segment from the origin.
        assertArrayEquals(seg0, get(prefix + base() + "/v/seg0.ts"));
        // the proxy stores the segment after the last byte reached the player
        awaitCached(base() + "/v/seg0.ts");
        // Once the cache file exists, this second read must be served from the cache, which the
        // request count below confirms.
        assertArrayEquals(seg0, get(prefix + base() + "/v/seg0.ts"));
        assertArrayEquals(seg1, get(prefix + base() + "/v/seg1.ts"));
        // The origin has to have seen seg0 exactly once across both proxy reads.
        assertEquals(1, Collections.frequency(requests, "/v/seg0.ts"));
        awaitCached(base() + "/v/seg1.ts");
    }

    /**
     * The cache file is named by HashUtils.hash of the origin URL, inside StoragePaths.proxyDir.
     * The loop polls up to 100 times 50 ms, about 5 seconds, because the file is written after the
     * response.
     */
    private static void awaitCached(String url) throws Exception {
        File file = new File(StoragePaths.proxyDir, HashUtils.hash(url));
        for (int i = 0; i < 100 && !file.isFile(); i++) {
            Thread.sleep(50);
        }
        assertTrue(file.isFile());
    }

    @Test
    public void liveMasterPlaylistIsPlayedDirectlyAndKeysEndAtMethodNone() throws Exception {
        // A master playlist with one variant whose URI is relative, so it resolves to
        // /live/low/index.m3u8.
        bodies.put("/live/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nlow/index.m3u8\n".getBytes());
        // Media sequence 3 and no ENDLIST make this playlist live. An AES-128 key with a relative
        // URI and an IV comes before a.ts, and METHOD=NONE comes before b.ts.
        bodies.put("/live/low/index.m3u8", ("#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:3\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"k.bin\",IV=0x1\n#EXTINF:2.0,\na.ts\n"
                + "#EXT-X-KEY:METHOD=NONE\n#EXTINF:2.0,\nb.ts\n").getBytes());

        // Loading the master URL has to return the variant's playlist.
        Playlist playlist = PlaylistParser.load(base() + "/live/master.m3u8");
        assertEquals(3, playlist.getMediaSequence());
        assertTrue(!playlist.isEndList());
        Segment a = playlist.getSegments().get(0), b = playlist.getSegments().get(1);
        // Segment and key URIs resolve against the variant playlist's URL, not the master's, which
        // is why both carry the low/ directory.
        assertEquals(base() + "/live/low/a.ts", a.getUrl());
        assertTrue(a.isEncrypted());
        assertEquals(base() + "/live/low/k.bin", a.getKeyUri());
        assertEquals("0x1", a.getKeyIv());
        // METHOD=NONE ends encryption for every segment after it.
        assertTrue(!b.isEncrypted());
    }

    @Test
    public void commentLineBetweenSegmentsIsNoSegment() throws Exception {
        // "# cut here" starts with # but is no tag. It sits between a.ts and the next EXTINF and
        // must not become a segment of its own.
        bodies.put("/c/index.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\na.ts\n"
                + "# cut here\n#EXTINF:4.0,\nb.ts\n#EXT-X-ENDLIST\n").getBytes());

        Playlist playlist = PlaylistParser.load(base() + "/c/index.m3u8");
        assertEquals(2, playlist.getSegments().size());
        // The second segment still has to be b.ts, resolved against /c/.
        assertEquals(base() + "/c/b.ts", playlist.getSegments().get(1).getUrl());
    }
}
