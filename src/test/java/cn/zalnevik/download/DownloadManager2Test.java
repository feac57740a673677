/*
 * Drives DownloadManager2 end to end against the local TestHttpServer. It covers multi-threaded
 * ranged file downloads, a missing file, pause and resume from a saved offset, and HLS playlists
 * with AES-128 segments merged into one .mp4. Each test starts from fresh singletons and a new
 * server. Every wait goes through waitUntil, which keeps draining the main looper so that posted
 * work and broadcasts happen. Task state is read from the JSON that getTasksJson produces. The
 * state field of a paused task is reached by reflection.
 */
package cn.zalnevik.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import cn.zalnevik.App;
import cn.zalnevik.cache.CacheManager;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.database.TaskStore;
import cn.zalnevik.helper.DownloadHelper;
import cn.zalnevik.settings.FilterSettings;

@RunWith(RobolectricTestRunner.class)
public class DownloadManager2Test {
    /**
     * A new server is created per test, so its recorded requests and its delay start empty.
     */
    private TestHttpServer server;

    @Before
    public void setUp() throws Exception {
        // The singletons hold the database and looper of the test that made them.
        for (Class<?> type : new Class<?>[]{DownloadManager2.class, TaskStore.class, CacheManager.class, FilterSettings.class}) {
            // Each singleton keeps itself in a private static field named instance; setting it to
            // null makes the next getInstance build a new one for this test.
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // The download folder is created up front so that downloads and reads have somewhere to
        // go.
        new File(StoragePaths.downloadDir).mkdirs();
        server = new TestHttpServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A fixed seed gives the same bytes on every run, so results compare the same way each time.
     */
    private static byte[] randomBytes(int size, long seed) {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        return data;
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 400 times at 25 ms, about 10 seconds, draining the main looper each round.
        // After that it asserts the condition, failing with timed out.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Every segment thread has reported its pause: until then the task ignores a resume. */
    public static boolean paused(String url) {
        try {
            // Reads the private fileTasks map, keyed by URL, and compares the task's private state
            // field with TaskState.PAUSED.
            Field tasks = DownloadManager2.class.getDeclaredField("fileTasks");
            tasks.setAccessible(true);
            Object task = ((java.util.Map<?, ?>) tasks.get(DownloadManager2.getInstance())).get(url);
            Field state = task.getClass().getDeclaredField("state");
            state.setAccessible(true);
            return state.get(task) == cn.zalnevik.download.task.core.TaskState.PAUSED;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static JSONObject taskState(String url) {
        return task(DownloadManager2.getInstance().getTasksJson(), url);
    }

    /** The entry for url in a task list as getTasksJson gives it, or an empty object. */
    public static JSONObject task(String tasksJson, String url) {
        // Any parse failure, such as a malformed list, is rethrown as an AssertionError so that
        // the test fails.
        try {
            JSONArray tasks = new JSONArray(tasksJson);
            for (int i = 0; i < tasks.length(); i++) {
                if (url.equals(tasks.getJSONObject(i).getString("url"))) {
                    return tasks.getJSONObject(i);
                }
            }
            return new JSONObject();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static byte[] read(String name) throws Exception {
        return Files.readAllBytes(new File(StoragePaths.downloadDir, name).toPath());
    }

    private static List<Intent> completions() {
        List<Intent> result = new ArrayList<>();
        // Robolectric keeps every broadcast sent during the test, so the count includes all
        // completions so far, not just new ones.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                result.add(intent);
            }
        }
        return result;
    }

    @Test
    public void fileTaskFetchesThreeRangesWithTheUserAgentAndBroadcastsCompletion() throws Exception {
        // Three threads means three ranges after the initial probe.
        FilterSettings.getInstance().setThreadNum(3);
        byte[] data = randomBytes(100000, 1);
        String url = server.put("/file.bin", data);

        // the page's download reaches the download dialog with the WebView's User-Agent; OK starts it
        android.app.Activity page = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // Sends the page's download, with its Content-Disposition, size, MIME type and TestAgent/1
        // as the User-Agent, to the download dialog.
        new DownloadHelper(page).prepareTask("http://page.example/", true, url,
                "attachment; filename=file.bin", data.length, "application/octet-stream", "TestAgent/1");
        // Clicking the confirm view of the newest dialog starts the task.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(cn.zalnevik.R.id.filename_confirm).performClick();
        waitUntil(() -> taskState(url).optBoolean("done"));

        assertArrayEquals(data, read("file.bin"));
        // the probe, then one range per thread: 100000 / 3 = 33333 bytes each, the last takes the rest
        assertTrue(server.ranges.contains("/file.bin bytes=0-"));
        assertTrue(server.ranges.contains("/file.bin bytes=0-33333"));
        assertTrue(server.ranges.contains("/file.bin bytes=33334-66666"));
        assertTrue(server.ranges.contains("/file.bin bytes=66667-99999"));
        // Exactly three of the recorded requests carried TestAgent/1.
        assertEquals(3, java.util.Collections.frequency(server.agents, "TestAgent/1"));
        // the completion broadcast follows the stored "done" state
        waitUntil(() -> completions().size() > 0);
        assertEquals(1, completions().size());
        // The download id in the completion broadcast is url.hashCode() widened to long.
        assertEquals((long) url.hashCode(),
                completions().get(0).getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0));

        // a name leading out of the download folder is refused, a plain one renames the file
        DownloadManager2.getInstance().renameTask(url, "FILE", "../escaped.bin");
        // The refused rename leaves file.bin where it was.
        assertTrue(new File(StoragePaths.downloadDir, "file.bin").exists());
        DownloadManager2.getInstance().renameTask(url, "FILE", "renamed.bin");
        assertArrayEquals(data, read("renamed.bin"));
        // Removing the only task leaves the list empty.
        DownloadManager2.getInstance().removeTask(url, "FILE");
        assertEquals("[]", DownloadManager2.getInstance().getTasksJson());
    }

    @Test
    public void missingFileIsReportedAsFailed() throws Exception {
        // The server has no body for /missing.bin, so the task gets a 404.
        String url = server.put("/elsewhere.bin", new byte[1]).replace("/elsewhere.bin", "/missing.bin");
        DownloadManager2.getInstance().addTask(url, "FILE", "missing.bin", "");
        waitUntil(() -> taskState(url).optBoolean("failed"));
        assertTrue(!taskState(url).optBoolean("done"));
    }

    @Test
    public void pausedFileTaskResumesFromTheSavedOffset() throws Exception {
        // A single thread means a single range, so the resume request below is the last one
        // recorded.
        FilterSettings.getInstance().setThreadNum(1);
        byte[] data = randomBytes(400 * 1024, 2);
        String url = server.put("/big.bin", data);
        // 4 ms per KiB makes the 400 KiB body take about 1.6 seconds, which leaves time for the
        // pause to arrive.
        server.delayPerKb = 4;

        DownloadManager2.getInstance().addTask(url, "FILE", "big.bin", "");
        // The pause waits until more than 20 KiB is on disk, so the saved offset is past the
        // start.
        waitUntil(() -> new File(StoragePaths.downloadDir, "big.bin").length() > 20 * 1024);
        DownloadManager2.getInstance().pauseTask(url, "FILE");
        // The task is checked only after it reaches PAUSED, because before that a resume would be
        // ignored.
        waitUntil(() -> paused(url));
        assertTrue(!taskState(url).optBoolean("downloading"));
        long offset = App.getComponentHub().getResumeOffset(url, 0, 0);
        assertTrue(offset < data.length);

        server.delayPerKb = 0;
        DownloadManager2.getInstance().resumeTask(url, "FILE");
        waitUntil(() -> taskState(url).optBoolean("done"));

        assertArrayEquals(data, read("big.bin"));
        // The resume asks for the rest from the saved offset; for example, offset 30720 gives
        // bytes=30720-409599.
        assertEquals("/big.bin bytes=" + offset + "-" + (data.length - 1),
                server.ranges.get(server.ranges.size() - 1));
    }

    private static byte[] encrypt(byte[] plain, byte[] key, byte[] iv) throws Exception {
        // AES/CBC with PKCS5 padding matches the AES-128 method that the playlist declares.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(plain);
    }

    @Test
    public void hlsTaskFromAMasterPlaylistDecryptsAndMergesTheSegments() throws Exception {
        byte[] key = randomBytes(16, 3);
        byte[] p0 = randomBytes(1000, 4), p1 = randomBytes(2000, 5), p2 = randomBytes(1500, 6);
        // iv0 runs from 0 to 15, matching the IV attribute on the first key line.
        byte[] iv0 = new byte[16];
        for (int i = 0; i < 16; i++) {
            iv0[i] = (byte) i;
        }
        // without an IV attribute the IV is the media sequence number: 7 + 1
        byte[] iv1 = new byte[16];
        // The sequence number fills the 16-byte IV big-endian, so only the last byte is set.
        iv1[15] = 8;
        server.put("/hls/key.bin", key);
        server.put("/hls/seg0.ts", encrypt(p0, key, iv0));
        server.put("/hls/seg1.ts", encrypt(p1, key, iv1));
        // seg2 is served as plain bytes because METHOD=NONE comes before it.
        server.put("/hls/seg2.ts", p2);
        server.put("/hls/index.m3u8", ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:5\n"
                + "#EXT-X-MEDIA-SEQUENCE:7\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\",IV=0x000102030405060708090a0b0c0d0e0f\n"
                + "#EXTINF:4.0,\nseg0.ts\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n#EXTINF:4.0,\nseg1.ts\n"
                + "#EXT-X-KEY:METHOD=NONE\n#EXTINF:4.0,\nseg2.ts\n#EXT-X-ENDLIST\n").getBytes());
        // The master playlist names index.m3u8 relative to itself, so the task has to resolve it
        // and follow it.
        String url = server.put("/hls/master.m3u8",
                "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nindex.m3u8\n".getBytes());

        DownloadManager2.getInstance().addTask(url, "HLS", "movie", "TestAgent/1");
        waitUntil(() -> taskState(url).optBoolean("done"));
        // curSize counts finished segments, which is three here.
        assertEquals(3, taskState(url).optInt("curSize"));

        DownloadManager2.getInstance().startMerge(url, "HLS");
        waitUntil(() -> completions().size() == 1);
        Intent merged = completions().get(0);
        // The merge sends its own completion broadcast, marked as merged and carrying the task
        // URL.
        assertTrue(merged.getBooleanExtra("extra_download_merged", false));
        assertEquals(url, merged.getStringExtra("extra_download_url"));

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(p0);
        expected.write(p1);
        expected.write(p2);
        // The merged file is the three plaintexts in playlist order, which shows that both
        // encrypted segments were decrypted.
        assertArrayEquals(expected.toByteArray(), read("movie.mp4"));
        // renaming the merged download renames its .mp4
        DownloadManager2.getInstance().renameTask(url, "HLS", "film");
        assertArrayEquals(expected.toByteArray(), read("film.mp4"));
        // the shared key is fetched once
        int keyFetches = 0;
        for (String request : server.ranges) {
            // Counted from the recorded requests, key.bin is fetched only once although two
            // segments use it.
            if (request.startsWith("/hls/key.bin")) {
                keyFetches++;
            }
        }
        assertEquals(1, keyFetches);
    }

    @Test
    public void twoHlsTasksAddedTogetherEachDownloadTheirOwnPlaylist() throws Exception {
        // Both playlists name a segment s0.ts, but each resolves under its own folder.
        server.put("/a/s0.ts", randomBytes(100, 7));
        server.put("/b/s0.ts", randomBytes(200, 8));
        server.put("/b/s1.ts", randomBytes(300, 9));
        String a = server.put("/a/index.m3u8", "#EXTM3U\n#EXTINF:4.0,\ns0.ts\n#EXT-X-ENDLIST\n".getBytes());
        String b = server.put("/b/index.m3u8",
                "#EXTM3U\n#EXTINF:4.0,\ns0.ts\n#EXTINF:4.0,\ns1.ts\n#EXT-X-ENDLIST\n".getBytes());

        // A null User-Agent is passed to both tasks.
        DownloadManager2.getInstance().addTask(a, "HLS", "first", null);
        DownloadManager2.getInstance().addTask(b, "HLS", "second", null);
        waitUntil(() -> taskState(a).optBoolean("done") && taskState(b).optBoolean("done"));
        // maxSize is the segment count of each task's own playlist: one for a, two for b.
        assertEquals(1, taskState(a).optInt("maxSize"));
        assertEquals(2, taskState(b).optInt("maxSize"));
    }
}
