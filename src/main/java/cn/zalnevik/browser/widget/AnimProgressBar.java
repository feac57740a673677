/*
 * A thin horizontal bar whose painted width animates toward a progress value. setProgress clamps
 * and rescales the input, stores it in progress, turns it into a pixel width using the measured
 * width, and starts a 100 ms animation from drawnWidth. Each frame updates drawnWidth and
 * invalidates, and onDraw then paints a rectangle that wide. The bar fades in when a value arrives
 * while it is transparent, and fades out once an animation ends with progress at 100. progress is
 * kept across instance-state save and restore.
 */
package cn.zalnevik.browser.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import cn.zalnevik.browser.pro.R;
import cn.zalnevik.util.ResourceUtil;

/**
 * 描述：  进度条
 */
public class AnimProgressBar extends View {

    private int color;
    /**
     * This starts at 100, so when allowRegress is false the first value below 100 counts as a
     * regression.
     */
    private int progress = 100;
    /**
     * Both constructors call readAttributes, which overwrites this with the attribute value, and
     * that value defaults to false.
     */
    private boolean allowRegress = true;
    /**
     * The width in pixels currently painted; animation frames advance it toward the target.
     */
    private int drawnWidth = 0;

    private final Interpolator fadeInterpolator = new LinearInterpolator();
    private final Interpolator progressInterpolator = new AccelerateDecelerateInterpolator();

    private final Paint paint = new Paint();
    private final Rect bounds = new Rect();

    public AnimProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 读取属性
        readAttributes(context, attrs);
    }

    public AnimProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    private void animateProgress(final int start, final int end, final int delta) {
        // 创建动画
        Animation animation = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // 计算当前进度
                int changedSize = start + (int)(delta * interpolatedTime);
                // Frame values above end, which is the full view width, are skipped, so the bar
                // never paints wider than the view.
                if (changedSize <= end) {
                    drawnWidth = changedSize;
                    invalidate();
                }
                // 当动画快要结束时，隐藏进度条
                if (1f - interpolatedTime < 0.0005 && progress >= 100) {
                    // The fade happens only if the latest progress is complete; an animation
                    // toward a partial value leaves the bar visible.
                    fadeOut();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return false;
            }
        };
        animation.setDuration(100);
        animation.setInterpolator(progressInterpolator);
        
        // startAnimation replaces any animation still running on this view, so a new target
        // continues from the current drawnWidth.
        startAnimation(animation);
    }

    /**
     * 读取属性
     * @param context context
     * @param attrs attrs
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        // recycle runs in finally even if a read throws.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.AnimProgressBar, 0, 0);
        try {
            // Without the attribute, the bar uses the accent colour looked up through
            // ResourceUtil.
            color = typedArray.getColor(R.styleable.AnimProgressBar_progressColor, ResourceUtil.getColor(R.color.colorAccent));
            allowRegress = typedArray.getBoolean(R.styleable.AnimProgressBar_allowRegress, false);
        }
        finally {
            typedArray.recycle();
        }
    }

    // Fade in
    private void fadeIn() {
        animate().alpha(1).setDuration(50).setInterpolator(fadeInterpolator).start();
    }

    // Fade out
    private void fadeOut() {
        animate().alpha(0).setDuration(50).setInterpolator(fadeInterpolator).start();
    }

    /**
     * 开始进度动画
     */
    public void startProgress() {
        setProgress(10);
    }

    /**
     * 完成进度动画
     */
    public void finishProgress() {
        setProgress(100);
    }

    /**
     * 返回进度(0-100)
     * @return <strong>{@code progress}</strong>
     */
    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(color);
        paint.setStrokeWidth(10);
        // 绘制矩形，宽度随动画变化
        bounds.right = bounds.left + drawnWidth;
        canvas.drawRect(bounds, paint);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            // 读取当前状态
            Bundle b = (Bundle)state;
            // Only progress is restored; drawnWidth starts at 0, so the bar stays empty until the
            // next setProgress.
            progress = b.getInt("progressState");
            state = b.getParcelable("instanceState");
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle b = new Bundle();
        b.putParcelable("instanceState", super.onSaveInstanceState());
        // 保存当前状态
        b.putInt("progressState", progress);

        return b;
    }

    /**
     * 设置当前进度
     * @param newProgress newProgress
     */
    public void setProgress(int newProgress) {
        // 过滤进度范围
        if (newProgress < 0)
            newProgress = 0;
        else if (newProgress < 100)
            // 按平方根放大进度
            newProgress = (int)(10 * Math.sqrt(newProgress));
        else
            newProgress = 100;

        // 如果已经隐藏，那么显示进度条
        if (getAlpha() < 1)
            fadeIn();

        // 测量视图大小，设置区域大小
        final int viewWidth = getMeasuredWidth();
        // By this point newProgress is in 0..100 after square-root scaling: 25 becomes 50, 64
        // becomes 80, and 10 becomes 31 (10 × 3.16, truncated). The bounds span the full view
        // height from the left edge.
        bounds.left = 0;
        bounds.top = 0;
        bounds.bottom = getBottom() - getTop();

        // 计算新的进度
        if (newProgress < progress && !allowRegress)
            // 禁止退步
            drawnWidth = 0;
        else if (newProgress == progress && newProgress == 100)
            // 进度完成
            fadeOut();

        // 改变值
        progress = newProgress;
        // Converts percent to pixels. For example, 50 in a view 400px wide gives a target of
        // 200px, and with drawnWidth at 100 the delta is 100.
        newProgress = newProgress * viewWidth / 100;
        // When regression is blocked, drawnWidth has just been reset to 0, so a lower value
        // regrows from the left edge: a target of 120px gives a delta of 120. A delta of 0 starts
        // no animation.
        int delta = newProgress - drawnWidth;
        // 启动动画
        if (delta != 0)
            animateProgress(drawnWidth, viewWidth, delta);
    }
}
