/*
 * Abstract Android view that shows one book page at a time: a PageLoader renders the current and
 * neighbouring page into two screen-sized offscreen bitmaps, and subclasses draw them and animate
 * the turn through the abstract hooks. onTouchEvent drives a gesture. On down it renders the
 * current page and preloads a neighbour into nextPageCanvas. On move it tracks touchPoint and
 * offsets. On up it chooses between a centre tap, a plain tap, a long press, a finished flip and a
 * snap-back. loadContent must succeed once (setting loaded) before the font, margin, battery, info
 * and colour setters re-render anything.
 */
package cn.zalnevik.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import cn.zalnevik.model.BookInfo;
import cn.zalnevik.settings.ReadSettings;
import cn.zalnevik.util.ScreenUtil;

import java.util.List;

public abstract class BasePageView extends View {

    protected PointF touchPoint = new PointF();// 当前触摸点(x,y)
    protected float offsetX, offsetY;// 偏移 = 实时点 - 按下点
    protected PageLoader pageLoader = null;
    Scroller scroller;
    /**
     * Set true only by loadContent after a successful seek. The setters that check it skip
     * re-rendering until then.
     */
    public boolean loaded = false;// 是否已加载内容
    protected PageCallback listener;// 读页面监听
    protected PageBackgroundFactory textFormatter = new PageBackgroundFactory();
    protected List<cn.zalnevik.model2.Book> chapters;

    /**
     * Compared at ACTION_UP against 1000 ms to tell a short tap from a long press.
     */
    private long touchDownTime = 0L;
    protected boolean isForward = false;// 是否向前翻页
    /**
     * True when the press landed in the middle box. Moves are then ignored and the release is
     * treated as a menu tap.
     */
    private boolean isCenterTouch = false;

    /** 预渲染的Bitmap */
    protected Bitmap pageBitmap;
    /**
     * Both bitmaps match the screen in ARGB_8888, so each takes width*height*4 bytes, e.g.
     * 1080x1920 gives about 8.3 MB. Both are recycled in onDetachedFromWindow.
     */
    protected Bitmap nextPageBitmap;

    protected Canvas pageCanvas;
    protected Canvas nextPageCanvas;

    /**
     * Taken from BookInfo in the constructor and used only by the first loadContent as the seek
     * target.
     */
    protected int currentChapter;
    protected int currentPage;
    protected int screenWidth, screenHeight;
    protected int touchSlop;// 有效滑行距离
    protected float downX, downY;// 首次按下的点(x,y)
    protected boolean isSliding;// 是否正在滑行
    protected boolean isTouchMoved;// 是否触摸移动过

    /**
     * Bitmaps are created before the canvases that wrap them. The loader is built last and reports
     * to the same listener as the view.
     */
    public BasePageView(Context context, BookInfo book, PageCallback listener) {
        super(context);
        this.listener = listener;
        // 初始书籍信息
        book.getUrl();
        // chapterIndex is the chapter and chapterOffset the offset inside it.
        currentChapter = book.getChapterIndex();
        currentPage = book.getChapterOffset();// 初始页
        chapters = book.getChapters();// 书籍对应的目录结构
        // 初始View
        screenWidth = ScreenUtil.getScreenWidth();
        screenHeight = ScreenUtil.getScreenHeight(context, true);
        pageBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        nextPageBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        pageCanvas = new Canvas(pageBitmap);
        nextPageCanvas = new Canvas(nextPageBitmap);
        scroller = new Scroller(getContext());
        // Platform distance in pixels a finger must travel before ACTION_MOVE counts it as a drag.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // 内容加载器
        pageLoader = new PageLoader(getContext(), book);
        pageLoader.setCallback(listener);
    }

    /**
     * Integer division with inclusive bounds: on a 1080-wide screen downX must lie in [360, 720].
     * The same third-based test applies to the height.
     */
    private boolean isTouchInCenter() {
        return downX >= screenWidth / 3 && downX <= screenWidth * 2 / 3 && downY >= screenHeight / 3
            && downY <= screenHeight * 2 / 3;
    }

    /**
     * Used by a short tap on the left half when the always-next setting is on. It advances through
     * loadNext(false), and on success refreshes both canvases the way loadAdjacentChapter does.
     */
    private void reloadChapter() {
        pageLoader.loadNext(false);
        PageLoadResult result = pageLoader.loadNext(false);
        if (result == PageLoadResult.LOAD_SUCCESS) {
            resetTouchState();
            pageLoader.renderTo(pageCanvas);
            onPageLoaded();
            pageLoader.renderTo(nextPageCanvas);
            // 下一页起始点、当前页结束点
            downX = screenWidth * 3 / 4;
            downY = screenHeight / 2;
            // Runs after both canvases are rendered and the synthetic start point is set, so
            // subclasses rebuild from the new pages.
            onPageUpdated();
            postInvalidate();
        }
    }

    /**
     * Called after the loader has moved and pageCanvas is rendered, but before nextPageCanvas is
     * rendered.
     */
    protected abstract void onPageLoaded();

    protected abstract void onPageUpdated();

    protected abstract void onTouchDown(float touchX, float touchY);

    /**
     * Receives the down event, each move past touch slop, and the up event while isSliding is set.
     */
    protected abstract void onTouchGesture(MotionEvent event);

    /**
     * First step of every onDraw, before any draw hook.
     */
    protected abstract void prepareFrame();

    protected abstract void drawBackground(Canvas canvas);

    protected abstract void drawHeader(Canvas canvas);

    protected abstract void drawFooter(Canvas canvas);

    protected abstract void drawText(Canvas canvas);

    protected abstract void drawOverlay(Canvas canvas);

    /**
     * On ACTION_DOWN hasNextPage is asked first. hasPrevPage is consulted only when it returns
     * false.
     */
    protected abstract boolean hasNextPage();

    protected abstract boolean hasPrevPage();

    public abstract void setTheme(String theme);

    protected abstract void onFlipFinished();

    /**
     * Called during a move before touchPoint is updated, so touchX is compared with the previous
     * move point. Example: downX 800 on a 1080 screen, previous x 700, new x 750 gives true. The
     * left-half clause applies only when this view is not a PageView.
     */
    protected boolean canTurnPage(int touchX) {
        return (!(this instanceof PageView) && downX < screenWidth / 2 && touchX < touchPoint.x)
            || (downX > screenWidth / 2 && touchX > touchPoint.x);
    }

    /////////////////////////////////////////////////////////////////////////
    /** 通用功能 */
    public synchronized void loadContent(String content) {
        // First load: set the background, then seek to the saved position. If the seek fails,
        // loaded stays false so a later call retries. A thrown exception also leaves loaded
        // false.
        if (!loaded) {
            try {
                pageLoader.setBackground(textFormatter.createBackground(content));
                // The saved page offset fills both offset slots, matching the two-element form
                // seekTo takes in setPosition.
                int[] position = {currentChapter, currentPage, currentPage};
                if (pageLoader.seekTo(position[0], new int[] {position[1], position[2]})) {// 恢复到上次阅读位置
                    pageLoader.renderTo(pageCanvas);
                    postInvalidate();
                } else {
                    listener.onPageSelected(position[0]);
                    return;
                }
            } catch (Exception e) {
                return;
            }
            loaded = true;
        } else {// 内容改变
            // After the first load only the background is swapped. No page is re-rendered here.
            pageLoader.setBackground(textFormatter.createBackground(content));
        }
    }

    /**
     * On success it resets the touch state, renders the current page, calls onPageLoaded, renders
     * the next page and sets a start point on the right quarter. Any other result changes nothing.
     */
    public void loadAdjacentChapter(boolean next) {
        if (pageLoader.loadNext(next) == PageLoadResult.LOAD_SUCCESS) {
            resetTouchState();
            pageLoader.renderTo(pageCanvas);
            onPageLoaded();
            pageLoader.renderTo(nextPageCanvas);
            // 下一页起始点、当前页结束点
            downX = screenWidth * 3 / 4;
            downY = screenHeight / 2;
            onPageUpdated();
            postInvalidate();
        }
    }

    /**
     * Synchronized on this view like loadContent and the other setters, so these calls run one at
     * a time.
     */
    public synchronized void setFontParams(int textSize, float lineSpace) {
        resetTouchState();
        pageLoader.setFontParams(textSize, lineSpace);
        if (loaded) {// 只刷新当前
            pageLoader.renderTo(pageCanvas);
            pageLoader.renderTo(nextPageCanvas);
            postInvalidate();
        }
    }

    public synchronized void setMargins(int left, int top) {
        resetTouchState();
        pageLoader.setMargins(left, top);
        if (loaded) {// 只刷新当前
            pageLoader.renderTo(pageCanvas);
            pageLoader.renderTo(nextPageCanvas);
            postInvalidate();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Mirror of loadAdjacentChapter for loadPrev, with the synthetic start point on the left
     * quarter at x = screenWidth/4.
     */
    public void loadPrevChapter() {
        if (pageLoader.loadPrev() == PageLoadResult.LOAD_SUCCESS) {
            resetTouchState();
            pageLoader.renderTo(pageCanvas);
            onPageLoaded();
            pageLoader.renderTo(nextPageCanvas);
            // 下一页起始点、当前页结束点
            downX = screenWidth / 4;
            downY = screenHeight / 2;
            onPageUpdated();
            postInvalidate();
        }
    }

    /**
     * Called on ACTION_DOWN once the neighbour load succeeds, before onPageLoaded.
     */
    protected abstract void commitNextPage();

    /** 获取当前标题 */
    public String getHeadLine() {
        // Every "@" is removed, e.g. "@Chapter 1@" becomes "Chapter 1".
        String headline = pageLoader.getCurrentTitle();
        return headline.replaceAll("@", "");
    }

    public int[] getReadPos() {
        return pageLoader.getReadPosition();
    }

    /**
     * Puts the touch point near the top-left corner, zeroes the offsets and calls onTouchDown, so
     * a subclass drops any half-done drag before the pages are re-rendered.
     */
    protected void resetTouchState() {
        touchPoint.x = 0.1f;
        touchPoint.y = 0.1f;
        offsetX = 0.0f;
        offsetY = 0.0f;
        onTouchDown(0.1f, 0.1f);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the loader and both bitmaps. Nulling the fields makes a second detach skip the
        // recycle calls.
        if (pageLoader != null) {
            pageLoader.close();
        }
        if (pageBitmap != null && !pageBitmap.isRecycled()) {
            pageBitmap.recycle();
            pageBitmap = null;
        }
        if (nextPageBitmap != null && !nextPageBitmap.isRecycled()) {
            nextPageBitmap.recycle();
            nextPageBitmap = null;
        }
    }

    /**
     * Text is drawn before the header and footer, and drawOverlay comes last so it sits on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        prepareFrame();
        drawBackground(canvas);
        drawText(canvas);
        drawHeader(canvas);
        drawFooter(canvas);
        drawOverlay(canvas);
    }

    /**
     * Returns true to keep receiving the gesture. Returning false from ACTION_DOWN, as on a failed
     * neighbour load, stops Android from delivering the rest of that gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {// 按下可能是点击也可能是滑动翻页
                // Runs before downX, downY and touchPoint are updated, so the subclass still sees
                // the previous gesture's values here.
                onTouchGesture(event);
                touchDownTime = System.currentTimeMillis();
                isTouchMoved = false;
                downX = x;
                downY = y;
                touchPoint.x = downX;
                touchPoint.y = downY;
                offsetX = 0;
                offsetY = 0;
                // 刷新当前页
                pageLoader.renderTo(pageCanvas);
                // The centre test comes after the current page is rendered. A centre press breaks
                // out before any neighbour is loaded.
                if (isTouchInCenter()) {
                    isCenterTouch = true;
                    break;
                } else {// 不是中间点击就重置
                    isCenterTouch = false;
                    onTouchDown(downX, downY);
                }
                // 加载下一页或上一页
                if (hasNextPage()) {
                    // If the neighbour page cannot be loaded, the whole gesture is refused.
                    if (pageLoader.loadNext(false) != PageLoadResult.LOAD_SUCCESS) {
                        return false;
                    }
                    commitNextPage();
                    onPageLoaded();
                    pageLoader.renderTo(nextPageCanvas);
                } else if (hasPrevPage()) {
                    if (pageLoader.loadPrev() != PageLoadResult.LOAD_SUCCESS) {
                        return false;
                    }
                    commitNextPage();
                    onPageLoaded();
                    pageLoader.renderTo(nextPageCanvas);
                }
                // Fired after the neighbour is prepared, or directly when neither neighbour
                // exists.
                listener.onPageReady();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (isCenterTouch) {// 点击不处理拖动
                    break;
                }
                // Evaluated before touchPoint changes; see canTurnPage.
                isForward = canTurnPage(x);
                touchPoint.x = x;
                touchPoint.y = y;
                offsetX = x - downX;
                offsetY = y - downY;
                if (!isTouchMoved) {// 移动过
                    // Once the slop is exceeded the flag stays true for the gesture. With slop 24,
                    // a move 10 px from the press keeps it false and a move 30 px sets it.
                    isTouchMoved = Math.abs(downX - x) > touchSlop || Math.abs(downY - y) > touchSlop;
                }
                if (isTouchMoved) {
                    onTouchGesture(event);
                }
                // Redraws on every move, even below the slop.
                postInvalidate();
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // A centre release always resets the touch state. The menu callback fires only if
                // the finger stayed within 5 px on both axes; a larger move falls through and
                // returns true.
                if (isCenterTouch) {
                    resetTouchState();
                    if (Math.abs(x - downX) < 5 && Math.abs(y - downY) < 5) {
                        listener.onCenterTouch();
                        return false;
                    }
                } else if (isSliding) {
                    onTouchGesture(event);
                } else {
                    // Tap tolerance here is 10 px, looser than the 5 px used for the centre.
                    if (Math.abs(x - downX) < 10 && Math.abs(y - downY) < 10) {// 移动过就不是点击
                        if (System.currentTimeMillis() - touchDownTime < 1000) {// 短按
                            // Shows the prepared state when the press was on the right half
                            // (downX*2 >= screenWidth, e.g. 540 on 1080) or always-next is off. A
                            // left-half tap with always-next on goes to reloadChapter instead.
                            if (isSliding || !ReadSettings.getInstance().isAlwaysNext() || downX * 2 >= screenWidth) {
                                onPageUpdated();
                            } else {
                                reloadChapter();
                            }
                        } else {// 长按
                            // A press held 1000 ms or longer without moving turns the page.
                            pageLoader.turnPage();
                            onFlipFinished();
                        }
                        postInvalidate();
                        break;
                    } else if (isForward) {
                        pageLoader.turnPage();
                        onFlipFinished();
                    } else {
                        onPageUpdated();
                    }
                    postInvalidate();
                    isForward = false;
                    isCenterTouch = false;
                }
                break;
            }
        }
        return true;
    }

    //////////////////////////////////////////////////////////////////////////////

    public synchronized void setBattery(int battery) {
        // Only the current page is re-rendered, unlike setFontParams and setMargins, which redraw
        // both canvases.
        resetTouchState();
        pageLoader.setBattery(battery);
        if (loaded) {
            pageLoader.renderTo(pageCanvas);
            postInvalidate();
        }
    }

    /**
     * chapterIndex must be within chapters. The chapter key is a "start,end" pair; only its start
     * is used, and a key that does not split into exactly two parts gives 0. Example: key
     * "1200,5400" seeks with offsets {1200, 1200}.
     */
    public void setChapter(int chapterIndex) {
        resetTouchState();
        // 获取章节的起始偏移
        cn.zalnevik.model2.Book currentChapter = chapters.get(chapterIndex);
        if (currentChapter != null) {
            // 将点拆分
            String[] offsets = currentChapter.getKey().split(",");
            int offset = offsets.length == 2 ? Integer.parseInt(offsets[0]) : 0;
            // A chapter that can't be opened (a web chapter not cached) goes to the listener, as
            // in setPosition.
            if (!pageLoader.seekTo(chapterIndex, new int[] {offset, offset})) {
                listener.onPageSelected(chapterIndex);
                return;
            }
            // Both canvases are re-rendered here whether or not loaded is set.
            pageLoader.renderTo(pageCanvas);
            pageLoader.renderTo(nextPageCanvas);
            postInvalidate();
        }
    }

    /** 更新信息 */
    public synchronized void setInfo(String info) {
        resetTouchState();
        pageLoader.setInfo(info);
        if (loaded) {
            pageLoader.renderTo(pageCanvas);
            postInvalidate();
        }
    }

    /**
     * position[0] is the chapter index and position[1], position[2] form the offset pair, so at
     * least three elements are needed. Unlike the setters, this neither synchronizes nor checks
     * loaded.
     */
    public void setPosition(int[] position) {
        if (pageLoader.seekTo(position[0], new int[] { position[1], position[2]})) {
            pageLoader.renderTo(pageCanvas);
            postInvalidate();
        } else {
            listener.onPageSelected(position[0]);
        }
    }

    /** 正文与页眉页脚的颜色 */
    public synchronized void setColors(int textColor, int titleColor) {
        pageLoader.setColors(textColor, titleColor);
        if (loaded) {
            pageLoader.renderTo(pageCanvas);
            postInvalidate();
        }
    }

    /**
     * Only stores the time. It appears the next time a page is rendered.
     */
    public void setTime(String time) {
        pageLoader.setTime(time);
    }

    public void onFrameReady() {
    	
    }

	public void releasePageData() {
		// Drops the loader's cached data and leaves the view's bitmaps alone.
		pageLoader.clearCache();// 清理读取器数据
	}
}
