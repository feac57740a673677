/*
 * Vertical scrolling page view that moves page slots by a scroll offset and recycles slots that
 * leave the screen, adding new slots only while fewer than two are visible. Each draw calls
 * reloadChapter, which picks fillUp or fillDown by the sign of offsetY. Those methods shift the
 * visible pages, move fully off-screen pages onto recycledPages, and reuse a recycled slot for the
 * bitmap pageLoader supplies. Touch events feed a VelocityTracker, and on release a fling on the
 * scroller drives touchPoint, which computeScroll copies each frame. scrollState records the
 * direction of the last added page, so that recycling a page is reported to pageLoader only after
 * a scroll in the opposite direction.
 */
package cn.zalnevik.page;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;

public class PageView extends BasePageView {
    /**
     * One slot on screen: top and bottom mirror dstRect's vertical edges, and srcRect is the part
     * of the bitmap copied into dstRect.
     */
    private static class Page {
        Rect srcRect, dstRect;
        int top, bottom;
        Bitmap bitmap;
    }


    protected ScrollState scrollState;
    /**
     * Used as a stack through peekLast and removeLast; when it is empty, filling stops without
     * adding a page.
     */
    private ArrayDeque<Page> recycledPages = new ArrayDeque<>();
    private ArrayList<Page> visiblePages = new ArrayList<>();
    private Iterator<Page> downIterator;
    private Iterator<Page> upIterator;
    private boolean endReached;
    Page currentPage2;
    private VelocityTracker velocityTracker;

    protected PageView() {
        super(null, null, null);
    }
    /**
     * Shifts every visible page by delta, recycles pages whose bottom reaches the top edge, then
     * fills downward from bottom+delta. Example: one page at 0..1920 on a 1920-pixel screen with
     * delta -300 moves to -300..1620, and the next page is placed at 1620..3540.
     */
    private void fillDown(int bottom, final int delta){
        System.out.println("测试fillDown：bottomEdge" + bottom+",offset"+delta);
        downIterator = visiblePages.iterator();
        while (downIterator.hasNext()) {
            Page page = downIterator.next();
            // offset visible page
            page.top += delta;
            page.bottom += delta;
            page.dstRect.top = page.top;
            page.dstRect.bottom = page.bottom;
            // recycle the page that moved out above the view
            if (page.bottom <= 0) {
                recycledPages.add(page);
                downIterator.remove();
                // Reported only when the last page was added by fillUp. The state then resets so a
                // later recycle is not reported until another page is added.
                if (this.scrollState == ScrollState.UP) {
                    this.pageLoader.onPageRecycled();
                    this.scrollState = ScrollState.NONE;

                }
            }
        }
        // fill visible gap
        Page recycledPage;
        // y advances by each added page's height, and the loop stops once the screen is covered or
        // two pages are visible.
        for (int y = bottom + delta; y < screenHeight && visiblePages.size() < 2; y += recycledPage.bitmap.getHeight()) {
            recycledPage = recycledPages.peekLast();
            if (recycledPage == null) {
                return;
            }
            // The slot takes nextPageBitmap first. If the loader cannot supply a next page, the
            // field gets the same bitmap back, the visible pages snap to fill the screen, and
            // onPageLoaded aborts any running fling.
            Bitmap bitmap = recycledPage.bitmap = nextPageBitmap;
            // With endReached set, the loader is not consulted and the slot is added anyway.
            if (!endReached && !pageLoader.loadNextPage()) {
                nextPageBitmap = bitmap;
                for (Page page : visiblePages) {
                    page.top = 0;
                    page.bottom = screenHeight;
                    page.dstRect.top = 0;
                    page.dstRect.bottom = screenHeight;
                }
                onPageLoaded();
                return;
            }
            // The slot leaves the stack only after a successful load, so a failed load leaves
            // recycledPages the same size.
            recycledPages.removeLast();
            visiblePages.add(recycledPage);
            this.scrollState = ScrollState.DOWN;
            recycledPage.top = y;
            recycledPage.bottom = y + recycledPage.bitmap.getHeight();
            recycledPage.dstRect.top = recycledPage.top;
            recycledPage.dstRect.bottom = recycledPage.bottom;
        }
    }

    /**
     * DOWN is set after fillDown adds a page, UP after fillUp adds one, and NONE after a first
     * fill or a reported recycle.
     */
    public enum ScrollState {
        NONE(true),
        NEXT(true),
        PRE(true),
        UP(false),
        DOWN(false);

        ScrollState(boolean turnsPage) {
        }
    }
    /**
     * Mirror of fillDown: it shifts pages by the positive offset, recycles pages whose top reaches
     * the bottom edge, and inserts previous pages above top+offset. Example: a page at 0..1920
     * with offset 300 moves to 300..2220, and the new 1920-pixel page lands at -1620..300.
     */
    private void fillUp(final int top, int containerHeight) {
        System.out.println("测试fillUp：topEdge" + top+",offset"+containerHeight);
        upIterator = visiblePages.iterator();
        while (upIterator.hasNext()) {
            Page page = upIterator.next();
            // offset visible page
            page.top = page.top + containerHeight;
            page.bottom = page.bottom + containerHeight;
            page.dstRect.top = page.top;
            page.dstRect.bottom = page.bottom;
            if (page.top >= screenHeight) {
                recycledPages.add(page);
                upIterator.remove();
                if (scrollState == ScrollState.DOWN) {
                    this.pageLoader.onPageRecycled();
                    this.scrollState = ScrollState.NONE;
                }
            }
        }

        // fill visible gap
        Page recycledPage;
        for (int y = top + containerHeight; y > 0 && visiblePages.size() < 2; y -= recycledPage.bitmap.getHeight()) {
            recycledPage = recycledPages.peekLast();
            if (recycledPage == null) {
                return;
            }
            Bitmap tempBitmap = recycledPage.bitmap = nextPageBitmap;
            if (!endReached && !pageLoader.loadPrevPage()) {
                nextPageBitmap = tempBitmap;
                for (Page page : visiblePages) {
                    page.top = 0;
                    page.bottom = screenHeight;
                    page.dstRect.top = 0;
                    page.dstRect.bottom = screenHeight;
                }
                onPageLoaded();
                return;
            }
            recycledPages.removeLast();
            // Inserting at index 0 keeps visiblePages ordered top to bottom, which reloadChapter
            // relies on when it reads the first and last entries.
            visiblePages.add(0, recycledPage);
            scrollState = ScrollState.UP;
            recycledPage.top = y - recycledPage.bitmap.getHeight();
            recycledPage.bottom = y;
            recycledPage.dstRect.top = recycledPage.top;
            recycledPage.dstRect.bottom = recycledPage.bottom;
        }
    }

    // 章节重新加载
    private void reloadChapter() {
        // 偏移位置
        int offset;

        // 当前没有可见页面。
        if (visiblePages.size() == 0) {
            // With nothing visible, a zero shift fills from the top edge, and the state is cleared
            // so this first fill does not count as a downward scroll.
            fillDown(0, 0);
            this.scrollState = ScrollState.NONE;
        } else {
            // 向下偏移的情况
            if ((offset = (int) this.offsetY) > 0) {
                // 进行位移。
                // 由于下滑会导致内容下移和显示上一页的内容。采用由顶->底方式绘制
                fillUp(visiblePages.get(0).top, offset);
            } else {
                // 采用由底->顶的方式绘制。
                fillDown(visiblePages.get(visiblePages.size()-1).bottom, offset);
            }
        }
    }


    // 流动
    @Override
    public void computeScroll() {
        // While the fling runs, the scroller position is copied into touchPoint and another frame
        // is requested.
        if (this.scroller.computeScrollOffset()) {
            this.touchPoint.x = this.scroller.getCurrX();
            this.touchPoint.y = this.scroller.getCurrY();
            this.postInvalidate();
        }
        super.computeScroll();
    }


    // 图片绘制
    @Override
    public void drawOverlay(Canvas canvas) {
        // Page positions are recomputed on every draw, then the pages are drawn over pageBitmap
        // and clipped to the screen.
        reloadChapter();
        canvas.drawBitmap(this.pageBitmap, 0, 0, null);
        canvas.save();
        canvas.clipRect(0, 0, screenWidth, screenHeight);
        System.out.println("测试页面数量"+visiblePages.size());
        for (int i = 0; i < visiblePages.size(); i++) {
            Page page = visiblePages.get(i);
            // After the loop this holds the last, lowest visible page.
            currentPage2=page;
            canvas.drawBitmap(page.bitmap, page.srcRect, page.dstRect, null);

        }
        canvas.restore();

    }

    @Override
    protected void onPageUpdated() {

    }

    @Override
    protected void onPageLoaded() {
        // Stops a running fling so the snapped layout left by a failed load is not scrolled
        // further.
        if (!this.scroller.isFinished()) {
            this.scroller.abortAnimation();
        }
    }


    //松手后，开始动画
    public synchronized void startFling() {
        // Flings vertically from the current touch y with the tracked velocity, keeping x at zero
        // and clamping y to one screen height in either direction. velocityTracker must be
        // non-null here, which onTouchGesture ensures before it calls this on ACTION_UP.
        scroller.fling(0,
                (int) touchPoint.y,
                0,
                (int) this.velocityTracker.getYVelocity(),
                /*---设置坐标极大值---*/
                0, 0, screenHeight * -1, screenHeight * 1);
    }

    @Override
    public void setTheme(String theme) {

    }

    @Override
    protected void drawBackground(Canvas canvas) {

    }

    @Override
    protected void drawText(Canvas canvas) {

    }

    @Override
    protected void drawFooter(Canvas canvas) {

    }

    @Override
    public void commitNextPage() {

    }

    @Override
    protected boolean hasNextPage() {
        // Touches in the lower half count as next page and the upper half as previous; integer
        // division splits a 1921-pixel screen at 960.
        return downY >= screenHeight / 2;
    }

    @Override
    protected boolean hasPrevPage() {
        return downY < screenHeight / 2;
    }

    @Override
    protected void prepareFrame() {

    }

    @Override
    protected void onTouchDown(float x, float y) {

    }

    @Override
    protected void drawHeader(Canvas canvas) {

    }

    @Override
    protected void onFlipFinished() {
    }

    @Override
    public void onTouchGesture(MotionEvent event) {
        System.out.println("测试onAnimationEvent");
        // The tracker is obtained on the first event and released on UP or CANCEL, so each gesture
        // gets a fresh one.
        if (this.velocityTracker == null) {
            this.velocityTracker = VelocityTracker.obtain();
        }
        this.velocityTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Computes velocity in pixels per second, which startFling reads later.
                this.velocityTracker.computeCurrentVelocity(1000);
                this.postInvalidate();
                break;
            case MotionEvent.ACTION_UP:
                // The fling must start before the tracker is recycled, because startFling reads
                // the tracker's velocity.
                this.startFling();
                this.velocityTracker.recycle();
                this.velocityTracker = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                try {
                    this.velocityTracker.recycle();
                    this.velocityTracker = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
