package cn.zalnevik.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import cn.zalnevik.sync.LocalProxyServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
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
        server.reply("/Downloader/Deadline", "1000\n");
        server.reply("/update.xml", "<update><version>99999</version><name>app.apk</name>"
                + "<url>http://app.example/browser/app.apk</url><info>Faster pages</info></update>");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new UpdateChecker(activity).checkUpdate(true);

        Dialog dialog = null;
        for (int i = 0; i < 200 && dialog == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertNotNull(dialog);
        assertEquals(true, hasText(dialog.getWindow().getDecorView(), "Faster pages"));
        assertEquals(1000L, AppSettings2.getInstance().getDeadline());
        assertFalse(ThemeSettings.isMembershipActive());
    }
}
