/*
 * Robolectric tests for the bottom toolbar, which turns button presses into calls on a
 * BrowserCallback. Both tests build the toolbar through shownToolbar, which hands it a
 * CallbackRecorder proxy so that every call is captured as text. The first test compares each
 * button's click and long click against tables indexed by shortcut id. The second checks that
 * showTip's popup appears once per key, hides itself after a delay, and reports that through
 * setGuideShowing(false).
 */
package cn.zalnevik.browser.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.cache.net.BrowserController;
import cn.zalnevik.sync.ShortcutManager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BottomToolbarTest {

    /** A BottomToolbar shown in the activity, its calls recorded. */
    private static BottomToolbar shownToolbar(Activity activity, CallbackRecorder recorder) {
        // The toolbar sits in a ContainerLayout that is the activity's content. The main looper is
        // idled so posted work has run before the buttons are read.
        ContainerLayout container = new ContainerLayout(activity);
        activity.setContentView(container);
        // The same recorder callback goes to both the toolbar and its BrowserController, so calls
        // from either land in one list.
        BottomToolbar toolbar = new BottomToolbar(activity, recorder.callback,
                new BrowserController(activity, null, recorder.callback));
        container.addView(toolbar);
        shadowOf(Looper.getMainLooper()).idle();
        return toolbar;
    }

    /** The configured buttons (back, forward, more, windows, home) and their long presses. */
    @Test
    public void buttonsAndLongPresses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CallbackRecorder recorder = new CallbackRecorder();
        BottomToolbar toolbar = shownToolbar(activity, recorder);

        ViewGroup buttons = toolbar.findViewById(R.id.button_container);
        List<Integer> ids = ShortcutManager2.getInstance().getFirstGroupIds();
        // There is one child view per id in the first shortcut group, in the same order, so child
        // i belongs to ids.get(i).
        assertEquals(ids.size(), buttons.getChildCount());
        // Both tables are indexed by shortcut id, not by position. Index 0 is unused, and an empty
        // string means the press records nothing. For example, the button with id 1 must record
        // exactly goBack(false) on click and goBack(true) first on long click.
        String[] clicks = {"", "goBack(false)", "goForward()", "showShortcutPanel()", "showTabBar()", "goHome()"};
        String[] longClicks = {"", "goBack(true)", "", "", "openInNewTab", "refreshHome()"};
        for (int i = 0; i < ids.size(); i++) {
            int id = ids.get(i);
            // Clearing before each press keeps only that press's calls.
            recorder.calls.clear();
            buttons.getChildAt(i).performClick();
            assertEquals("button " + id, "[" + clicks[id] + "]", recorder.calls.toString());
            recorder.calls.clear();
            buttons.getChildAt(i).performLongClick();
            // Only the first call of a long press is compared. An openInNewTab call is cut to its
            // name so its arguments are not compared.
            String longClick = recorder.calls.isEmpty() ? "" : recorder.calls.get(0);
            assertEquals("button " + id, longClicks[id], longClick.startsWith("openInNewTab(") ? "openInNewTab" : longClick);
        }
    }

    /** A guide tip is shown once per key, however often it is asked for, and hides itself. */
    @Test
    public void guideTipShownOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CallbackRecorder recorder = new CallbackRecorder();
        BottomToolbar toolbar = shownToolbar(activity, recorder);

        // The first request with a new key shows a popup window.
        toolbar.showTip("guide_test_once", R.string.search_content);
        PopupWindow tip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(tip);
        assertTrue(tip.isShowing());
        // It hides itself after 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5500));
        assertFalse(tip.isShowing());
        assertEquals("setGuideShowing(false)", recorder.calls.get(recorder.calls.size() - 1));

        // A second request with the same key creates no new popup and does not show the old one
        // again.
        toolbar.showTip("guide_test_once", R.string.search_content);
        assertSame(tip, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertFalse(tip.isShowing());
    }
}
