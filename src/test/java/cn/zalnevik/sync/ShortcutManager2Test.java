package cn.zalnevik.sync;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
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

    @Before
    public void freshStores() throws Exception {
        FreshStores.reset();
    }

    @After
    public void dropStores() throws Exception {
        // Later tests get stores on their own database.
        FreshStores.reset();
    }

    @Test
    public void savedToolbarOrderIsUsedUntilReset() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), ShortcutManager2.getInstance().getFirstGroupIds());
        assertEquals(30, ShortcutManager2.getInstance().getSecondGroupIds().size());

        List<RangeStats> items = new ArrayList<>();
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
