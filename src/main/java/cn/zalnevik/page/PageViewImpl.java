/*
 * Draws a cover-style horizontal page turn from two page bitmaps held by the base view. The loader
 * puts the adjacent page in nextPageBitmap, and onPageLoaded or commitNextPage then marks it
 * pending. While the finger drags, drawBackground slides the current page over that staged page.
 * When a tap or release ends the gesture, onPageUpdated or onFlipFinished runs finishTurn, which
 * swaps the bitmaps and starts a scroller so the old page keeps sliding from where the finger left
 * it. A new finger down stops that animation and commits any pending page, so each gesture starts
 * with both flags cleared.
 */
package cn.zalnevik.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

import cn.zalnevik.model.BookInfo;

/**
 * 左右翻页（覆盖效果）。按下时暂存的相邻页画在nextPageBitmap上，拖动时当前页随手指移出；
 * 松开或点击后提交翻页，旧页保留在nextPageBitmap中由scroller动画移出。
 */
public class PageViewImpl extends BasePageView {
    /**
     * Translucent black, alpha 60 of 255, used for the 8-pixel strip drawn along the moving page
     * edge.
     */
    private final Paint shadowPaint = new Paint();
    // 已暂存、尚未提交的相邻页
    private boolean turnPending;
    // 暂存页的方向
    private boolean toNext = true;
    // 翻页提交后旧页移出的动画
    private boolean animating;

    public PageViewImpl(Context context, BookInfo book, PageCallback listener) {
        super(context, book, listener);
        shadowPaint.setColor(Color.argb(60, 0, 0, 0));
    }

    @Override
    protected void onPageLoaded() {
        // A freshly loaded page counts as staged, so the next drag draws it beneath the current
        // page.
        turnPending = true;
    }

    @Override
    protected void commitNextPage() {
        turnPending = true;
        // The direction comes from where the finger went down: the right half means next.
        toNext = hasNextPage();
    }

    /** 点击或拖动结束：提交暂存页，旧页以动画移出 */
    @Override
    protected void onPageUpdated() {
        // Nothing is staged, so this only redraws the current bitmap and does not ask the loader
        // to turn.
        if (!turnPending) {
            postInvalidate();
            return;
        }
        // toNext is refreshed from downX here because drawBackground reads it for the whole exit
        // animation.
        toNext = hasNextPage();
        // The loader commits the turn first; finishTurn then only rearranges the bitmaps.
        pageLoader.turnPage();
        finishTurn();
    }

    /** 翻页已由加载器提交 */
    @Override
    protected void onFlipFinished() {
        // This is skipped when onPageUpdated has already finished the turn, so the bitmaps are not
        // swapped a second time.
        if (turnPending) {
            finishTurn();
        }
    }

    private void finishTurn() {
        turnPending = false;
        // 新页放到pageBitmap，旧页留在nextPageBitmap用于动画
        Bitmap bitmap = pageBitmap;
        pageBitmap = nextPageBitmap;
        nextPageBitmap = bitmap;
        // The canvases are swapped along with their bitmaps so that pageCanvas keeps drawing into
        // pageBitmap.
        Canvas canvas = pageCanvas;
        pageCanvas = nextPageCanvas;
        nextPageCanvas = canvas;
        // The distance the drag has already covered, clamped to the screen width; the animation
        // resumes from there instead of from 0.
        int done = Math.min(screenWidth, (int) Math.abs(offsetX));
        scroller.abortAnimation();
        // The duration is proportional to the remaining distance. With screenWidth 1080 and
        // offsetX -270, done is 270, and the old page covers the last 810 pixels in 300*810/1080 =
        // 225 ms. Math.max(1, ...) stops a zero width from dividing by zero.
        scroller.startScroll(done, 0, screenWidth - done, 0, 300 * (screenWidth - done) / Math.max(1, screenWidth));
        animating = true;
        // The scroller now supplies the position, so offsetX is cleared and the next drag starts
        // at zero.
        offsetX = 0;
        postInvalidate();
    }

    @Override
    protected void onTouchDown(float touchX, float touchY) {
        // resetTouchState：结束动画，未提交的暂存页立即提交，使之后的renderTo画出当前页
        if (touchX == 0.1f && touchY == 0.1f) {
            scroller.abortAnimation();
            animating = false;
            if (turnPending) {
                pageLoader.turnPage();
                turnPending = false;
            }
        }
    }

    @Override
    protected void onTouchGesture(MotionEvent event) {
        // A new finger down ends any running slide and commits a staged page, so drawing falls
        // back to the plain current page.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            scroller.abortAnimation();
            animating = false;
            if (turnPending) {
                pageLoader.turnPage();
                turnPending = false;
            }
        }
    }

    @Override
    public void computeScroll() {
        // Each frame schedules another while the scroller runs; when it stops, one last redraw
        // paints the page without the animation branch.
        if (animating) {
            if (scroller.computeScrollOffset()) {
                postInvalidate();
            } else {
                animating = false;
                postInvalidate();
            }
        }
    }

    @Override
    protected void prepareFrame() {
    }

    @Override
    protected void drawBackground(Canvas canvas) {
        // Nothing is drawn until both bitmaps exist.
        if (pageBitmap == null || nextPageBitmap == null) {
            return;
        }
        if (animating) {
            // pageBitmap为新页，nextPageBitmap为旧页
            int moved = scroller.getCurrX();
            // Turning forward, the old page slides left off the new one and the shadow follows its
            // right edge. Turning back, the new page slides in from the left over the old one,
            // with its right edge at moved.
            if (toNext) {
                canvas.drawBitmap(pageBitmap, 0, 0, null);
                canvas.drawBitmap(nextPageBitmap, -moved, 0, null);
                drawEdge(canvas, screenWidth - moved);
            } else {
                canvas.drawBitmap(nextPageBitmap, 0, 0, null);
                canvas.drawBitmap(pageBitmap, moved - screenWidth, 0, null);
                drawEdge(canvas, moved);
            }
        } else if (turnPending && isTouchMoved) {
            // 拖动中：pageBitmap为当前页，nextPageBitmap为暂存页
            int moved = Math.min(screenWidth, (int) Math.abs(offsetX));
            // Same layout as the animation, driven by offsetX. The moving page is the current one
            // on a forward drag and the staged one on a backward drag.
            if (hasNextPage()) {
                canvas.drawBitmap(nextPageBitmap, 0, 0, null);
                canvas.drawBitmap(pageBitmap, -moved, 0, null);
                drawEdge(canvas, screenWidth - moved);
            } else {
                canvas.drawBitmap(pageBitmap, 0, 0, null);
                canvas.drawBitmap(nextPageBitmap, moved - screenWidth, 0, null);
                drawEdge(canvas, moved);
            }
        } else {
            // With no animation and no staged drag running, only the current page is shown.
            canvas.drawBitmap(pageBitmap, 0, 0, null);
        }
    }

    private void drawEdge(Canvas canvas, int x) {
        // The shadow strip is 8 pixels wide, starts at x and spans the full screen height.
        canvas.drawRect(x, 0, x + 8, screenHeight, shadowPaint);
    }

    @Override
    protected void drawHeader(Canvas canvas) {
        // 页眉已画在页面位图中
    }

    @Override
    protected void drawFooter(Canvas canvas) {
        // 页脚已画在页面位图中
    }

    @Override
    protected void drawText(Canvas canvas) {
        // 正文已画在页面位图中
    }

    @Override
    protected void drawOverlay(Canvas canvas) {
    }

    /** 按在右半边翻向下一页 */
    @Override
    protected boolean hasNextPage() {
        // The test is strictly greater: on a 1080-pixel screen, downX 600 turns forward while 540,
        // the exact middle, turns back. hasPrevPage is the complement, so exactly one direction
        // holds for any touch.
        return downX * 2 > screenWidth;
    }

    @Override
    protected boolean hasPrevPage() {
        return !hasNextPage();
    }

    @Override
    public void setTheme(String theme) {
        // The background is rebuilt for the new theme right away, but the page is re-rendered only
        // once a page has been loaded.
        pageLoader.setBackground(textFormatter.createBackground(theme));
        if (loaded) {
            pageLoader.renderTo(pageCanvas);
            postInvalidate();
        }
    }
}
