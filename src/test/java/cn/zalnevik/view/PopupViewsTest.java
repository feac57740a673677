package cn.zalnevik.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.settings.AppSettings2;
import cn.zalnevik.sync.FreshStores;
import cn.zalnevik.view.dialog.DialogDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PopupViewsTest {

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The reset comes before `AppSettings2.getInstance`, so the settings are read after the
        // stores are cleared.
        FreshStores.reset();
        AppSettings2.getInstance();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A menu shown next to a view lists its items and reports the tapped one, then closes. */
    @Test
    public void optionPopupListsItemsAndReportsTheTap() {
        // A one-slot array lets the anonymous listener record the index; -1 means no callback
        // arrived.
        final int[] picked = {-1};
        OptionPopup popup = new OptionPopup(activity);
        popup.setItems(new String[]{"Copy", "Share", "Delete"});
        popup.setOnItemSelectListener(new OptionPopup.OnItemSelectListener() {
            @Override
            public void onItemSelected(int item) {
                picked[0] = item;
            }
        });
        popup.showNearView(activity.getWindow().getDecorView());
        assertTrue(popup.isShowing());
        // The count comes from the adapter of the first visible `ListView` in the popup content,
        // one row per item given to `setItems`.
        assertEquals(3, DialogDriver.list(popup.getContentView()).getAdapter().getCount());
        assertEquals("Share", DialogDriver.rowText(popup.getContentView(), 1).toString());

        // Tapping row 2 must hand index 2, "Delete", to the listener and dismiss the popup;
        // `DialogDriver` idles the main looper after the click so any posted dismissal has run.
        DialogDriver.tapRow(popup.getContentView(), 2);
        assertEquals(2, picked[0]);
        assertFalse(popup.isShowing());
    }

    /** The bottom tip shows its text and closes itself after five seconds. */
    @Test
    public void tipShowsItsTextAndClosesItself() {
        TipPopup tip = new TipPopup(activity, R.string.data_cleared, activity.getWindow().getDecorView());
        assertTrue(tip.isShowing());
        TextView text = tip.getContentView().findViewById(R.id.tip_text);
        assertEquals(activity.getString(R.string.data_cleared), text.getText().toString());
        // Advancing the looper clock by six seconds leaves a margin past the dismissal delay, so
        // the delayed dismiss task has run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(tip.isShowing());
    }

    @Test
    public void metaImageLoadsAnAppResource() {
        MetaImageView image = new MetaImageView(activity);
        // No looper idling follows, so the drawable must be set synchronously by `setImageUrl` for
        // the assertion to pass.
        image.setImageUrl("file:///meta_res/drawable/search.png");
        assertNotNull(image.getDrawable());
    }
}
