/*
 * Robolectric test of the custom user agent screen. It drives the add, edit and delete dialogs
 * through DialogDriver and checks UserAgentDao and the list adapter after each step. setUp resets
 * the stores so the custom list starts empty, which the expected counts of one and then zero rely
 * on.
 */
package cn.zalnevik.browser.activity;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.ListView;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.database.UserAgentDao;
import cn.zalnevik.model.HashedName;
import cn.zalnevik.settings.AppSettings2;
import cn.zalnevik.sync.FreshStores;
import cn.zalnevik.view.dialog.DialogDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UaSettingActivityTest {

    @Before
    public void setUp() throws Exception {
        FreshStores.reset();
        AppSettings2.getInstance();
    }

    /** A custom agent is added from the bar, renamed by a tap and deleted by a long press. */
    @Test
    public void customAgentIsAddedEditedAndDeleted() {
        UaSettingActivity activity = Robolectric.buildActivity(UaSettingActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.ua_setting_list);

        // The fourth bar icon opens the add dialog. Its first input holds the name and its second
        // the agent string, as the later check of path against "Tablet" shows.
        activity.findViewById(R.id.ua_setting_bar).findViewById(R.id.iv_fourth).performClick();
        Dialog add = DialogDriver.latest();
        DialogDriver.inputs(add).get(0).setText("Tablet");
        DialogDriver.inputs(add).get(1).setText("Mozilla/5.0 (Tablet)");
        DialogDriver.tapOk(add);
        // listAll(false) yields exactly the one added agent, with its name stored in the path
        // field.
        List<HashedName> custom = UserAgentDao.getInstance().listAll(false);
        assertEquals(1, custom.size());
        assertEquals("Tablet", custom.get(0).path);
        assertEquals(1, list.getAdapter().getCount());

        // A tap on the row opens the edit dialog. Changing only the name must update the same
        // record, leaving the count at one.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Dialog edit = DialogDriver.latest();
        DialogDriver.inputs(edit).get(0).setText("Big tablet");
        DialogDriver.tapOk(edit);
        custom = UserAgentDao.getInstance().listAll(false);
        assertEquals(1, custom.size());
        assertEquals("Big tablet", custom.get(0).path);

        // The long click listener is invoked directly with a null view and position 0. Confirming
        // the dialog it opens removes the agent from both the DAO and the list.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        DialogDriver.tapOk(DialogDriver.latest());
        assertEquals(0, UserAgentDao.getInstance().listAll(false).size());
        assertEquals(0, list.getAdapter().getCount());
    }
}
