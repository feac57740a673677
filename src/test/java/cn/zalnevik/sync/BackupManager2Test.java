/*
 * Runs bookmark sync and web-app upload against a StandInServer started fresh for each test. The
 * server's store directory on disk is inspected to see what arrived. Sync happens off the test
 * thread, so waitFor polls a condition instead of asserting at once.
 */
package cn.zalnevik.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

import cn.zalnevik.App;
import cn.zalnevik.bookmark.BookmarkDb;
import cn.zalnevik.helper.MultipartUploader;
import cn.zalnevik.model3.WebAppInfo;
import cn.zalnevik.settings.AppSettings2;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BackupManager2Test {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        FreshStores.reset();
        server = new StandInServer(0, StandInServer.defaultData(), Files.createTempDirectory("standin"));
        server.start();
        server.useAsProxy();
    }

    @After
    public void tearDown() throws Exception {
        FreshStores.reset();
        server.stop();
    }

    /**
     * Tries up to 200 times with 50 ms sleeps, about 10 seconds in all. It returns the condition's
     * last value, so a timeout surfaces as a failed assertTrue.
     */
    private static boolean waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    @Test
    public void bookmarksGoUpWhenSyncIsOnAndComeBackDown() throws Exception {
        AppSettings2.getInstance().setUsername("alice");
        AppSettings2.getInstance().setSync(true);
        BookmarkDb.getInstance().addBookmark("", "https://example.com/synced", "Synced", 1L, 1L);
        // Any regular file appearing anywhere under the server store counts as the upload. An
        // IOException during the walk counts as not yet, so polling continues.
        assertTrue(waitFor(() -> {
            try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(server.getStore())) {
                return files.anyMatch(Files::isRegularFile);
            } catch (java.io.IOException e) {
                return false;
            }
        }));

        // Deleting the rows with raw SQL leaves the bookmark absent locally, so it can only come
        // back through downloadBackup.
        App.getDatabase().execSQL("delete from bookmark");
        assertFalse(BookmarkDb.getInstance().hasBookmark("https://example.com/synced"));
        BackupManager2.getInstance().downloadBackup();
        assertTrue(waitFor(() -> BookmarkDb.getInstance().hasBookmark("https://example.com/synced")));
    }

    @Test
    public void webAppIsUploadedWithItsManifestAndPackage() throws Exception {
        WebAppInfo app = new WebAppInfo(41, 1, 2, true, "example.com", "Shared", "https://example.com/",
                "", "me", "brief", false, false, false);
        // The server is expected to keep two files whose names come from the numbers 41 and 2
        // passed to the WebAppInfo constructor: one with the name and host, one holding the
        // package JSON.
        assertTrue(new MultipartUploader().uploadWebApp(app, "", "secret"));
        String info = new String(Files.readAllBytes(server.getStore().resolve("webapps/41.info")), "UTF-8");
        assertTrue(info, info.contains("name=Shared") && info.contains("host=example.com"));
        org.json.JSONObject pack = new org.json.JSONObject(new String(
                Files.readAllBytes(server.getStore().resolve("webapps/41-2.wa")), "UTF-8"));
        assertEquals("webapp", pack.getString("type").toLowerCase());
    }
}
