package cn.zalnevik.browser.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.zalnevik.browser.widget.DragGridView;
import cn.zalnevik.ui.adapter.ShortcutAdapter;

/**
 * The home page's shortcut grid. A long press puts the home page into edit mode and picks the
 * shortcut up; dragging it over other cells reorders the shortcuts. The order is stored when
 * editing ends (ShortcutAdapter.saveItems).
 */
public class HomeGridView extends DragGridView {

    public interface HomeBack {
        /**
         * Enters edit mode.
         */
        void refreshGrid();

        boolean isEditMode();
    }

    private HomeBack homeBack;

    public HomeGridView(Context context) {
        super(context);
    }

    public HomeGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setHomeBack(HomeBack homeBack) {
        this.homeBack = homeBack;
    }

    @Override
    protected void onDragStart(int position) {
        if (!homeBack.isEditMode()) {
            homeBack.refreshGrid();
        }
        ((ShortcutAdapter) getAdapter()).setSelected(position);
    }

    @Override
    protected void onMoveItem(int from, int to) {
        ((ShortcutAdapter) getAdapter()).moveItem(from, to);
    }

    @Override
    protected void onDrop() {
        ((ShortcutAdapter) getAdapter()).clearSelection();
    }
}
