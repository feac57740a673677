package cn.zalnevik.browser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A list whose rows can be swiped sideways to remove them. A row dragged past a third of its
 * width slides out and the RemoveListener gets its position; a shorter drag springs back.
 */
public class SlideListView extends ListView {

    /**
     * The direction a row left the list in.
     */
    public enum Item {
        LEFT, RIGHT
    }

    public interface RemoveListener {
        void onItemRemoved(SlideListView.Item item, int position);
    }

    private RemoveListener removeListener;
    private final int touchSlop;
    private float downX, downY;
    private int slidePosition = INVALID_POSITION;
    private View slideView;
    private boolean sliding = false;

    public SlideListView(Context context) {
        this(context, null);
    }

    public SlideListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SlideListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setRemoveListener(RemoveListener listener) {
        this.removeListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                sliding = false;
                slidePosition = pointToPosition((int) downX, (int) downY);
                slideView = slidePosition == INVALID_POSITION ? null
                        : getChildAt(slidePosition - getFirstVisiblePosition());
                break;
            case MotionEvent.ACTION_MOVE:
                if (isSideways(ev)) {
                    // Takes the gesture from the row, so its own click is not performed.
                    sliding = true;
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private boolean isSideways(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        float dy = Math.abs(ev.getY() - downY);
        return slideView != null && dx > touchSlop && dx > dy;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!sliding && ev.getActionMasked() == MotionEvent.ACTION_MOVE && isSideways(ev)) {
            sliding = true;
            // The list no longer tracks this gesture as a scroll or a press.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        if (!sliding) {
            return super.onTouchEvent(ev);
        }
        float dx = ev.getX() - downX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                slideView.setTranslationX(dx);
                break;
            case MotionEvent.ACTION_UP:
                if (Math.abs(dx) > slideView.getWidth() / 3f) {
                    slideOut(dx > 0 ? Item.RIGHT : Item.LEFT);
                } else {
                    slideBack();
                }
                sliding = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                slideBack();
                sliding = false;
                break;
        }
        return true;
    }

    private void slideBack() {
        slideView.animate().translationX(0).setDuration(150).start();
    }

    private void slideOut(final Item direction) {
        final View view = slideView;
        final int position = slidePosition;
        float target = direction == Item.RIGHT ? view.getWidth() : -view.getWidth();
        view.animate().translationX(target).setDuration(150).withEndAction(new Runnable() {
            @Override
            public void run() {
                // The row view is recycled for other items, so it is put back in place.
                view.setTranslationX(0);
                if (removeListener != null) {
                    removeListener.onItemRemoved(direction, position);
                }
            }
        }).start();
    }
}
