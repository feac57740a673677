package cn.zalnevik.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import cn.zalnevik.sync.FreshStores;
import cn.zalnevik.sync.LocalProxyServer;

@RunWith(RobolectricTestRunner.class)
public class ShortcutHelperTest {
    private LocalProxyServer server;

    @Before
    public void setUp() throws Exception {
        FreshStores.reset();
        server = new LocalProxyServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void firstAddShowsThePermissionGuideThenThePageIsPinned() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShortcutHelper helper = new ShortcutHelper();
        helper.addDesktopShortcut(activity, "https://example.com/page", "Example");
        assertNotNull(ShadowDialog.getLatestDialog());

        helper.addDesktopShortcut(activity, "https://example.com/page", "Example");
        ShortcutManager manager = activity.getSystemService(ShortcutManager.class);
        List<ShortcutInfo> pinned = manager.getPinnedShortcuts();
        for (int i = 0; i < 200 && pinned.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            pinned = manager.getPinnedShortcuts();
        }
        assertEquals("Example", pinned.get(0).getShortLabel().toString());
        assertEquals("https://example.com/page", pinned.get(0).getIntent().getDataString());
        // The icon was asked for the page's host first.
        assertTrue(server.requests.peek().startsWith("http://vendor.example/m/icon/example.com.png"));
    }
}
