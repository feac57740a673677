/*
 * Builds the reader's bottom control bar: prev and next buttons, font, brightness and more
 * buttons, catalog and night-mode labels, and a seek bar for page position. Every control forwards
 * to one ControlListener. That listener must be set through setListener before the user touches
 * the bar or before hide() finishes, because every use of it assumes it is set. hide() plays an
 * exit animation; only when the animation ends does the bar become GONE and ask the listener to
 * close the panel. The host drives the seek bar with setMax and setProgress and recolors the bar
 * with setNight.
 */
package cn.zalnevik.reader.view.read;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.reader.control.ControlListener;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.reader.menu.ReaderMenuHelper;
import cn.zalnevik.util.ResourceUtil;

public class BottomView extends LinearLayout implements View.OnClickListener{

    private Context context;
    private Animation hideAnimation;
    private ControlListener listener;

    protected SeekBar progressBar;
    protected TextView catalogLabel, nightLabel;
    protected ImageView prevChapterButton, nextChapterButton, menuButton, fontButton, brightnessButton;

    public BottomView(Context context) {
        super(context);
        init();
    }

    public BottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BottomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        context = getContext();
        // Views are found before listeners are attached, since setupListeners uses every field
        // initViews fills.
        initViews();
        setupListeners();
        hideAnimation = AnimationUtils.loadAnimation(context, 2130771981);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Visibility changes only after the animation ends, so the exit plays on a visible
                // view; closePanel then runs with the bar already gone.
                setVisibility(GONE);
                listener.closePanel();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public void initViews() {
        LayoutInflater.from(context).inflate(2131493038, this, true);

        prevChapterButton = (ImageView) findViewById(R.id.reader_menu_prev_chapter);
        nextChapterButton = (ImageView) findViewById(R.id.reader_menu_next_chapter);
        fontButton = (ImageView) findViewById(R.id.reader_menu_font);
        menuButton = (ImageView) findViewById(R.id.reader_menu_more);
        brightnessButton = (ImageView) findViewById(R.id.reader_menu_brightness);
        catalogLabel = (TextView) findViewById(R.id.bottom_catalog_button);
        nightLabel = (TextView) findViewById(R.id.bottom_night_button);
        progressBar = (SeekBar) findViewById(R.id.bottom_progress_bar);
    }

    public void hide() {
        startAnimation(hideAnimation);
    }

    public void setupListeners() {
        prevChapterButton.setOnClickListener(this);
        nextChapterButton.setOnClickListener(this);
        fontButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        brightnessButton.setOnClickListener(this);
        catalogLabel.setOnClickListener(this);
        nightLabel.setOnClickListener(this);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only user drags jump. setProgress calls from code arrive with b false, so
                // updating the bar never triggers jumpToPage again.
                if(b) listener.jumpToPage(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // noop
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The page is fully refreshed once, on release, rather than on every step of the
                // drag.
                listener.refreshPage(true);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Each id maps to one listener call. The more button opens speech and the brightness
        // button opens settings.
        switch (view.getId()) {
            case R.id.reader_menu_prev_chapter:
                listener.prevPage();
                break;
            case R.id.reader_menu_next_chapter:
                listener.nextPage();
                break;
            case R.id.reader_menu_brightness:
                listener.openSettings();
                break;
            case R.id.reader_menu_more:
                listener.openSpeech();
                break;
            case R.id.reader_menu_font:
                listener.openFont();
                break;
            case R.id.bottom_catalog_button:
                listener.openCatalog();
                break;
            case R.id.bottom_night_button:
                // The stored flag flips first, so onThemeChanged and the refresh both read the new
                // mode.
                ThemeSettings.setNightMode(!ThemeSettings.isNightMode());
                listener.onThemeChanged();
                listener.refreshPage(true);
                break;
        }
    }

    public void setHelper(ReaderMenuHelper mHelper) {

    }

    public void setListener(ControlListener listener) {
        this.listener = listener;
    }

    public void setMax(int max) {
        // Seek positions from 0 to this max are the values jumpToPage receives while dragging.
        progressBar.setMax(max);
    }

    public void setNight(boolean night) {
        // One theme colour tints all five icons and both labels; the seek bar is left as it is.
        int color = ResourceUtil.getColorByTheme(night);

        prevChapterButton.setColorFilter(color);
        nextChapterButton.setColorFilter(color);
        menuButton.setColorFilter(color);
        fontButton.setColorFilter(color);
        brightnessButton.setColorFilter(color);

        catalogLabel.setTextColor(color);
        nightLabel.setTextColor(color);
    }

    public void setProgress(int progress) {
        // Programmatic progress does not count as a user change, so it moves the thumb without
        // jumping pages.
        progressBar.setProgress(progress);
    }
}
