/*
 * Feeds sensor angles to OrientationController and checks which screen orientation the activity
 * requests. It also records every boolean the controller passes to its listener. Several readings
 * in the same angle band must request an orientation only once.
 */
package cn.zalnevik.media.player;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrientationControllerTest {

    @Test
    public void eachSensorBandRequestsItsOrientationOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Boolean> changes = new ArrayList<>();
        OrientationController controller = new OrientationController(activity, changes::add);

        // 270 and then 265 fall in one band, so together they request landscape once.
        controller.onOrientationChanged(270);
        controller.onOrientationChanged(265);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // 90 switches to reverse landscape.
        controller.onOrientationChanged(90);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
        // 45, 9 and 5 end in portrait and add only one entry between them.
        controller.onOrientationChanged(45);
        controller.onOrientationChanged(9);
        controller.onOrientationChanged(5);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // Three entries in order: false for landscape, false for reverse landscape, true for
        // portrait.
        assertEquals(List.of(false, false, true), changes);
    }
}
