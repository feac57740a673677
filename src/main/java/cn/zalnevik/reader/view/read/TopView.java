/*
 * Builds the reader's top bar: a back button, the book title, reload, cache and more icons, and a
 * line showing the current URL with a button beside it. Construction inflates the layout into this
 * view and pads its top by the status-bar height. It then attaches handlers only for back and the
 * URL button; reload, cache and more are exposed through getters so callers attach their own
 * actions. show and hide switch the status-bar mode through StatusBarUtil, change visibility and
 * play the slide animations. setNight recolours the icons and labels together.
 */
package cn.zalnevik.reader.view.read;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.App;
import cn.zalnevik.R;
import cn.zalnevik.reader.menu.ReaderMenuHelper;
import cn.zalnevik.reader.control.ControlListener;
import cn.zalnevik.util.IntentUtil;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.ScreenUtil;
import cn.zalnevik.util.StatusBarUtil;

/**
 * 阅读界面的顶部条
 */
public class TopView extends LinearLayout {

    /**
     * Used by the back button; it is set through setListener and read without a null check when
     * back is tapped.
     */
    private ControlListener listener;
    /**
     * Captured from getContext in init; show and hide cast it to Activity, so those calls need a
     * view hosted by an Activity.
     */
    private Context context;

    /**
     * Container that hideButtons hides as a whole.
     */
    protected LinearLayout toolbarLayout;

    protected ImageView backButton;
    protected TextView titleView;
    protected ImageView reloadButton;

    /**
     * 缓存按钮
     */
    protected ImageView cacheButton;

    /**
     * 更多选项
     */
    protected ImageView moreButton;

    /**
     * Holds the text passed to setUrl; the URL button reads it at click time.
     */
    protected TextView urlView;

    /**
     * 复制URL的按钮
     */
    protected TextView copyUrlButton;

    /**
     * 菜单出现的动画
     */
    public final Animation showAnimation = AnimationUtils.loadAnimation(App.getAppContext(), R.anim.hud_top_in);
    /**
     * 菜单消失的动画
     */
    public final Animation hideAnimation = AnimationUtils.loadAnimation(App.getAppContext(), R.anim.hud_top_out);

    /**
     * Each constructor calls init after super; the animation fields are initialized between the
     * two, so they already exist before any show or hide.
     */
    public TopView(Context context) {
        super(context);
        init();
    }

    public TopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TopView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * context must be stored before initViews inflates with it, and the views must be found before
     * bindListeners attaches handlers.
     */
    private void init() {
        this.context = getContext();
        initViews();
        bindListeners();
    }

    public void initViews() {
        LayoutInflater.from(context).inflate(R.layout.layout_reader_top, this, true);

        backButton = findViewById(R.id.back);
        titleView = findViewById(R.id.top_title);
        reloadButton = findViewById(R.id.reload);
        cacheButton = findViewById(R.id.toolbar_cache);
        moreButton = findViewById(R.id.more);
        toolbarLayout = findViewById(R.id.toolbar);
        urlView = findViewById(R.id.top_url);
        copyUrlButton = findViewById(R.id.top_copy);

        // 让状态栏与内容不重叠
        setPadding(0, ScreenUtil.getStatusBarHeight(context), 0, 0);
    }

    /**
     * Passes false to StatusBarUtil.setFullScreen, the opposite of show; the bar is set GONE
     * before the exit animation starts.
     */
    public void hide() {
        StatusBarUtil.setFullScreen((Activity) context, false);
        setVisibility(GONE);
        startAnimation(hideAnimation);
    }

    /**
     * Hides the reload, cache and more icons and the toolbar layout; nothing in this class makes
     * them visible again.
     */
    public void hideButtons() {
        reloadButton.setVisibility(View.GONE);
        cacheButton.setVisibility(View.GONE);
        moreButton.setVisibility(View.GONE);
        toolbarLayout.setVisibility(View.GONE);
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as not showing.
     */
    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    public void bindListeners() {
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.handleBack();
            }
        });

        copyUrlButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the text currently displayed, so it reflects the last setUrl call, and
                // hands it to IntentUtil.openShowActivity.
                IntentUtil.openShowActivity(context, urlView.getText().toString());
            }
        });
    }

    /**
     * Passes true to StatusBarUtil.setFullScreen, makes the bar visible, then plays the entry
     * animation.
     */
    public void show() {
        StatusBarUtil.setFullScreen((Activity) context, true);
        setVisibility(VISIBLE);
        startAnimation(showAnimation);
    }

    /**
     * These three getters expose icons that bindListeners leaves without click handlers, so
     * callers can attach their own actions.
     */
    public View getCacheView() {
        return cacheButton;
    }

    public View getMoreView() {
        return moreButton;
    }

    public View getReloadView() {
        return reloadButton;
    }
    
    public void setHelper(ReaderMenuHelper helper) {

    }

    public void setListener(ControlListener listener) {
        this.listener = listener;
    }

    public void setName(String name) {
        titleView.setText(name);
    }

    /**
     * Icons are tinted with setColorFilter and labels with setTextColor, all with the same theme
     * colour.
     */
    public void setNight(boolean isNight) {
        int color = ResourceUtil.getColorByTheme(isNight);

        titleView.setTextColor(color);
        moreButton.setColorFilter(color);
        backButton.setColorFilter(color);
        reloadButton.setColorFilter(color);
        cacheButton.setColorFilter(color);
        urlView.setTextColor(color);
        copyUrlButton.setTextColor(color);
    }

    public void setUrl(String url) {
        urlView.setText(url);
    }
}
