/*
 * Tests the toolbar menu settings screen: picking the second toolbar mode turns three-page mode
 * on. A simulated drag in the enabled-items grid reorders the first shortcut group, and the
 * restore button brings back the default order. The drag is faked by sending down, move and up
 * touch events straight to the grid and calling its long-click listener by hand.
 */
package cn.zalnevik.browser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.zalnevik.browser.widget.DragGridView;
import cn.zalnevik.sync.ShortcutManager2;
import cn.zalnevik.toolbar.ActionState;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.settings.AppSettings2;
import cn.zalnevik.settings.HomeSettings;
import cn.zalnevik.sync.FreshStores;
import cn.zalnevik.view.dialog.DialogDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuSettingActivityTest {

    @Before
    public void setUp() throws Exception {
        FreshStores.reset();
        AppSettings2.getInstance();
    }

    @Test
    public void toolbarModeTurnsThreePagesOn() {
        MenuSettingActivity activity = Robolectric.buildActivity(MenuSettingActivity.class).setup().get();
        TextView value = activity.findViewById(R.id.title_bar_mode).findViewById(R.id.tv_tv_tv);
        value.performClick();
        // Row index 1 is the second choice, which the assertions expect to be the tool_bar_2 mode.
        DialogDriver.tapRow(DialogDriver.latest().getWindow().getDecorView(), 1);
        assertTrue(HomeSettings.getInstance().isThreePage());
        assertEquals(activity.getString(R.string.tool_bar_2), value.getText().toString());
    }

    /**
     * Lists the min value of each item in the first shortcut group, in order, so the group's order
     * can be compared as plain integers.
     */
    private static List<Integer> firstGroup() {
        List<Integer> ids = new ArrayList<>();
        for (cn.zalnevik.model.RangeStats item : ShortcutManager2.getInstance().getFirstGroupItems()) {
            ids.add(item.getMinValue());
        }
        return ids;
    }

    private static void touch(DragGridView grid, int action, View cell) {
        // Aims at the centre of the cell; getLeft and getTop are relative to the grid, which
        // matches the coordinates its onTouchEvent receives.
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        grid.onTouchEvent(event);
        // Returns the event to the MotionEvent pool once the grid has handled it.
        event.recycle();
    }

    /** Dragging the first toolbar item onto the third cell saves the new order; restore brings the defaults back. */
    @Test
    public void firstItemIsDraggedToTheThirdCellAndRestored() {
        // visible() lets the grid be laid out, so its cells have real positions for touch().
        MenuSettingActivity activity = Robolectric.buildActivity(MenuSettingActivity.class).setup().visible().get();
        List<Integer> defaults = firstGroup();
        // Called once before the drag with its result ignored, so the later call reports the value
        // after the drag.
        ActionState.getInstance().takeFour();
        DragGridView grid = activity.findViewById(R.id.enabled_grid);
        View first = grid.getChildAt(0);
        touch(grid, MotionEvent.ACTION_DOWN, first);
        // The long click is fired directly between the down and move events, since the drag is
        // expected to start from it.
        grid.getOnItemLongClickListener().onItemLongClick(grid, first, 0, 0);
        touch(grid, MotionEvent.ACTION_MOVE, grid.getChildAt(2));
        touch(grid, MotionEvent.ACTION_UP, grid.getChildAt(2));

        List<Integer> moved = new ArrayList<>(defaults);
        // Expected order: the first id moves to index 2, so [a, b, c, d] becomes [b, c, a, d].
        moved.add(2, moved.remove(0));
        assertEquals(moved, firstGroup());
        assertTrue(ActionState.getInstance().takeFour());

        activity.findViewById(R.id.restore_button).performClick();
        assertEquals(defaults, firstGroup());
        // Checks the grid's adapter as well as the stored group, so the view also shows the
        // restored first item.
        assertEquals((int) defaults.get(0), ((cn.zalnevik.model.RangeStats) grid.getAdapter().getItem(0)).getMinValue());
    }
}
