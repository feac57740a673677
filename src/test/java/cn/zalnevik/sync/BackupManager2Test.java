package cn.zalnevik.sync;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import cn.zalnevik.bookmark.BookmarkDb;
import cn.zalnevik.settings.AppSettings2;

@RunWith(RobolectricTestRunner.class)
public class BackupManager2Test {
    private LocalProxyServer server;

    @Before
    public void setUp() throws Exception {
        FreshStores.reset();
        server = new LocalProxyServer();
        server.reply("/Downloader/PutBackup", "");
        server.reply("/Downloader/GetBackup", "{\"type\":\"all\",\"array\":[{\"type\":\"record\",\"array\":["
                + "{\"time\":7,\"url\":\"https://cloud.example/mark\",\"type\":3,\"title\":\"From cloud\",\"other\":\"\",\"enable\":true}]}]}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void bookmarksGoUpWhenSyncIsOnAndTheBackupComesDown() throws Exception {
        AppSettings2.getInstance().setUsername("alice");
        AppSettings2.getInstance().setSync(true);
        BookmarkDb.getInstance().addBookmark("", "https://example.com/synced", "Synced", 1L, 1L);
        String upload = server.requests.poll(10, TimeUnit.SECONDS);
        assertTrue(upload, upload.contains("/PutBackup?username=alice") && upload.contains("https:\\/\\/example.com\\/synced"));

        BackupManager2.getInstance().downloadBackup();
        for (int i = 0; i < 100 && !BookmarkDb.getInstance().hasBookmark("https://cloud.example/mark"); i++) {
            Thread.sleep(50);
        }
        assertTrue(BookmarkDb.getInstance().hasBookmark("https://cloud.example/mark"));
    }
}
