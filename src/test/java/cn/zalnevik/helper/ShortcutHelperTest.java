/*
 * Checks that adding a page as a home-screen shortcut first shows a guide dialog, and that a
 * second add pins a shortcut carrying the page's title and URL. Each test starts a StandInServer
 * on a free port with its default data and sets it as the proxy. Stores are reset before and after
 * each test, so every test begins in the first-add state and leaves nothing for later tests.
 */
package cn.zalnevik.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import cn.zalnevik.sync.FreshStores;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ShortcutHelperTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        FreshStores.reset();
        // Port 0 lets the system choose a free port, and a new temporary directory holds the
        // server's files.
        server = new StandInServer(0, StandInServer.defaultData(), Files.createTempDirectory("standin"));
        server.start();
        server.useAsProxy();
    }

    @After
    public void tearDown() throws Exception {
        FreshStores.reset();
        // Resetting before stopping the server leaves the next test class with fresh stores and no
        // running server.
        server.stop();
    }

    @Test
    public void firstAddShowsThePermissionGuideThenThePageIsPinned() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShortcutHelper helper = new ShortcutHelper();
        helper.addDesktopShortcut(activity, "https://example.com/page", "Example");
        // The first add only shows a dialog.
        assertNotNull(ShadowDialog.getLatestDialog());

        // On the second add the guide is not shown again, and the pin request goes ahead.
        helper.addDesktopShortcut(activity, "https://example.com/page", "Example");
        ShortcutManager manager = activity.getSystemService(ShortcutManager.class);
        List<ShortcutInfo> pinned = manager.getPinnedShortcuts();
        // Pinning completes asynchronously. The loop polls up to 200 times 50 ms, about 10
        // seconds, and idles the main looper each time so posted work runs.
        for (int i = 0; i < 200 && pinned.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            pinned = manager.getPinnedShortcuts();
        }
        // If nothing was pinned before the loop gave up, get(0) throws and the test fails.
        assertEquals("Example", pinned.get(0).getShortLabel().toString());
        assertEquals("https://example.com/page", pinned.get(0).getIntent().getDataString());
    }
}
