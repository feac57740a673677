/*
 * Drives the home settings screen under Robolectric with the current home page as intent data. One
 * test turns on the background-image switch, answers the picker and crop requests, and checks the
 * request codes, the crop action and the stored image path. The other turns on the custom home
 * switch and picks the default-home button in the dialog that appears.
 */
package cn.zalnevik.browser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.browser.view.SettingsView;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.settings.HomeSettings;
import cn.zalnevik.view.setting.TvSwView;

@RunWith(RobolectricTestRunner.class)
public class HomeSettingActivityTest {

    @Test
    public void homeSettingsPanelPicksAndCropsTheBackgroundImage() throws Exception {
        // The settings screen opens it with the current home page as data.
        Intent open = new Intent().setData(Uri.parse(HomeSettings.getInstance().getHome()));
        HomeSettingActivity activity = Robolectric.buildActivity(HomeSettingActivity.class, open).setup().get();
        // Runs the tasks queued on the main looper during setup, so the settings panel is added
        // and shown before the loop below looks for it.
        shadowOf(Looper.getMainLooper()).idle();

        SettingsView panel = null;
        // Scans only the container's direct children; if more than one is a SettingsView, the last
        // one found is kept.
        for (int i = 0; i < activity.containerLayout.getChildCount(); i++) {
            View child = activity.containerLayout.getChildAt(i);
            if (child instanceof SettingsView) {
                panel = (SettingsView) child;
            }
        }
        assertNotNull(panel);
        assertTrue(panel.isShowing());

        ((TvSwView) panel.findViewById(R.id.sw5)).setChecked(true);
        // Checking the switch is expected to start an activity for result; this takes that request
        // so its code and intent can be checked.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10001, pick.requestCode);

        // Answers the picker with a content URI as the chosen image, which should lead the
        // activity to start the crop step next.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/images/1")));
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10004, crop.requestCode);
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());

        // The crop result carries no data, yet the activity is still expected to record the fixed
        // background.png path under filesDir.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        assertEquals(StoragePaths.filesDir + "/background.png", HomeSettings.getInstance().getImage());
    }

    /** The custom home dialog's third button keeps the default home page and turns the switch off. */
    @Test
    public void customHomeDialogOffersTheDefaultHomePage() {
        Intent open = new Intent().setData(Uri.parse(HomeSettings.getInstance().getHome()));
        HomeSettingActivity activity = Robolectric.buildActivity(HomeSettingActivity.class, open).setup().get();
        // Lets queued main-looper work finish before the switch is found and toggled.
        shadowOf(Looper.getMainLooper()).idle();
        TvSwView custom = activity.findViewById(R.id.sw1);
        custom.setChecked(true);
        // Taps the button labelled with the neutral_default_home string in the newest dialog.
        cn.zalnevik.view.dialog.DialogDriver.tap(cn.zalnevik.view.dialog.DialogDriver.latest(), R.string.neutral_default_home);
        // The Switch inside the TvSwView shows that the option was turned back off.
        assertEquals(false, ((android.widget.Switch) custom.findViewById(R.id.sw_tv_sw)).isChecked());
        assertEquals("meta:home", HomeSettings.getInstance().getHome());
    }
}
