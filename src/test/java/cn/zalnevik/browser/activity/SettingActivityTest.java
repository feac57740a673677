/*
 * Robolectric tests for the settings hub. They click its rows and read the intent each click
 * starts from the shadow activity's queue. The first test walks a table of row ids, each paired
 * with the activity class it should open. The second covers the share row: it first starts a
 * permission request for phone state, and once the shadow application holds that permission it
 * opens ShowActivity on the about address. It also checks the recommend row, which opens
 * ShowActivity as well.
 */
package cn.zalnevik.browser.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.config.UrlConstants;
import cn.zalnevik.settings.HomeSettings;
import cn.zalnevik.webapp.activity.WebAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /** Each row of the hub opens its screen. */
    @Test
    public void rowsOpenTheirScreens() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Each entry pairs a row's view id with the activity class it must start. Order matters
        // only for the last entry, whose intent is checked again after the loop.
        Object[][] rows = {
                {R.id.pref_base_pref, BaseSettingActivity.class},
                {R.id.pref_title_bar, MenuSettingActivity.class},
                {R.id.pref_title_safe, SafeSettingActivity.class},
                {R.id.pref_title_notice, NoticeSettingActivity.class},
                {R.id.pref_title_advance, AdvanceSettingActivity.class},
                {R.id.pref_title_adb, AdbSettingActivity.class},
                {R.id.pref_web_storage, StorageSettingActivity.class},
                {R.id.pref_web_app, WebAppActivity.class},
                {R.id.pref_homepage, HomeSettingActivity.class},
        };
        Intent next = null;
        for (Object[] row : rows) {
            activity.findViewById((Integer) row[0]).performClick();
            // getNextStartedActivity takes the intent off the shadow's queue, so each loop step
            // sees only the intent started by its own click.
            next = shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>) row[1]).getName(), next.getComponent().getClassName());
        }
        // next still holds the intent from the homepage row, the last one in the table, and its
        // data must be the stored home address.
        assertEquals(HomeSettings.getInstance().getHome(), next.getDataString());
    }

    /** In the standard edition About needs the phone state permission, then opens the about page. */
    @Test
    public void aboutOpensTheAboutPageOnceAllowed() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The recommend row must be visible here, which the later click on it relies on.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pref_recommend).getVisibility());
        activity.findViewById(R.id.pref_share).performClick();
        // Without the permission, the click only starts the platform's permission request intent,
        // recognised by its action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());

        // Granting the permission on the shadow application lets the second click pass the check
        // and start ShowActivity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity.findViewById(R.id.pref_share).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(UrlConstants.aboutUrl, next.getDataString());

        activity.findViewById(R.id.pref_recommend).performClick();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://site.example/browser/recommend/app.html", next.getDataString());
    }
}
