/*
 * Checks SettingActivity's reader settings against freshly reset stores. Two toggle rows write the
 * load-next and load-catalog flags in ReadSettings, the thread-count row opens a dialog showing
 * its row's text, and the user agent picker lists the stored agents and saves the chosen agent's
 * hash to SearchSettings.
 */
package cn.zalnevik.reader.activity;

import cn.zalnevik.sync.FreshStores;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.zalnevik.settings.ReadSettings;
import cn.zalnevik.view.setting.TvSwView;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    @Before
    public void freshStores() throws Exception {
        FreshStores.reset();
    }


    @Test
    public void toggleRowsStoreTheReaderFlags() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TvSwView loadNext = settings.findViewById(cn.zalnevik.reader.R.id.toggle_two);
        TvSwView loadCatalog = settings.findViewById(cn.zalnevik.reader.R.id.toggle_three);
        // Load-next starts off after the reset, so the true read later can only come from the
        // toggle.
        assertFalse(ReadSettings.getInstance().isLoadNext());

        // setChecked alone must store the flag; no save step or lifecycle change comes between it
        // and the reads.
        loadNext.setChecked(true);
        loadCatalog.setChecked(true);
        assertTrue(ReadSettings.getInstance().isLoadNext());
        assertTrue(ReadSettings.getInstance().isLoadCatalog());

        loadNext.setChecked(false);
        assertFalse(ReadSettings.getInstance().isLoadNext());
    }

    @Test
    public void threadCountDialogIsTitledByItsRow() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The speed and user_agent rows each hold a tv_tv_tv view, and clicking it opens that
        // row's dialog.
        settings.findViewById(cn.zalnevik.reader.R.id.speed).findViewById(cn.zalnevik.reader.R.id.tv_tv_tv).performClick();
        assertTrue(cn.zalnevik.view.dialog.DialogDriver.shows(cn.zalnevik.view.dialog.DialogDriver.latest(),
                settings.getString(cn.zalnevik.reader.R.string.download_threads)));
    }

    @Test
    public void userAgentPickerListsTitlesAndStoresTheChosenAgent() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The agents are read before the picker opens, and the picker must list them in this same
        // order, so index 2 is the same agent on both sides.
        java.util.List<cn.zalnevik.model.HashedName> agents = cn.zalnevik.database.UserAgentDao.getInstance().listAll(true);
        settings.findViewById(cn.zalnevik.reader.R.id.user_agent).findViewById(cn.zalnevik.reader.R.id.tv_tv_tv).performClick();
        android.app.Dialog picker = cn.zalnevik.view.dialog.DialogDriver.latest();
        android.view.View root = picker.getWindow().getDecorView();
        org.junit.Assert.assertEquals(agents.get(2).path,
                cn.zalnevik.view.dialog.DialogDriver.rowText(root, 2).toString());

        // Tapping the third row stores that agent's hash, not its path, as the user agent id in
        // SearchSettings.
        cn.zalnevik.view.dialog.DialogDriver.tapRow(root, 2);
        org.junit.Assert.assertEquals(agents.get(2).hash, cn.zalnevik.settings.SearchSettings.getInstance().getUserAgentId());
    }
}
