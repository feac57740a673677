/*
 * Checks that ShortcutManager2 gives a default first toolbar group of ids 1 to 5 and 30 ids in the
 * second group, that menu items saved through MenuDao replace the first group, and that
 * resetFirstGroup brings back the defaults.
 */
package cn.zalnevik.sync;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.zalnevik.database.MenuDao;
import cn.zalnevik.model.RangeStats;

@RunWith(RobolectricTestRunner.class)
public class ShortcutManager2Test {

    @Rule
    public final FreshStores freshStores = new FreshStores();

    @Test
    public void savedToolbarOrderIsUsedUntilReset() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), ShortcutManager2.getInstance().getFirstGroupIds());
        assertEquals(30, ShortcutManager2.getInstance().getSecondGroupIds().size());

        List<RangeStats> items = new ArrayList<>();
        // Each saved item carries its id as min value, 1 as max value and its list position as
        // score, here 4 with score 0 and 2 with score 1.
        for (int id : new int[]{4, 2}) {
            RangeStats item = new RangeStats();
            item.setMinValue(id);
            item.setMaxValue(1);
            item.setScore(items.size());
            items.add(item);
        }
        MenuDao.getInstance().saveMenuItems(items);
        assertEquals(Arrays.asList(4, 2), ShortcutManager2.getInstance().getFirstGroupIds());

        ShortcutManager2.getInstance().resetFirstGroup(activity);
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), ShortcutManager2.getInstance().getFirstGroupIds());
    }
}
