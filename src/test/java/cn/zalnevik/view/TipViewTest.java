package cn.zalnevik.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TipViewTest {

    private Button anchor() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        Button anchor = new Button(activity);
        root.addView(anchor, new FrameLayout.LayoutParams(200, 100));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        return anchor;
    }

    /** A guide tip hides itself after its delay and reports the dismissal once. */
    @Test
    public void tipHidesAfterDelay() {
        final List<String> events = new ArrayList<>();
        GuideTipView tip = GuideTipView.attachTo(anchor());
        tip.setAutoDismiss(true, 5000L);
        tip.setText("guide");
        tip.setOnTipDismissListener(v -> events.add("dismissed"));
        tip.show();
        assertTrue(tip.isShowing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertTrue(tip.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(tip.isShowing());
        assertEquals("[dismissed]", events.toString());
    }

    /** A tap reports the click and, when asked, closes the tip. */
    @Test
    public void tapClosesTip() {
        final List<String> events = new ArrayList<>();
        TipView tip = TipView.create(anchor());
        tip.setSide(TipView.TipSide.TOP);
        tip.setClickToHide(true);
        tip.setText("guide");
        tip.setOnTipClickListener(v -> events.add("clicked"));
        tip.setOnTipDismissListener(v -> events.add("dismissed"));
        tip.show();

        tip.performClick();
        assertFalse(tip.isShowing());
        assertEquals("[clicked, dismissed]", events.toString());
    }
}
