package cn.zalnevik.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.settings.AppSettings2;
import cn.zalnevik.sync.FreshStores;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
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
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void newerVersionIsOfferedAndTheExpiredDeadlineIsStored() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new UpdateChecker(activity).checkUpdate(true);

        Dialog dialog = null;
        for (int i = 0; i < 200 && dialog == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertNotNull(dialog);
        assertEquals(true, hasText(dialog.getWindow().getDecorView(), "Version 2: faster pages and a new reader."));
        assertTrue(AppSettings2.getInstance().getDeadline() > 0);
        assertFalse(ThemeSettings.isMembershipActive());
    }
}
