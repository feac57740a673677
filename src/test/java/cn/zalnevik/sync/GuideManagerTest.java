/*
 * Drives the browser's web chrome client into fullscreen video twice and checks that the player
 * guide dialog appears on the first entry only. FreshStores drops the app's singletons around the
 * test, so the stores behind the shown-once check start on this test's own database.
 */
package cn.zalnevik.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static cn.zalnevik.RemoteServicesTest.views;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.zalnevik.AppLauncher;
import cn.zalnevik.settings.AppSettings2;
import cn.zalnevik.view.dialog.DialogDriver;
import cn.zalnevik.web.BrowserWebView;

@RunWith(RobolectricTestRunner.class)
public class GuideManagerTest {

    @Rule
    public final FreshStores freshStores = new FreshStores();

    /**
     * True when any TextView under view contains part and is actually shown, so text that is
     * present but hidden in the dialog does not count.
     */
    private static boolean showsPart(View view, String part) {
        return views(view, android.widget.TextView.class).stream()
                .anyMatch(t -> t.getText().toString().contains(part) && t.isShown());
    }

    @Test
    public void firstFullscreenVideoShowsThePlayerGuideOnce() throws Exception {
        AppSettings2.getInstance().setAgreement(true);
        Activity browser = AppLauncher.launch();
        BrowserWebView page = views(browser.getWindow().getDecorView(), BrowserWebView.class).get(0);
        WebChromeClient chrome = page.getWebChromeClient();
        WebChromeClient.CustomViewCallback done = () -> { };

        // Entering fullscreen with a plain View leads to the guide; idling the main looper runs
        // the work posted to it before the dialog is looked up.
        chrome.onShowCustomView(new View(browser), done);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        assertTrue(showsPart(guide.getWindow().getDecorView(), "Double tap: play or pause"));
        DialogDriver.tapOk(guide);
        chrome.onHideCustomView();
        shadowOf(Looper.getMainLooper()).idle();

        chrome.onShowCustomView(new View(browser), done);
        shadowOf(Looper.getMainLooper()).idle();
        // Comparing with the first dialog, rather than checking isShowing, proves that the second
        // fullscreen entry created no new dialog.
        assertEquals(guide, ShadowDialog.getLatestDialog());
    }
}
