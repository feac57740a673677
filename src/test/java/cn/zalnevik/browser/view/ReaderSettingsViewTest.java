/*
 * Presses the reader settings view's font buttons, then checks the font size stored in the shared
 * ReadSettings singleton and the callbacks a CallbackRecorder collects.
 */
package cn.zalnevik.browser.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.settings.ReadSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderSettingsViewTest {

    /** Font size steps up from the smallest size and never goes below 2; each change reaches the page. */
    @Test
    public void fontSizeSteps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CallbackRecorder recorder = new CallbackRecorder();
        ReaderSettingsView view = new ReaderSettingsView(activity, recorder.callback);
        // The size is set after the view is built, so the steps start from the smallest size, 2.
        ReadSettings.getInstance().setFontSize(2);

        view.findViewById(R.id.font_increase_button).performClick();
        assertEquals(3, ReadSettings.getInstance().getFontSize());
        // Passing the call list as the message prints every recorded call if the check fails.
        assertTrue(recorder.calls.toString(), recorder.calls.get(0).startsWith("evaluateScript("));

        view.findViewById(R.id.font_decrease_button).performClick();
        // From 3 the first press goes to 2; this second press stays at 2 and adds no callback, so
        // there are two calls in all.
        view.findViewById(R.id.font_decrease_button).performClick();
        assertEquals(2, ReadSettings.getInstance().getFontSize());
        assertEquals(2, recorder.calls.size());
    }
}
