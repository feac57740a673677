/*
 * The bubble is a TextView that lives inside its own PopupWindow. Setters store the alignment,
 * side, colour and hide behaviour. show measures the text, works out a window position from the
 * anchor and opens the popup, and onDraw paints the rounded body and arrow behind the text. Every
 * dismissal, whether by tap, timer or dismiss, passes through the popup's dismiss listener, which
 * cancels a pending timer and notifies OnTipDismissListener.
 */
package cn.zalnevik.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.zalnevik.util.ScreenUtil;

/**
 * A guide bubble anchored to a view. It is placed on the given side of the anchor with an arrow
 * pointing at it, aligned to the anchor's left edge, centre or right edge, and can hide itself
 * after a delay or on a tap.
 */
@SuppressLint("ViewConstructor")
public class TipView extends TextView {

    /**
     * Used as the horizontal alignment against the anchor: its left edge, its centre or its right
     * edge.
     */
    public enum TipPosition {
        LEFT, CENTER, RIGHT
    }

    public enum TipSide {
        TOP, BOTTOM
    }

    public interface OnTipClickListener {
        void onTipClick(View view);
    }

    public interface OnTipDismissListener {
        void onTipDismiss(View view);
    }

    private final View anchor;
    private final PopupWindow popup;
    /**
     * A single paint fills both the body and the arrow, so setColor recolours the whole bubble.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF body = new RectF();
    /**
     * Both sizes are converted from dp once, at construction: 8dp for the arrow and 6dp for the
     * corner radius.
     */
    private final int arrowSize;
    private final int radius;

    private TipPosition align = TipPosition.CENTER;
    private TipSide side = TipSide.TOP;
    private boolean autoHide = false;
    private long hideDelay = 0;
    private boolean clickToHide = false;
    private OnTipClickListener tipClickListener;
    private OnTipDismissListener tipDismissListener;

    /**
     * Kept as a field so the same instance can be posted by show and removed again in onDismiss.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    protected TipView(View anchor) {
        super(anchor.getContext());
        this.anchor = anchor;
        this.arrowSize = ScreenUtil.dpToPixelSize(8);
        this.radius = ScreenUtil.dpToPixelSize(6);
        int padding = ScreenUtil.dpToPixelSize(12);
        setPadding(padding, padding, padding, padding);
        setGravity(Gravity.CENTER);
        paint.setColor(Color.DKGRAY);
        // Re-applies the padding with extra room for the arrow below the text, replacing the plain
        // padding set a few lines above.
        setSide(TipSide.TOP);

        popup = new PopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A transparent window background leaves only the shape drawn in onDraw visible.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(false);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Cancels a pending auto-hide, so a tip dismissed early is not dismissed again
                // later.
                removeCallbacks(hideRunnable);
                if (tipDismissListener != null) {
                    tipDismissListener.onTipDismiss(TipView.this);
                }
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tipClickListener != null) {
                    tipClickListener.onTipClick(v);
                }
                // The click listener is notified first, then the tip closes if tap-to-hide is on.
                if (clickToHide) {
                    dismiss();
                }
            }
        });
    }

    public static TipView create(View anchor) {
        return new TipView(anchor);
    }

    public void setAlign(TipPosition align) {
        this.align = align;
    }

    /**
     * Resets all four paddings to 12dp plus the arrow, so any padding set earlier is lost.
     */
    public void setSide(TipSide side) {
        this.side = side;
        // Room for the arrow on the side that faces the anchor.
        int padding = ScreenUtil.dpToPixelSize(12);
        if (side == TipSide.TOP) {
            setPadding(padding, padding, padding, padding + arrowSize);
        } else {
            setPadding(padding, padding + arrowSize, padding, padding);
        }
    }

    /**
     * The delay is only used by the next show. Calling this on a tip that is already showing posts
     * nothing.
     */
    public void setAutoHide(boolean autoHide, long delayMillis) {
        this.autoHide = autoHide;
        this.hideDelay = delayMillis;
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setClickToHide(boolean clickToHide) {
        this.clickToHide = clickToHide;
    }

    public void setOnTipClickListener(OnTipClickListener listener) {
        this.tipClickListener = listener;
    }

    public void setOnTipDismissListener(OnTipDismissListener listener) {
        this.tipDismissListener = listener;
    }

    public boolean isShowing() {
        return popup.isShowing();
    }

    public void show() {
        // The text may wrap within 80% of the screen width, and its height is left unconstrained,
        // so getMeasuredWidth and getMeasuredHeight hold the bubble's final size before it is
        // placed.
        int maxWidth = (int) (ScreenUtil.getScreenWidth() * 0.8);
        measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        int x;
        switch (align) {
            case LEFT:
                x = location[0];
                break;
            case RIGHT:
                // Example: an anchor at x=100 that is 200 wide, with a 120-wide bubble, gives 180
                // for RIGHT, 100 for LEFT, and 100 + (200 − 120) / 2 = 140 for CENTER.
                x = location[0] + anchor.getWidth() - width;
                break;
            default:
                x = location[0] + (anchor.getWidth() - width) / 2;
                break;
        }
        // Keeps the bubble on screen. With a 1080-wide screen and a 300-wide bubble, x=900 becomes
        // 780 and x=−20 becomes 0.
        x = Math.max(0, Math.min(x, ScreenUtil.getScreenWidth() - width));
        // TOP places the bubble's bottom edge, which holds the arrow, on the anchor's top edge.
        // BOTTOM places the bubble's top edge on the anchor's bottom edge.
        int y = side == TipSide.TOP ? location[1] - height : location[1] + anchor.getHeight();

        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
        if (autoHide) {
            // Posted on this view, so the timer runs on the UI thread.
            postDelayed(hideRunnable, hideDelay);
        }
    }

    public void dismiss() {
        // The check makes repeated calls harmless, and the onDismiss handler runs only for a real
        // dismissal.
        if (popup.isShowing()) {
            popup.dismiss();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // The arrow points at the anchor's centre, which is where the bubble sits over it.
        int[] tip = new int[2];
        int[] anchorPos = new int[2];
        getLocationOnScreen(tip);
        anchor.getLocationOnScreen(anchorPos);
        // Screen positions of both views turn the anchor's centre into an x offset inside the
        // bubble.
        float arrowX = anchorPos[0] + anchor.getWidth() / 2f - tip[0];
        // Keeps the arrow's base clear of the rounded corners. With radius 6dp and arrow 8dp, the
        // tip stays between 14dp and width − 14dp.
        arrowX = Math.max(radius + arrowSize, Math.min(arrowX, width - radius - arrowSize));

        path.reset();
        if (side == TipSide.TOP) {
            // For TOP, the body stops arrowSize above the bottom and the triangle's tip touches
            // the bottom edge. The BOTTOM branch mirrors this at the top.
            body.set(0, 0, width, height - arrowSize);
            path.moveTo(arrowX - arrowSize, height - arrowSize);
            path.lineTo(arrowX, height);
            path.lineTo(arrowX + arrowSize, height - arrowSize);
        } else {
            body.set(0, arrowSize, width, height);
            path.moveTo(arrowX - arrowSize, arrowSize);
            path.lineTo(arrowX, 0);
            path.lineTo(arrowX + arrowSize, arrowSize);
        }
        path.close();
        canvas.drawRoundRect(body, radius, radius, paint);
        canvas.drawPath(path, paint);
        // The text is drawn last so it sits on top of the bubble.
        super.onDraw(canvas);
    }
}
