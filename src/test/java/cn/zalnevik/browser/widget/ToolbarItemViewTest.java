package cn.zalnevik.browser.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import cn.zalnevik.browser.view.CallbackRecorder;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.settings.AppSettings2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolbarItemViewTest {

    /** Find in page acts on web pages only; on the home page the entry is greyed and does nothing. */
    @Test
    public void findInPageOnlyOnPages() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CallbackRecorder recorder = new CallbackRecorder();
        ToolbarItemView find = new ToolbarItemView(activity, 14, recorder.callback);

        find.refreshState("meta:home", true, false);
        find.performClick();
        assertEquals("[]", recorder.calls.toString());

        find.refreshState("http://site.example/", false, true);
        find.performClick();
        assertEquals("[hidePanels(), showFindBar(false)]", recorder.calls.toString());
    }

    /** The night-mode toggle flips the stored mode and has the browser apply it. */
    @Test
    public void nightModeToggle() {
        // The app loads its settings at start, before any panel is shown.
        AppSettings2.getInstance();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CallbackRecorder recorder = new CallbackRecorder();
        ToolbarItemView night = new ToolbarItemView(activity, 6, recorder.callback);
        boolean before = ThemeSettings.isNightMode();

        night.performClick();
        assertEquals(!before, ThemeSettings.isNightMode());
        assertEquals(!before, AppSettings2.getInstance().isNightMode());
        assertEquals("[hidePanels(false), applyNightMode()]", recorder.calls.toString());

        night.performClick();
        assertEquals(before, ThemeSettings.isNightMode());
    }
}
