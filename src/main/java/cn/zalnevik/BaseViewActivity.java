/*
 * Base activity that applies the theme when it is created, records where each touch starts and
 * wires the back buttons of its title bars. Subclasses must assign barView, or iconView and
 * titleView, before calling the matching title helper; both helpers route back presses through
 * goBack.
 */
package cn.zalnevik;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.zalnevik.model.settings.ReaderLayout;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.settings.BrowserSettings;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.ScreenUtil;
import cn.zalnevik.util.StatusBarUtil;
import cn.zalnevik.view.setting.BarView;

public class BaseViewActivity extends AppCompatActivity {

    protected BarView barView = null;
    protected ImageView iconView = null;
    protected TextView titleView = null;

    /**
     * Runs from onCreate right after super.onCreate. It picks the night or day style and syncs the
     * status bar, window alpha and navigation bar with it.
     */
    protected void applyTheme() {
        setTheme(ThemeSettings.isNightMode() ? R.style.AppNightTheme : R.style.AppTheme);

        StatusBarUtil.setFullScreen(this, !BrowserSettings.getInstance().isFullscreen());
        // A mode of -1 means the status bar mode has not been detected yet, so detection runs only
        // once per process.
        if (StatusBarUtil.getStatusBarMode() == -1)
            StatusBarUtil.initStatusBarMode(this);
        int statusBarColor = ThemeSettings.getThemeColor();
        StatusBarUtil.setStatusBarColor(this, statusBarColor);
        StatusBarUtil.setStatusBarTextDark(this, ThemeSettings.isNightMode());

        // In night mode the whole window is drawn at 70% opacity, which dims it.
        ScreenUtil.setWindowAlpha(this, (ThemeSettings.isNightMode()) ? 0.7f : 1f);

        // The navigation bar takes the status bar colour only on API 21 or later and only when a
        // light navigation bar is reported.
        if (Build.VERSION.SDK_INT >= 21 && StatusBarUtil.isLightNavigationBar())
            getWindow().setNavigationBarColor(statusBarColor);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the first touch of each gesture is stored, with its x and y passed on as page width
        // and height; the event is always dispatched normally afterwards.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            ReaderLayout.setPageWidth(ev.getX());
            ReaderLayout.setPageHeight(ev.getY());
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Needs barView to be non-null; the first button gets the return icon and goes back.
     */
    protected void setToolbarTitle(int titleRes) {
        barView.setTitle(titleRes);
        barView.setFirstClick(R.drawable.ic_return, new BarView.FirstClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    /**
     * Needs iconView and titleView to be non-null; the icon is tinted for the current night-mode
     * state.
     */
    protected void setHeaderTitle(int titleRes) {
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        iconView.setColorFilter(ResourceUtil.getColorByTheme(ThemeSettings.isNightMode()));
        titleView.setText(titleRes);
    }

    /**
     * 返回上一页
     */
    protected void goBack() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applyTheme();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }
}
