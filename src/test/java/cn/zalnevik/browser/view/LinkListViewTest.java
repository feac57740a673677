/*
 * Robolectric tests for the link list panel. The panel parses anchors out of a page's HTML, caches
 * the results under the page address, and lets each row open its link, open it in a new tab, or
 * copy it. Actions go to a CallbackRecorder so the expected calls can be compared as text.
 */
package cn.zalnevik.browser.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import cn.zalnevik.browser.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LinkListViewTest {

    /** Each link row opens its link, opens it in a new tab, or copies it. */
    @Test
    public void linkRowActions() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CallbackRecorder recorder = new CallbackRecorder();
        ContainerLayout container = new ContainerLayout(activity);
        activity.setContentView(container);
        LinkListView view = new LinkListView(activity, recorder.callback);
        container.addView(view);

        String first = "http://127.0.0.1:9/media/one.mp4";
        String second = "http://127.0.0.1:9/media/two.mp3";
        // Two anchors in the HTML give two rows in document order, so row 1 holds the second link.
        view.parseLinks("http://page.example/list.html",
                "<a href='" + first + "'>one</a><p><a href='" + second + "'>two</a>");
        view.show();
        // The 500 ms idle lets show finish laying out the list before its children are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        ListView list = view.findViewById(R.id.list_view);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getChildAt(1);

        // The first icon records hidePanels and then loadUrl, in that order and with nothing else.
        row.findViewById(R.id.records_icon1).performClick();
        assertEquals("[hidePanels(), loadUrl(" + second + ")]", recorder.calls.toString());

        recorder.calls.clear();
        // The second icon hides the panels and opens the link in a new tab. Calls were cleared
        // first, so only this click is compared.
        row.findViewById(R.id.records_icon2).performClick();
        assertEquals("[hidePanels(), openInNewTab(" + second + ")]", recorder.calls.toString());

        // The third icon copies the link to the system clipboard, which is read back through
        // ClipboardManager.
        row.findViewById(R.id.records_icon3).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(second, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** A link the page gives relative to itself is listed by its full address. */
    @Test
    public void relativeLinkIsListedByItsFullAddress() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinkListView view = new LinkListView(activity, new CallbackRecorder().callback);
        String page = "http://page.example/dir/list.html";
        // A relative href is resolved against the page's directory, so media/one.mp4 lands under
        // dir. getCachedLinks looks up the result by page address without the view being shown.
        view.parseLinks(page, "<a href='media/one.mp4'>one</a>");
        assertEquals("http://page.example/dir/media/one.mp4", LinkListView.getCachedLinks(page).get(0).getLabel());
    }
}
