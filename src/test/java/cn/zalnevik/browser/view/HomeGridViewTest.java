/*
 * Robolectric test of the home page shortcut grid inside HomeView, covering plain taps and edit
 * mode. Shortcuts are added through HomeManager and loaded into ShortcutAdapter with the static
 * reloadItems. The @After hook calls the static saveItems after every test. touch sends one
 * MotionEvent at the centre of a target tile, in the grid's coordinates, so a down, move and up
 * sequence works as a drag between tiles.
 */
package cn.zalnevik.browser.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.home.HomeManager;
import cn.zalnevik.ui.adapter.ShortcutAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeGridViewTest {

    @After
    public void leaveEditMode() {
        ShortcutAdapter.saveItems();
    }

    /**
     * The position is the centre of over, converted from screen coordinates to view-local ones by
     * subtracting view's screen origin. For example, a tile at screen x 300 with width 100, in a
     * grid at screen x 200, gives x = 300 - 200 + 50 = 150.
     */
    private static void touch(View view, int action, View over) {
        int[] at = new int[2];
        over.getLocationOnScreen(at);
        int[] origin = new int[2];
        view.getLocationOnScreen(origin);
        float x = at[0] - origin[0] + over.getWidth() / 2f;
        float y = at[1] - origin[1] + over.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // The event comes from MotionEvent's pool, so it is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static List<String> urls(ShortcutAdapter adapter) {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            urls.add(adapter.getItem(i).url);
        }
        return urls;
    }

    /** A long press enters edit mode; dragging reorders the tiles, a tap edits one and the × deletes one. */
    @Test
    public void editModeReordersAndDeletes() {
        HomeManager manager = HomeManager.getInstance();
        manager.add("http://a.example/", "A", "#ff0000", 1);
        manager.add("http://b.example/", "B", "#00ff00", 2);
        manager.add("http://c.example/", "C", "#0000ff", 3);
        // Reloading makes the adapter pick up the three new shortcuts. The check below requires at
        // least four tiles, so the three added sit alongside at least one other.
        ShortcutAdapter.reloadItems();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CallbackRecorder recorder = new CallbackRecorder();
        HomeView home = new HomeView(activity, recorder.callback);
        activity.setContentView(home);
        // Idling lets the grid lay out its children before getChildAt is used.
        shadowOf(Looper.getMainLooper()).idle();

        HomeGridView grid = home.findViewById(R.id.grid_view);
        ShortcutAdapter adapter = (ShortcutAdapter) grid.getAdapter();
        List<String> before = urls(adapter);
        assertTrue(before.toString(), before.size() >= 4);
        assertFalse(home.isEditMode());

        // Not editing: a tap opens the tile.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        // The last recorded call must be loadUrl with the second tile's address.
        assertEquals("loadUrl(" + before.get(1) + ")", recorder.calls.get(recorder.calls.size() - 1));

        View first = grid.getChildAt(0);
        // A down event on the first tile comes before the long click, as a real press would. The
        // drag then starts from that point.
        touch(grid, MotionEvent.ACTION_DOWN, first);
        grid.getOnItemLongClickListener().onItemLongClick(grid, first, 0, 0);
        assertTrue(home.isEditMode());
        shadowOf(Looper.getMainLooper()).idle();
        // In edit mode, the second tile's delete badge becomes visible once the looper has run.
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.home_icon_delete).getVisibility());

        // Drag the first tile over the third and drop it.
        touch(grid, MotionEvent.ACTION_MOVE, grid.getChildAt(2));
        touch(grid, MotionEvent.ACTION_UP, grid.getChildAt(2));
        shadowOf(Looper.getMainLooper()).idle();
        // The expected order removes the first address and reinserts it at index 2, so [p, q, r,
        // s] becomes [q, r, p, s].
        List<String> moved = new ArrayList<>(before);
        moved.add(2, moved.remove(0));
        assertEquals(moved, urls(adapter));

        // Editing: a tap opens the edit dialog, and confirming changes the tile.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // ShadowDialog returns the most recently shown dialog, which is the edit dialog opened by
        // the tap.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.edit_title)).setText("Renamed");
        dialog.findViewById(R.id.confirm_button).performClick();
        assertEquals("Renamed", adapter.getItem(0).title);
        assertFalse(dialog.isShowing());

        // The × deletes the tile from the grid and from the stored shortcuts.
        grid.getChildAt(0).findViewById(R.id.home_icon_delete).performClick();
        // Deleting the first tile after the move drops moved's first entry from the adapter.
        // HomeManager then finds no shortcut for that address.
        assertEquals(moved.subList(1, moved.size()), urls(adapter));
        assertNull(manager.findByUrl(moved.get(0)));
    }
}
