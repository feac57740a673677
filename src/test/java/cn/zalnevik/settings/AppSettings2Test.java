/*
 * Verifies the start-up work done by AppSettings2.getInstance(). On a first start it writes
 * defaults and records version 1, and when the stored last version is older it runs the upgrade
 * steps once. FreshStores.reset() between calls makes the next getInstance() build the settings
 * again from what the preferences hold.
 */
package cn.zalnevik.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.zalnevik.App;
import cn.zalnevik.helper.PreferenceHelper;
import cn.zalnevik.sync.FreshStores;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppSettings2Test {

    @Before
    public void setUp() throws Exception {
        FreshStores.reset();
    }

    /** The first start writes the defaults and the edition from the manifest. */
    @Test
    public void firstStartWritesDefaults() {
        AppSettings2 settings = AppSettings2.getInstance();
        assertTrue(App.getDataManager().getBoolean("APP_INIT"));
        assertEquals("official", settings.getEdition());
        assertTrue(settings.isStandard());
        assertTrue(AppSettings.getInstance().isSlide());
        assertTrue(BrowserSettings2.getInstance().isAcceptCookie());
        assertTrue(BrowserSettings2.getInstance().isThirdCookie());
        assertEquals(1, settings.getLastVersion());
    }

    /** An upgrade from an old version runs the version steps once and records the new version. */
    @Test
    public void upgradeFromAnOldVersionRunsTheSteps() throws Exception {
        AppSettings2.getInstance();
        PreferenceHelper prefs = App.getDataManager();
        // Storing version 0 and changing these values makes the next start look like an upgrade.
        // The assertions below expect the steps to turn geolocation and suggestions back on and to
        // drop SETTING_STATE.
        prefs.setInt("APP_LASTVERSION", 0);
        prefs.setString("SETTING_STATE", "old");
        BrowserSettings2.getInstance().setGeolocation(false);
        AppSettings.getInstance().setSuggestEnabled(false);
        FreshStores.reset();

        AppSettings2 upgraded = AppSettings2.getInstance();
        assertEquals(1, upgraded.getLastVersion());
        assertTrue(BrowserSettings2.getInstance().isGeolocation());
        assertTrue(AppSettings.getInstance().isSuggestEnabled());
        assertEquals(null, prefs.getStringValue("SETTING_STATE"));

        // Once version 1 is recorded, a further start must not run the steps again, so geolocation
        // turned off here stays off.
        BrowserSettings2.getInstance().setGeolocation(false);
        FreshStores.reset();
        AppSettings2.getInstance();
        assertFalse(BrowserSettings2.getInstance().isGeolocation());
    }
}
