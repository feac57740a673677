/*
 * Runs the full browser through AppLauncher and calls its WebViewClient directly through
 * Robolectric's ShadowWebView. It then checks the dialogs, started activities and page settings
 * that follow. Shared helpers collect views by type, press a dialog's OK button by its text, and
 * read private activity fields by reflection, such as the TabStack that holds the current page.
 */
package cn.zalnevik.cache.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static cn.zalnevik.RemoteServicesTest.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.widget.EditText;
import android.widget.TextView;

import cn.zalnevik.AppLauncher;
import cn.zalnevik.browser.activity.BrowserActivity;
import cn.zalnevik.button.TabStack;
import cn.zalnevik.browser.pro.R;
import cn.zalnevik.settings.AppSettings;
import cn.zalnevik.sync.FreshStores;
import cn.zalnevik.web.BrowserWebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BrowserControllerTest {

    /**
     * Stands in for the WebView's auth handler: proceed records user and password as one string
     * and cancel sets a flag, so the test can see how the dialog answered.
     */
    private static class RecordingHandler extends HttpAuthHandler {
        String proceeded;
        boolean cancelled;

        @Override
        public void proceed(String username, String password) {
            proceeded = username + ":" + password;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Sends an auth request for host secure.example and realm area, then idles so the login dialog
     * shows. It returns the dialog's text fields in view order, where index 0 is the user name and
     * index 1 the password.
     */
    private static List<EditText> requestLogin(BrowserWebView page, RecordingHandler handler) {
        shadowOf(page).getWebViewClient().onReceivedHttpAuthRequest(page, handler, "secure.example", "area");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return views(dialog.getWindow().getDecorView(), EditText.class);
    }

    /**
     * Finds the button whose text equals the platform's OK string and clicks it, failing the test
     * when no such text is shown.
     */
    private static void clickOk(Dialog dialog) {
        for (TextView view : views(dialog.getWindow().getDecorView(), TextView.class)) {
            if (view.getText().toString().equals(dialog.getContext().getString(android.R.string.ok))) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no OK button");
    }

    /** The login dialog answers the page's auth request and remembers the user name for the host. */
    @Test
    public void httpAuthLoginRemembersUserName() throws Exception {
        FreshStores.reset();
        Activity browser = AppLauncher.launch();
        BrowserWebView page = views(browser.getWindow().getDecorView(), BrowserWebView.class).get(0);

        RecordingHandler first = new RecordingHandler();
        List<EditText> inputs = requestLogin(page, first);
        // The first request has no remembered name, so the user name field is empty.
        assertEquals("", inputs.get(0).getText().toString());
        inputs.get(0).setText("alice");
        inputs.get(1).setText("secret");
        clickOk(ShadowDialog.getLatestDialog());
        assertEquals("alice:secret", first.proceeded);

        RecordingHandler second = new RecordingHandler();
        inputs = requestLogin(page, second);
        // The second request for the same host starts with the remembered user name filled in.
        assertEquals("alice", inputs.get(0).getText().toString());
        // Cancelling the dialog and idling runs its cancel handling, which must cancel the
        // handler.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.cancelled);
    }

    /** An intent: link asks to open the app; "never" on refusal stops asking for that page. */
    @Test
    public void intentLinkAsksToOpenAppUntilRefusedForGood() throws Exception {
        FreshStores.reset();
        Activity browser = AppLauncher.launch();
        BrowserWebView page = views(browser.getWindow().getDecorView(), BrowserWebView.class).get(0);
        String link = "intent://scan/#Intent;scheme=zxing;package=com.example.app;end";
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.app";
        app.activityInfo.name = "com.example.app.Main";
        app.activityInfo.applicationInfo = new ApplicationInfo();
        app.activityInfo.nonLocalizedLabel = "Example App";
        // Registers the app for the parsed intent so the package manager resolves the link to it.
        shadowOf(browser.getPackageManager()).addResolveInfoForIntent(
                Intent.parseUri(link, Intent.URI_INTENT_SCHEME), app);

        // True means the browser takes over the link instead of loading it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.findViewById(R.id.ok).performClick();
        assertEquals("com.example.app", shadowOf(browser).getNextStartedActivity().getPackage());

        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
        Dialog again = ShadowDialog.getLatestDialog();
        // Ticking the check row before Cancel refuses for good, and the refusal itself starts
        // nothing.
        again.findViewById(R.id.layout_check_layout).performClick();
        again.findViewById(R.id.cancel).performClick();
        assertNull(shadowOf(browser).getNextStartedActivity());

        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
        // The latest dialog is still the refused one, so the third link showed no new dialog and
        // started nothing.
        assertSame(again, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(browser).getNextStartedActivity());
    }

    private static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = findField(owner.getClass(), name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Searches the class and then each superclass, returning the first declared field of that
     * name, so private fields of a parent class are found too.
     */
    private static java.lang.reflect.Field findField(Class<?> type, String name) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static BrowserWebView current(Activity browser) throws Exception {
        return ((TabStack) field(browser, "tabManager")).getCurrentItem();
    }

    /** A tab left behind for a new one stops running JavaScript, unless background JS is set. */
    @Test
    public void jsOffInTabsLeftBehindUnlessBackgroundJsSet() throws Exception {
        FreshStores.reset();
        BrowserActivity browser = (BrowserActivity) AppLauncher.launch();
        browser.loadUrl("https://www.example.com/one");
        shadowOf(Looper.getMainLooper()).idle();
        BrowserWebView first = current(browser);

        browser.openInNewTab("https://www.example.com/two");
        shadowOf(Looper.getMainLooper()).idle();
        BrowserWebView second = current(browser);
        assertNotSame(first, second);
        // Opening a second tab turned JavaScript off in the tab left behind and kept it on in the
        // new one.
        assertFalse(first.getSettings().getJavaScriptEnabled());
        assertTrue(second.getSettings().getJavaScriptEnabled());

        // With background JS enabled, the second tab keeps JavaScript after a third tab is opened.
        AppSettings.getInstance().setBgJsEnabled(true);
        browser.openInNewTab("https://www.example.com/three");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.getSettings().getJavaScriptEnabled());
    }

    /** The layout shrinking by over a quarter of the screen is the soft keyboard: the address bar hides, then returns. */
    @Test
    public void softKeyboardHidesAndRestoresTheAddressBar() throws Exception {
        FreshStores.reset();
        Activity browser = AppLauncher.launch();
        View container = (View) field(browser, "containerLayout");
        View addressBar = (View) field(browser, "addressBar");
        int height = browser.getWindowManager().getDefaultDisplay().getHeight();

        container.layout(0, 0, 480, height);
        // With a screen height of 800, a 400-pixel layout is a shrink of 400, more than a quarter
        // (200), so the address bar hides.
        container.layout(0, 0, 480, height / 2);
        assertEquals(View.GONE, addressBar.getVisibility());
        // At 800 − 100 = 700 the shrink is 100, under a quarter, so the bar shows again.
        container.layout(0, 0, 480, height - height / 8);
        assertEquals(View.VISIBLE, addressBar.getVisibility());
    }
}
