/*
 * Robolectric tests for the advanced settings screen. They cover two switches that flip
 * AppSettings values, choice dialogs for the download app and the video player, and the button
 * that opens the system text-to-speech settings. Each test gets fresh stores and a freshly set-up
 * activity.
 */
package cn.zalnevik.browser.activity;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.Switch;
import android.widget.TextView;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.settings.AppSettings;
import cn.zalnevik.settings.AppSettings2;
import cn.zalnevik.sync.FreshStores;
import cn.zalnevik.view.dialog.DialogDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvanceSettingActivityTest {

    private AdvanceSettingActivity activity;

    @Before
    public void setUp() throws Exception {
        FreshStores.reset();
        AppSettings2.getInstance();
        activity = Robolectric.buildActivity(AdvanceSettingActivity.class).setup().get();
    }

    @Test
    public void switchesWriteTheirSettings() {
        // Each switch check reads the value first, so it holds whatever default the fresh stores
        // give.
        boolean voice = AppSettings.getInstance().isVoiceTurn();
        ((Switch) activity.findViewById(R.id.switch_first)).performClick();
        assertEquals(!voice, AppSettings.getInstance().isVoiceTurn());

        boolean suggest = AppSettings.getInstance().isSuggestEnabled();
        activity.findViewById(R.id.tv_sw_second).findViewById(R.id.sw_tv_sw).performClick();
        assertEquals(!suggest, AppSettings.getInstance().isSuggestEnabled());
    }

    @Test
    public void downloadAppAndCustomPlayerAreChosen() {
        TextView download = activity.findViewById(R.id.external_browser_text);
        download.performClick();
        // Row 2 of the choice dialog stores a package name as the display mode, and the text view
        // shows that choice's label.
        DialogDriver.tapRow(DialogDriver.latest().getWindow().getDecorView(), 2);
        assertEquals("com.dv.adm.pay", AppSettings.getInstance().getDisplayMode());
        assertEquals(activity.getString(R.string.display_other_app_adm), download.getText().toString());

        TextView player = activity.findViewById(R.id.package_text);
        player.performClick();
        // Row 3 of the player choice opens an input dialog. The typed package is stored, and the
        // row shows the custom-player label rather than the package name.
        DialogDriver.tapRow(DialogDriver.latest().getWindow().getDecorView(), 3);
        Dialog input = DialogDriver.latest();
        DialogDriver.inputs(input).get(0).setText("org.example.player");
        DialogDriver.tapOk(input);
        assertEquals("org.example.player", AppSettings.getInstance().getPlayer());
        assertEquals(activity.getString(R.string.custom_play_package), player.getText().toString());
    }

    @Test
    public void ttsButtonOpensTheSystemTtsSettings() {
        activity.findViewById(R.id.settings_button).performClick();
        // TTS_SETTINGS is the intent action for the system text-to-speech settings screen.
        assertEquals("com.android.settings.TTS_SETTINGS",
                org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity().getAction());
    }
}
