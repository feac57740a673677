/*
 * Opens the per-host settings screen for the host site.example and checks what its rows do. The
 * user-agent choice and the forbid-apps switch write to StorageDb under that host, and cache
 * clearing shows a toast. The ad-block rules and storage records rows start their own screens.
 */
package cn.zalnevik.browser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.database.UserAgentDao;
import cn.zalnevik.model.HashedName;
import cn.zalnevik.settings.AppSettings2;
import cn.zalnevik.sync.FreshStores;
import cn.zalnevik.sync.storage.StorageDb;
import cn.zalnevik.view.dialog.DialogDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HostSettingActivityTest {

    private HostSettingActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs before each test and before the activity is built, so the activity reads the stores
        // as reset() leaves them.
        FreshStores.reset();
        // Called only for its side effect of creating the settings instance; the returned value is
        // unused.
        AppSettings2.getInstance();
        // The key extra names the host; the StorageDb lookups and the rules screen's value extra
        // below use the same string.
        Intent intent = new Intent().putExtra("key", "site.example");
        activity = Robolectric.buildActivity(HostSettingActivity.class, intent).setup().get();
    }

    @Test
    public void siteUserAgentIsStoredForTheHost() {
        TextView value = activity.findViewById(R.id.host_user_agent).findViewById(R.id.tv_tv_tv);
        value.performClick();
        // Picks the second row (index 1); the assertions expect it to match the second entry of
        // listAll(true), so the dialog rows follow that list's order.
        DialogDriver.tapRow(DialogDriver.latest().getWindow().getDecorView(), 1);
        List<HashedName> agents = UserAgentDao.getInstance().listAll(true);
        // The host's user_agent value stores the chosen entry's hash, and the row then shows that
        // entry's path.
        assertEquals(agents.get(1).hash, StorageDb.getInstance().getIntValue("site.example", "user_agent"));
        assertEquals(agents.get(1).path, value.getText().toString());
    }

    @Test
    public void forbidAppsClearCacheAndTheHostsRulesAndRecordsRows() {
        // Clicks the switch inside the row rather than the row itself.
        activity.findViewById(R.id.host_forbid_app).findViewById(R.id.sw_tv_sw).performClick();
        assertTrue(StorageDb.getInstance().hasValue("site.example", "forbid_app"));

        activity.findViewById(R.id.host_clear_cache).performClick();
        assertEquals(activity.getString(R.string.data_cleared), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.host_adb_rule).performClick();
        // getNextStartedActivity takes the next started intent off the queue, so the later call
        // sees the storage list launch.
        android.content.Intent rules = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(AdbRuleActivity.class.getName(), rules.getComponent().getClassName());
        assertEquals("site.example", rules.getStringExtra("value"));
        activity.findViewById(R.id.host_storage_list).performClick();
        android.content.Intent records = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(StorageListActivity.class.getName(), records.getComponent().getClassName());
        // The storage list is opened with the key host rather than with the host name itself.
        assertEquals("host", records.getStringExtra("key"));
    }
}
