package cn.zalnevik.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

import org.junit.After;
import org.junit.Before;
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

    @Before
    public void freshStores() throws Exception {
        FreshStores.reset();
    }

    @After
    public void dropStores() throws Exception {
        // Later tests get stores on their own database.
        FreshStores.reset();
    }

    private static BrowserWebView findPage(View view) {
        if (view instanceof BrowserWebView) {
            return (BrowserWebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                BrowserWebView found = findPage(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean showsPart(View view, String part) {
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().contains(part)) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsPart(((ViewGroup) view).getChildAt(i), part)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void firstFullscreenVideoShowsThePlayerGuideOnce() throws Exception {
        AppSettings2.getInstance().setAgreement(true);
        Activity browser = AppLauncher.launch();
        BrowserWebView page = findPage(browser.getWindow().getDecorView());
        WebChromeClient chrome = page.getWebChromeClient();
        WebChromeClient.CustomViewCallback done = () -> { };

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
        assertEquals(guide, ShadowDialog.getLatestDialog());
    }
}
