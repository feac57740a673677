/*
 * Drives the settings screen under Robolectric and checks that each choice reaches both the
 * settings singletons and the value shown in its row. Each test taps a row's value or switch
 * through the helpers below, works the dialog that DialogDriver reports as latest, then reads back
 * the stored setting and the on-screen text. setUp resets the shared stores before the activity is
 * built, so one test's choices do not carry into the next. Some tests also check effects outside
 * the activity: started intents, files in the cache and download folders, and an import polled for
 * up to five seconds.
 */
package cn.zalnevik.browser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.database.UserAgentDao;
import cn.zalnevik.model.HashedName;
import cn.zalnevik.settings.AppSettings;
import cn.zalnevik.settings.AppSettings2;
import cn.zalnevik.settings.BrowserSettings;
import cn.zalnevik.settings.HomeSettings;
import cn.zalnevik.sync.FreshStores;
import cn.zalnevik.toolbar.ActionState;
import cn.zalnevik.view.dialog.DialogDriver;
import cn.zalnevik.view.dialog.ListDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseSettingActivityTest {

    /**
     * Rebuilt by setUp for every test, after the stores have been reset.
     */
    private BaseSettingActivity activity;

    @Before
    public void setUp() throws Exception {
        // Reset first so the activity built below starts from default settings rather than from
        // values left by an earlier test.
        FreshStores.reset();
        AppSettings2.getInstance();
        // The result is dropped here, so the takeTwo checks in barsModeAndSwitchesHideTheBars look
        // only at what the test's own taps raised.
        ActionState.getInstance().takeTwo();
        // setup() takes the activity through create, start and resume, so its rows are laid out
        // before any findViewById.
        activity = Robolectric.buildActivity(BaseSettingActivity.class).setup().get();
    }

    /**
     * Every setting row holds a value TextView with id tv_tv_tv; in the tests below, clicking it
     * opens that row's chooser dialog.
     */
    private void tapValue(int rowId) {
        activity.findViewById(rowId).findViewById(R.id.tv_tv_tv).performClick();
    }

    /**
     * Reads the text the row shows now, so a test can check that the display follows the stored
     * setting.
     */
    private String valueOf(int rowId) {
        return ((TextView) activity.findViewById(rowId).findViewById(R.id.tv_tv_tv)).getText().toString();
    }

    /**
     * Rows with a toggle hold it under sw_tv_sw; for a row without one, findViewById gives null.
     */
    private Switch switchOf(int rowId) {
        return activity.findViewById(rowId).findViewById(R.id.sw_tv_sw);
    }

    @Test
    public void userAgentChoiceIsStoredAndLastEntryOpensTheManager() {
        tapValue(R.id.setting_user_agent);
        // Row 1 of the chooser is the second agent of listAll(true): the setting keeps its hash
        // and the row shows its path.
        DialogDriver.tapRow(DialogDriver.latest().getWindow().getDecorView(), 1);
        List<HashedName> agents = UserAgentDao.getInstance().listAll(true);
        assertEquals(agents.get(1).hash, BrowserSettings.getInstance().getUserAgentId());
        assertEquals(agents.get(1).path, valueOf(R.id.setting_user_agent));

        tapValue(R.id.setting_user_agent);
        // Rows 0 to size−1 are the agents, so index agents.size() is the extra entry after them,
        // which starts UaSettingActivity instead of storing an agent.
        DialogDriver.tapRow(DialogDriver.latest().getWindow().getDecorView(), agents.size());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UaSettingActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void customSearchUrlIsStored() {
        tapValue(R.id.setting_search_engine);
        Dialog list = DialogDriver.latest();
        // The custom entry is the last row, so its index is count − 1; choosing it opens a second
        // dialog with a text input.
        int last = DialogDriver.list(list.getWindow().getDecorView()).getCount() - 1;
        DialogDriver.tapRow(list.getWindow().getDecorView(), last);
        Dialog input = DialogDriver.latest();
        // The %s placeholder is stored as typed, with the whole template kept as the custom
        // search.
        DialogDriver.inputs(input).get(0).setText("https://find.example/?q=%s");
        DialogDriver.tapOk(input);

        assertEquals("https://find.example/?q=%s", BrowserSettings.getInstance().getCustomSearch());
        assertEquals(R.drawable.engine_custom, BrowserSettings.getInstance().getSearchEngine());
        assertEquals(activity.getString(R.string.engine_name_custom), valueOf(R.id.setting_search_engine));
    }

    @Test
    public void barsModeAndSwitchesHideTheBars() {
        tapValue(R.id.setting_bars_mode);
        // Row 2 of the bars-mode list hides both bars, as the next asserts check.
        DialogDriver.tapRow(DialogDriver.latest().getWindow().getDecorView(), 2);
        assertTrue(HomeSettings.getInstance().isHideTop());
        assertTrue(HomeSettings.getInstance().isHideBottom());
        assertEquals(activity.getString(R.string.bars_value_hide_both), valueOf(R.id.setting_bars_mode));
        // Changing the bars also raises takeTwo.
        assertTrue(ActionState.getInstance().takeTwo());
        assertTrue(switchOf(R.id.setting_hide_bottom).isChecked());

        // Turning hide-bottom off leaves only the top hidden, and the mode row's text follows, so
        // switch and mode row stay in step both ways.
        switchOf(R.id.setting_hide_bottom).performClick();
        assertFalse(HomeSettings.getInstance().isHideBottom());
        assertEquals(activity.getString(R.string.bars_value_hide_top), valueOf(R.id.setting_bars_mode));

        // Read before the click, so the check holds whichever value the store started with.
        boolean slide = AppSettings.getInstance().isSlide();
        switchOf(R.id.setting_swipe).performClick();
        assertEquals(!slide, AppSettings.getInstance().isSlide());
        assertTrue(ActionState.getInstance().takeTwo());
    }

    @Test
    public void textZoomFollowsTheSlider() {
        tapValue(R.id.setting_text_zoom);
        Dialog dialog = DialogDriver.latest();
        SeekBar bar = findSeekBar(dialog.getWindow().getDecorView());
        // setProgress fires the bar's listener, which stores the zoom and updates the row with no
        // confirm step; 120 is shown as "120%".
        bar.setProgress(120);
        assertEquals(120, HomeSettings.getInstance().getTextZoom());
        assertEquals("120%", valueOf(R.id.setting_text_zoom));
    }

    /**
     * Depth-first search of the dialog's view tree for the first SeekBar; with none it returns
     * null, and the caller then fails on setProgress.
     */
    private static SeekBar findSeekBar(android.view.View view) {
        if (view instanceof SeekBar) return (SeekBar) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SeekBar found = findSeekBar(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void clearDataChoicesAreRemembered() throws Exception {
        cn.zalnevik.history.HistoryManager.getInstance().add("http://page.example/", "Page");
        assertEquals(1, cn.zalnevik.history.HistoryManager.getInstance().loadAll().size());
        // A file in the cache folder, so clearing the cache has an effect the test can see.
        File cached = new File(activity.getCacheDir(), "page.tmp");
        assertTrue(cached.createNewFile());
        activity.findViewById(R.id.setting_clear_data).performClick();
        Dialog dialog = DialogDriver.latest();
        // Rows 0 and 3 are ticked; the stored array holds five flags in row order, giving [true,
        // false, false, true, false].
        DialogDriver.tapRow(dialog.getWindow().getDecorView(), 0);
        DialogDriver.tapRow(dialog.getWindow().getDecorView(), 3);
        DialogDriver.tapOk(dialog);
        assertEquals("[true, false, false, true, false]", BrowserSettings.getInstance().getClearArray());
        // Between them, rows 0 and 3 cover the cache and the history, and both are gone after OK.
        assertFalse(cached.exists());
        assertTrue(cn.zalnevik.history.HistoryManager.getInstance().loadAll().isEmpty());

        // Opening the dialog again shows the saved choices already ticked.
        activity.findViewById(R.id.setting_clear_data).performClick();
        boolean[] selected = ((ListDialog) DialogDriver.latest()).getSelected();
        assertTrue(selected[0]);
        assertFalse(selected[1]);
        assertTrue(selected[3]);
    }

    /** Export writes the backup and offers to share it; importing the picked file restores the settings. */
    @Test
    public void backupIsExportedSharedAndImported() throws Exception {
        // The export writes to shared storage, which needs this permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AdbSrcActivityTest.shareFromStoragePaths();
        // 120 marks the backup: it is changed to 50 before the import, and the import must bring
        // 120 back.
        HomeSettings.getInstance().setTextZoom(120);
        activity.findViewById(R.id.setting_backup).performClick();
        DialogDriver.tapRow(DialogDriver.latest().getWindow().getDecorView(), 0);
        Dialog prompt = DialogDriver.latest();
        // Only .json files count, and exactly one must be there, so the download folder must hold
        // no earlier backup.
        File[] saved = new File(StoragePaths.defaultDownloadDir).listFiles((dir, name) -> name.endsWith(".json"));
        assertEquals(1, saved.length);
        assertTrue(DialogDriver.shows(prompt, activity.getString(R.string.backup_saved, saved[0].getPath())));
        DialogDriver.tap(prompt, R.string.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        // The share goes through a chooser whose wrapped intent is ACTION_SEND.
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        HomeSettings.getInstance().setTextZoom(50);
        activity.findViewById(R.id.setting_backup).performClick();
        // Row 2 of the backup list imports and opens a file picker that waits for a result.
        DialogDriver.tapRow(DialogDriver.latest().getWindow().getDecorView(), 2);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Hands the saved file back as the picker's result, as if the user had picked it.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved[0])));
        // The import finishes off the main thread, so this polls up to 100 times at 50 ms (5 s)
        // until the zoom is 120 again.
        for (int i = 0; i < 100 && HomeSettings.getInstance().getTextZoom() != 120; i++) {
            Thread.sleep(50);
        }
        assertEquals(120, HomeSettings.getInstance().getTextZoom());
        AdbSrcActivityTest.shareFromStoragePaths();
    }

    @Test
    public void syncLoginRejectsShortCredentials() {
        Switch sync = switchOf(R.id.setting_sync);
        // Turning sync on first asks for credentials, in a dialog with two inputs.
        sync.performClick();
        Dialog login = DialogDriver.latest();
        List<EditText> inputs = DialogDriver.inputs(login);
        assertEquals(2, inputs.size());
        // A three-character first field is rejected, so the switch falls back off and sync stays
        // disabled.
        inputs.get(0).setText("123");
        inputs.get(1).setText("secret1");
        DialogDriver.tapOk(login);
        assertFalse(sync.isChecked());
        assertFalse(AppSettings2.getInstance().isSync());
    }
}
