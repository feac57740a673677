/*
 * Robolectric tests for the web storage screens. One list activity groups stored records by the
 * column named in its "key" intent extra; from it, a record list opens for a single group. setUp
 * resets the stores and seeds StorageDb with three records across two hosts. The tests open a
 * group, delete records from both screens, and check that the adapter counts and StorageDb agree.
 */
package cn.zalnevik.browser.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.settings.AppSettings2;
import cn.zalnevik.sync.FreshStores;
import cn.zalnevik.sync.storage.StorageDb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageSettingActivityTest {

    @Before
    public void setUp() throws Exception {
        FreshStores.reset();
        AppSettings2.getInstance();
        // Two records share the first host and one belongs to the second, giving two host groups
        // holding two records and one record.
        StorageDb.getInstance().saveValue("a.example", "theme", "dark");
        StorageDb.getInstance().saveValue("a.example", "font", "16");
        StorageDb.getInstance().saveValue("b.example", "theme", "light");
    }

    /** Groups by host, opens a group's records and deletes one, then deletes the whole group. */
    @Test
    public void groupsOpenAndAreDeleted() {
        Intent byHost = new Intent().putExtra("key", "host");
        StorageSettingActivity groups = Robolectric.buildActivity(StorageSettingActivity.class, byHost).setup().get();
        ListView list = groups.findViewById(R.id.storage_setting_list);
        assertEquals(2, list.getAdapter().getCount());

        // A click on the first group starts the record list. Its intent carries the grouping
        // column under "key" and the group's value under "value", and the record screen is built
        // from that intent.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent open = shadowOf(groups).getNextStartedActivity();
        assertEquals("host", open.getStringExtra("key"));
        StorageListActivity records = Robolectric.buildActivity(StorageListActivity.class, open).setup().get();
        ListView recordList = records.findViewById(R.id.storage_list_view);
        int before = recordList.getAdapter().getCount();
        String host = open.getStringExtra("value");
        // The record list must show exactly the records StorageDb holds for that host. This holds
        // whichever host sorted first.
        assertEquals(StorageDb.getInstance().queryByColumn("host", host).size(), before);
        // The first row's remove button deletes one record from both the adapter and the database.
        recordList.getAdapter().getView(0, null, recordList).findViewById(R.id.remove).performClick();
        assertEquals(before - 1, recordList.getAdapter().getCount());
        assertEquals(before - 1, StorageDb.getInstance().queryByColumn("host", host).size());

        // Back on the group screen, the first group's remove button deletes the whole group,
        // leaving one group and no records for that host.
        list.getAdapter().getView(0, null, list).findViewById(R.id.remove).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(0, StorageDb.getInstance().queryByColumn("host", host).size());
    }

    @Test
    public void barIconRegroupsByKeyword() {
        // A third host sharing the "theme" keyword gives three host groups but only two keyword
        // groups, "theme" and "font".
        StorageDb.getInstance().saveValue("c.example", "theme", "dark");
        Intent byHost = new Intent().putExtra("key", "host");
        StorageSettingActivity groups = Robolectric.buildActivity(StorageSettingActivity.class, byHost).setup().get();
        ListView list = groups.findViewById(R.id.storage_setting_list);
        assertEquals(3, list.getAdapter().getCount());
        // The fourth bar icon switches the grouping from host to keyword, as the count dropping
        // from three to two shows.
        groups.findViewById(R.id.storage_setting_bar).findViewById(R.id.iv_fourth).performClick();
        assertEquals(2, list.getAdapter().getCount());
    }
}
