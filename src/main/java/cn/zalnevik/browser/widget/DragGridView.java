/*
 * A grid whose items the user reorders by long-press and drag. The long press takes a snapshot of
 * the pressed cell, slightly enlarged, and shows it in a floating ImageView added to the window.
 * Each move then keeps that image under the finger, and whenever the finger enters a different
 * cell the item is moved there through the adapter hooks. Lifting or cancelling persists the order
 * and removes the floating image. The drag view's tag records whether the image is currently
 * attached to the window.
 */
package cn.zalnevik.browser.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import cn.zalnevik.ui.adapter.SortableAdapter;

/**
 * <pre>
 *     desc  : 一个可排序的标签网格组件。
 * </pre>
 */
public class DragGridView extends GridView {
    private boolean dragging = false;

    /**
     * Its Integer tag is 1 while the view is added to the WindowManager and 0 otherwise, so
     * removeView is only called on an attached view.
     */
    private ImageView dragView;
    private WindowManager.LayoutParams dragParams;
    private WindowManager windowManager;

    private int dragPosition = -1;
    /**
     * Raw screen coordinates of the last ACTION_DOWN, used to centre the floating image when the
     * long press fires.
     */
    private int downX, downY;

    public DragGridView(Context context) {
        super(context);
        init();
    }

    public DragGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DragGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        setOnItemLongClickListener(longClickListener);
        dragView = new ImageView(getContext());
        dragView.setTag(0);
        dragParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The down position has to be recorded here because the long-click callback receives no
        // coordinates.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = (int) event.getRawX();
            downY = (int) event.getRawY();
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE && dragging) {
            // Raw coordinates place the floating window in screen space, while pointToPosition
            // below needs view-local getX and getY.
            dragParams.x = (int) (event.getRawX() - dragView.getWidth() / 2);
            dragParams.y = (int) (event.getRawY() - dragView.getHeight() / 2);
            windowManager.updateViewLayout(dragView, dragParams);
            int newPosition = pointToPosition((int) event.getX(), (int) event.getY());
            // Each move into a new cell moves the item once and makes that cell the new origin.
            if (newPosition != INVALID_POSITION && newPosition != dragPosition) {
                onMoveItem(dragPosition, newPosition);
                dragPosition = newPosition;
            }
        }
        else if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && dragging) {
            onDrop();
            if ((Integer) dragView.getTag() == 1) {
                windowManager.removeView(dragView);
                dragView.setTag(0);
            }
            dragging = false;
        }
        // Events still reach GridView, so its own long-press detection and scrolling keep working.
        return super.onTouchEvent(event);
    }

    private OnItemLongClickListener longClickListener = new OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            dragPosition = position;
            // Any stale cache is dropped before the cache is enabled, so the snapshot shows the
            // cell as it looks now.
            view.destroyDrawingCache();
            view.setDrawingCacheEnabled(true);
            Bitmap bmp = Bitmap.createBitmap(view.getDrawingCache());
            dragParams.gravity = Gravity.TOP | Gravity.LEFT;
            // The floating image is 1.2 times the cell size, centred on the press point. For
            // example, a 200×100 cell becomes 240×120 with its top-left at downX-120, downY-60.
            dragParams.width = (int) (1.2f * bmp.getWidth());
            dragParams.height = (int) (1.2f * bmp.getHeight());
            dragParams.x = downX - dragParams.width / 2;
            dragParams.y = downY - dragParams.height / 2;
            dragParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            dragParams.format = PixelFormat.TRANSLUCENT;
            dragParams.windowAnimations = 0;

            // A floating image that is still attached gets removed first, so addView never runs
            // twice for the same view.
            if ((Integer) dragView.getTag() == 1) {
                windowManager.removeView(dragView);
                dragView.setTag(0);
            }
            dragView.setImageBitmap(bmp);
            windowManager.addView(dragView, dragParams);
            dragView.setTag(1);
            dragging = true;

            onDragStart(position);
            // Returning true consumes the long click, so no item click follows it.
            return true;
        }
    };

    /**
     * The adapter hooks below take a SortableAdapter; subclasses with other adapters override
     * them.
     */
    protected void onDragStart(int position) {
        ((SortableAdapter) getAdapter()).setSelectedPosition(position);
    }

    protected void onMoveItem(int from, int to) {
        ((SortableAdapter) getAdapter()).moveItem(from, to);
    }

    protected void onDrop() {
        ((SortableAdapter) getAdapter()).persistOrder();
    }
}
