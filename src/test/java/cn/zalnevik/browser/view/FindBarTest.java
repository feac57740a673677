/*
 * Robolectric test of the find-in-page bar, run against FindWebView, a BrowserWebView subclass
 * that records find calls instead of searching. The bar's parts are located by type and position
 * through children, which scans one level of the bar. The test types a query, presses the arrows,
 * feeds a result through the listener the bar registered, and closes the bar. It checks the
 * recorded calls and the opened and closed events along the way.
 */
package cn.zalnevik.browser.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zalnevik.web.BrowserWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FindBarTest {

    /** Records what the find bar asks of the page. */
    static class FindWebView extends BrowserWebView {
        final List<String> calls = new ArrayList<>();
        FindListener findListener;

        FindWebView(Activity activity) {
            super(activity);
        }

        @Override
        public void findAllAsync(String find) {
            calls.add("findAll:" + find);
        }

        @Override
        public void findNext(boolean forward) {
            calls.add("next:" + forward);
        }

        @Override
        public void setFindListener(FindListener listener) {
            findListener = listener;
        }

        @Override
        public void clearMatches() {
            calls.add("clear");
        }
    }

    /**
     * Returns direct children only, in layout order, filtered by runtime type. isInstance also
     * matches subclasses, so an EditText counts as a TextView. The test's indices depend on this
     * order.
     */
    private static <T extends View> List<T> children(ViewGroup group, Class<T> type) {
        List<T> list = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) {
                list.add(type.cast(group.getChildAt(i)));
            }
        }
        return list;
    }

    /** Typing searches the page, the arrows step through matches and closing clears them. */
    @Test
    public void findInPage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> events = new ArrayList<>();
        FindBar bar = new FindBar(activity, new FindBar.FindListener() {
            @Override
            public void onClosed() {
                events.add("closed");
            }

            @Override
            public void onOpened() {
                events.add("opened");
            }
        });
        FrameLayout root = new FrameLayout(activity);
        root.addView(bar);
        activity.setContentView(root);
        FindWebView page = new FindWebView(activity);

        // Showing the bar with the page fires onOpened once.
        bar.show(page, false);
        assertTrue(bar.isShowing());
        assertEquals("[opened]", events.toString());

        EditText input = children(bar, EditText.class).get(0);
        // Setting the text alone triggers a whole-page search for that text.
        input.setText("word");
        assertEquals("findAll:word", page.calls.get(page.calls.size() - 1));

        List<ImageView> buttons = children(bar, ImageView.class);
        // The second image button steps forward and the first steps back.
        buttons.get(1).performClick();
        assertEquals("next:true", page.calls.get(page.calls.size() - 1));
        buttons.get(0).performClick();
        assertEquals("next:false", page.calls.get(page.calls.size() - 1));

        // The page reports its matches; the bar shows "current/total".
        TextView count = children(bar, TextView.class).get(1);
        // The reported active match is zero-based, so index 1 of 4 is shown as 2/4.
        page.findListener.onFindResultReceived(1, 4, true);
        assertEquals("2/4", count.getText().toString());

        // The third image button closes the bar, which clears the page's matches and fires
        // onClosed.
        buttons.get(2).performClick();
        assertFalse(bar.isShowing());
        assertEquals("clear", page.calls.get(page.calls.size() - 1));
        assertEquals("[opened, closed]", events.toString());
    }
}
