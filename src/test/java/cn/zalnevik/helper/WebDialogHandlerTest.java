/*
 * Tests how a page's JavaScript alert, confirm and prompt calls become dialogs or refusals,
 * depending on the page-dialog setting and the page URL. Each JsResult is given a callback that
 * stores its outcome in a one-slot array when the result is confirmed or cancelled. The dialogs'
 * views are found by type or text with the RemoteServicesTest helpers and clicked. Stores are
 * reset before and after each test so the setting does not leak.
 */
package cn.zalnevik.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static cn.zalnevik.RemoteServicesTest.views;
import static cn.zalnevik.RemoteServicesTest.findText;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.zalnevik.settings.BrowserSettings2;
import cn.zalnevik.sync.FreshStores;

@RunWith(RobolectricTestRunner.class)
public class WebDialogHandlerTest {
    /**
     * A one-slot array lets the callbacks write the outcome. It stays null until a result is
     * confirmed or cancelled.
     */
    private final Boolean[] answer = new Boolean[1];
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        FreshStores.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void dropStores() throws Exception {
        // Later tests get stores on their own database.
        FreshStores.reset();
    }

    @Test
    public void pageAlertIsRefusedUnlessPageDialogsAreOn() {
        BrowserSettings2.getInstance().setPageDialog(false);
        JsResult refused = new JsResult(r -> answer[0] = r.getResult()) {};
        new WebDialogHandler(activity).showAlert("https://example.com/", "hi", refused);
        // With page dialogs off, the alert is cancelled at once and no dialog is created.
        assertTrue(shadowOf(refused).wasCancelled());
        assertNull(ShadowDialog.getLatestDialog());

        BrowserSettings2.getInstance().setPageDialog(true);
        new WebDialogHandler(activity).showConfirm("https://example.com/", "sure?", new JsResult(r -> answer[0] = r.getResult()) {});
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With page dialogs on, the confirm dialog shows the page's message. Clicking OK confirms
        // the result, so its callback records TRUE.
        assertTrue(findText(dialog.getWindow().getDecorView(), "sure?") != null);
        findText(dialog.getWindow().getDecorView(), activity.getString(android.R.string.ok)).performClick();
        assertEquals(Boolean.TRUE, answer[0]);
    }

    @Test
    public void promptOnATrustedPageReturnsTheTypedText() {
        // Page dialogs are off, yet the prompt from this URL must still be shown.
        BrowserSettings2.getInstance().setPageDialog(false);
        final String[] typed = new String[1];
        // The callback reads the typed text through getStringResult once the prompt is confirmed.
        JsPromptResult result = new JsPromptResult(r -> typed[0] = ((JsPromptResult) r).getStringResult());
        new WebDialogHandler(activity).showPrompt("https://appvendor.example/app", "name?", "anon", result);
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        EditText input = views(root, EditText.class).get(0);
        // The prompt's default value is placed in the first EditText, and the text typed there is
        // returned on OK.
        assertEquals("anon", input.getText().toString());
        input.setText("bob");
        findText(root, activity.getString(android.R.string.ok)).performClick();
        assertEquals("bob", typed[0]);
    }
}
