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
        assertFalse(ReadSettings.getInstance().isLoadNext());

        loadNext.setChecked(true);
        loadCatalog.setChecked(true);
        assertTrue(ReadSettings.getInstance().isLoadNext());
        assertTrue(ReadSettings.getInstance().isLoadCatalog());

        loadNext.setChecked(false);
        assertFalse(ReadSettings.getInstance().isLoadNext());
    }
}
