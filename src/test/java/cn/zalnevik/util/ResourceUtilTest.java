package cn.zalnevik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zalnevik.App;
import cn.zalnevik.browser.pro.R;
import cn.zalnevik.browser.widget.ToolbarItemView;

/**
 * The resources the code reads by number and the arrays it indexes or pairs, read through
 * ResourceUtil as the code reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceUtilTest {

    @Test
    public void numbersResolveToTheTypeTheirUseShows() {
        Resources res = App.getAppContext().getResources();
        assertEquals("string", res.getResourceTypeName(2131820591));
        assertEquals("Size: 12", ResourceUtil.getFormattedString(2131820591, 12));
        assertEquals("Open in Maps?", App.getAppContext().getString(2131820814, "Maps"));
        assertEquals("drawable", res.getResourceTypeName(2131230990));
        assertEquals("color", res.getResourceTypeName(2131099868));
        assertEquals("layout", res.getResourceTypeName(2131492904));
        assertEquals("anim", res.getResourceTypeName(2130771981));
        assertEquals("id", res.getResourceTypeName(2131296381));
        // Engine choices: the ids are the engine drawables, the names their labels, the custom
        // entry last.
        int[] ids = ResourceUtil.getResourceIdArray(2130903064);
        String[] names = ResourceUtil.getStringArrayFromTypedArray(2130903065);
        assertEquals(ids.length, names.length);
        assertEquals(2131230993, ids[ids.length - 1]);
        assertEquals(ResourceUtil.getStringById(2131821450), names[names.length - 1]);
    }

    @Test
    public void arraysHoldWhatTheCodeIndexes() {
        // Home tiles: url, title and icon arrays pair up.
        String[] urls = ResourceUtil.getStringArrayFromTypedArray(2130903060);
        assertEquals(urls.length, ResourceUtil.getStringArrayFromTypedArray(2130903056).length);
        assertEquals(urls.length, ResourceUtil.getStringArrayFromTypedArray(2130903052).length);
        assertTrue(urls[0].startsWith("https://"));
        // Toolbar grids: 30 known item types (0 is an empty cell).
        for (int array : new int[] {2130903074, 2130903075, 2130903076}) {
            int[] items = ResourceUtil.getIntegerArray(array);
            assertTrue(items.length >= 30);
            for (int i = 0; i < 30; i++) {
                assertTrue(items[i] == 0 || ToolbarItemView.getIconAndTextIds(items[i])[0] != 0);
            }
        }
        assertEquals(7, ResourceUtil.getResourceIdArray(R.array.share_targets_icons).length);
        assertEquals(7, ResourceUtil.getStringArrayFromTypedArray(R.array.share_targets_names).length);
        assertEquals(ResourceUtil.getResourceIdArray(R.array.send_search_button).length,
                ResourceUtil.getStringArrayFromTypedArray(R.array.send_button_search_string).length);
        assertTrue(ResourceUtil.getStringArray2(R.array.read_menu_dark).length >= 6);
    }
}
