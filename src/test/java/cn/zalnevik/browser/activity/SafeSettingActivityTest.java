/*
 * Robolectric tests that drive the safety and notice settings screens through their switch rows
 * and check the singleton settings stores those rows write to. Each test starts from stores
 * emptied in setUp. It then builds the activity, clicks the switch nested inside a row (the
 * sw_tv_sw view within the row's layout) and reads the setting back. The location test also hands
 * a permission result straight to the activity, since no real prompt appears under Robolectric.
 */
package cn.zalnevik.browser.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.Switch;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.settings.AppSettings;
import cn.zalnevik.settings.AppSettings2;
import cn.zalnevik.settings.BrowserSettings2;
import cn.zalnevik.sync.FreshStores;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SafeSettingActivityTest {

    @Before
    public void setUp() throws Exception {
        // The settings objects are shared singletons, so clearing the stores first keeps one
        // test's writes out of the next.
        FreshStores.reset();
        AppSettings2.getInstance();
    }

    /** Blocking third-party cookies survives a recreated screen without touching the other rows. */
    @Test
    public void thirdPartyCookieSwitchIsInvertedAndRowsKeepTheirOwnState() {
        ActivityController<SafeSettingActivity> controller =
                Robolectric.buildActivity(SafeSettingActivity.class).setup();
        // These asserts pin the fresh defaults: third-party cookies on and the SSL dialog off. The
        // click below therefore starts from a known state.
        assertTrue(BrowserSettings2.getInstance().isThirdCookie());
        assertFalse(BrowserSettings2.getInstance().isSslDialog());

        // The click goes to the switch inside the row, not to the row itself, and turns
        // isThirdCookie from true to false.
        controller.get().findViewById(R.id.safe_third_cookie).findViewById(R.id.sw_tv_sw).performClick();
        assertFalse(BrowserSettings2.getInstance().isThirdCookie());

        // Recreating the activity rebuilds its views from the stored settings. The asserts after
        // it check that the cookie change persisted and that the SSL and accept-cookie settings
        // were left alone.
        controller.recreate();
        assertFalse(BrowserSettings2.getInstance().isSslDialog());
        assertTrue(BrowserSettings2.getInstance().isAcceptCookie());
        assertFalse(BrowserSettings2.getInstance().isThirdCookie());
    }

    @Test
    public void noticeSwitchesWriteTheirPrompts() {
        NoticeSettingActivity notice = Robolectric.buildActivity(NoticeSettingActivity.class).setup().get();
        // The starting value is read rather than assumed, so the check holds whatever default
        // isCheckSniffer has. The one click must flip it.
        boolean sniffer = AppSettings.getInstance().isCheckSniffer();
        notice.findViewById(R.id.check_sniffer).findViewById(R.id.sw_tv_sw).performClick();
        assertTrue(sniffer != AppSettings.getInstance().isCheckSniffer());
    }

    /** Turning location on asks for the permission; once granted the switch and setting are on. */
    @Test
    public void locationSwitchFollowsThePermissionGrant() {
        // Location is forced off first so that the click is a request to turn it on.
        BrowserSettings2.getInstance().setGeolocation(false);
        SafeSettingActivity activity = Robolectric.buildActivity(SafeSettingActivity.class).setup().get();
        Switch location = activity.findViewById(R.id.safe_permission).findViewById(R.id.sw_tv_sw);
        location.performClick();
        // Without the permission, the switch stays unchecked after the click.
        assertFalse(location.isChecked());

        String[] asked = {Manifest.permission.ACCESS_COARSE_LOCATION};
        // The shadow application is granted the permission before the result arrives. The result
        // callback is then called directly with request code 104 and a single granted entry.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        activity.onRequestPermissionsResult(104, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        // After the granted result, both the switch and the stored geolocation flag are on.
        assertTrue(location.isChecked());
        assertTrue(BrowserSettings2.getInstance().isGeolocation());
    }
}
