/*
 * Drives the tab list panel with clicks and synthetic touch swipes and checks which callback
 * strings a CallbackRecorder gets. Each test attaches the panel under a ContainerLayout in a
 * Robolectric activity and gives it Tab objects. It then shows the panel without animation and
 * idles the main looper for 500 ms, so the rows exist before getChildAt reads them.
 */
package cn.zalnevik.browser.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.button.Tab;
import cn.zalnevik.web.BrowserWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SlideListPanelTest {

    /**
     * Sends a horizontal drag through the list: a down at a quarter of the row's width and at its
     * vertical centre, five moves 10 ms apart, and an up at 60 ms. A distance of 300 puts the
     * moves at offsets 60, 120, 180, 240 and 300.
     */
    private static void swipe(ListView list, View row, float distance) {
        float y = row.getTop() + row.getHeight() / 2f;
        float x = row.getWidth() / 4f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x + distance * i / 5, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, x + distance, y, 0));
    }

    /** Rows select their tab, the close icon and a swipe close it, and clear-all closes the others. */
    @Test
    public void tabListSelectsAndCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CallbackRecorder recorder = new CallbackRecorder();
        ContainerLayout container = new ContainerLayout(activity);
        activity.setContentView(container);
        SlideListPanel panel = new SlideListPanel(activity, recorder.callback);
        container.addView(panel);

        List<Tab> tabs = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            BrowserWebView page = new BrowserWebView(activity);
            Tab tab = new Tab();
            // Each tab gets one page in a mutable list, with position 0 pointing at it.
            tab.setItems(new ArrayList<>(Collections.singletonList(page)));
            tab.setPosition(0);
            tabs.add(tab);
        }
        panel.setItems(tabs);
        // Row 1 becomes the selected tab, which the title colour check below tells apart from row
        // 0.
        panel.setSelected(1);
        panel.showWithAnimation(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        ListView list = panel.findViewById(R.id.pane_list);
        assertEquals(3, list.getChildCount());
        TextView selectedTitle = list.getChildAt(1).findViewById(R.id.tabs_item_title);
        TextView otherTitle = list.getChildAt(0).findViewById(R.id.tabs_item_title);
        org.junit.Assert.assertNotEquals(otherTitle.getCurrentTextColor(), selectedTitle.getCurrentTextColor());

        // The view, position and id all refer to row 2, and the recorder logs the click as
        // selectTab(2).
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals("selectTab(2)", recorder.calls.get(recorder.calls.size() - 1));

        list.getChildAt(1).findViewById(R.id.tabs_item_close).performClick();
        assertEquals("closeTab(1)", recorder.calls.get(recorder.calls.size() - 1));

        // A drag of 60% of the list width closes row 0's tab; idling lets the panel finish before
        // the last call is read.
        swipe(list, list.getChildAt(0), list.getWidth() * 0.6f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("closeTab(0)", recorder.calls.get(recorder.calls.size() - 1));

        // A short drag springs back and closes nothing.
        int before = recorder.calls.size();
        swipe(list, list.getChildAt(2), list.getWidth() * 0.1f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The int cast truncates, so any leftover offset between -1 and 1 pixel counts as back in
        // place.
        assertEquals(0, (int) list.getChildAt(2).getTranslationX());
        assertEquals(before, recorder.calls.size());

        panel.findViewById(R.id.pane_clear_all).performClick();
        assertEquals("closeOtherTabs()", recorder.calls.get(recorder.calls.size() - 1));
    }

    /** A tab with no page yet still closes from its own row. */
    @Test
    public void tabWithoutAPageClosesFromItsRow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CallbackRecorder recorder = new CallbackRecorder();
        ContainerLayout container = new ContainerLayout(activity);
        activity.setContentView(container);
        SlideListPanel panel = new SlideListPanel(activity, recorder.callback);
        container.addView(panel);

        Tab open = new Tab();
        open.setItems(new ArrayList<>(Collections.singletonList(new BrowserWebView(activity))));
        open.setPosition(0);
        // A tab with an empty page list and position -1 has no page to show, yet it still gets a
        // row.
        Tab empty = new Tab();
        empty.setItems(new ArrayList<>());
        empty.setPosition(-1);
        panel.setItems(new ArrayList<>(java.util.Arrays.asList(open, empty)));
        panel.showWithAnimation(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        ListView list = panel.findViewById(R.id.pane_list);
        list.getChildAt(1).findViewById(R.id.tabs_item_close).performClick();
        // Checks membership rather than the last call, so other callbacks made by the click do not
        // matter.
        assertTrue(recorder.calls.toString(), recorder.calls.contains("closeTab(1)"));
    }
}
