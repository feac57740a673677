/*
 * Side panel for landscape playback with a row of speed choices and the same option list as the
 * portrait menu. Tapping a speed recolours the row and reports the value through
 * RotationCallback.onScaleChanged. Tapping an option either toggles a VideoSettings flag in place,
 * or runs an action and then asks the callback to close the panel. Options beyond the first two
 * use the listener without a null check, so setListener must be called before they can be tapped.
 */
package cn.zalnevik.player.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.helper.ShareHelper;
import cn.zalnevik.orientation.RotationCallback;
import cn.zalnevik.settings.VideoSettings;
import cn.zalnevik.util.IntentUtil;
import cn.zalnevik.util.ResourceUtil;

/**
 * 横屏时的更多选项侧边面板
 * 播放速度，以及与竖屏弹出菜单相同的选项（R.array.player_controls）
 */
public class VideoMoreView extends LinearLayout {
    /**
     * Index 2, the 1.0x entry, is highlighted at start-up.
     */
    private static final float[] SPEEDS = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f};

    private RotationCallback listener;
    private VideoSettings spManager = VideoSettings.getInstance();
    private TextView[] speedViews = new TextView[SPEEDS.length];
    private TextView[] itemViews;
    private String[] items;

    public VideoMoreView(Context context) {
        this(context, null);
    }

    public VideoMoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Black with alpha 0xCC, so the video stays faintly visible behind the panel.
        setBackgroundColor(0xCC000000);
        int padding = dp(16);
        setPadding(padding, padding, padding, padding);
        // Clickable, so taps on empty parts of the panel are consumed here and do not reach the
        // views beneath.
        setClickable(true);
        initViews();
        // The panel starts hidden; show() reveals it.
        setVisibility(GONE);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private TextView newText(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(dp(8), dp(10), dp(8), dp(10));
        return view;
    }

    private void initViews() {
        LinearLayout speedRow = new LinearLayout(getContext());
        speedRow.setOrientation(HORIZONTAL);
        for (int i = 0; i < SPEEDS.length; i++) {
            final int index = i;
            // Labels come from the float's string form, e.g. "0.5x" and "1.0x".
            TextView view = newText(SPEEDS[i] + "x");
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectSpeed(index);
                }
            });
            speedViews[i] = view;
            speedRow.addView(view);
        }
        addView(speedRow);
        // This runs before setListener can be called, so here it only highlights 1.0x and reports
        // nothing.
        selectSpeed(2);

        // The position of each entry in player_controls is the index that onItemSelected switches
        // on.
        items = ResourceUtil.getStringArrayFromTypedArray(R.array.player_controls);
        itemViews = new TextView[items.length];
        for (int i = 0; i < items.length; i++) {
            final int index = i;
            TextView view = newText(items[i]);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemSelected(index);
                }
            });
            itemViews[i] = view;
            addView(view);
        }
        updateChecked();
    }

    private void selectSpeed(int index) {
        for (int i = 0; i < speedViews.length; i++) {
            speedViews[i].setTextColor(i == index ? ResourceUtil.getColor(R.color.accent_color) : Color.WHITE);
        }
        if (listener != null) {
            listener.onScaleChanged(SPEEDS[index]);
        }
    }

    // 后台播放与自动全屏两项显示选中状态
    private void updateChecked() {
        // Only two flags exist, so only the first two entries get a checked colour; their order
        // must match cases 0 and 1 of onItemSelected.
        boolean[] state = {spManager.isPlayBackground(), spManager.isAutoFullscreen()};
        for (int i = 0; i < state.length && i < itemViews.length; i++) {
            itemViews[i].setTextColor(state[i] ? ResourceUtil.getColor(R.color.accent_color) : Color.WHITE);
        }
    }

    private String getVideoUrl() {
        // The view must be hosted in an Activity; this returns the data URI of the intent that
        // launched it.
        return ((Activity) getContext()).getIntent().getDataString();
    }

    private void onItemSelected(int index) {
        switch (index) {
            case 0:
                // The toggles return early, so the panel stays open and shows the new state at
                // once.
                spManager.setPlayBackground(!spManager.isPlayBackground());
                updateChecked();
                return;
            case 1:
                spManager.setAutoFullscreen(!spManager.isAutoFullscreen());
                updateChecked();
                return;
            case 2:
                // 用其他应用打开，离开播放器
                listener.onHide();
                listener.onBack();
                break;
            case 3:
                IntentUtil.openShowActivity(getContext(), "meta:setting/player");
                listener.onBack();
                break;
            case 4:
                // Copying does not call onBack, so playback goes on and only the panel closes.
                IntentUtil.copyText(getContext(), getVideoUrl());
                break;
            case 5:
                new ShareHelper(getContext()).shareUrl(getVideoUrl());
                listener.onBack();
                break;
            default:
                break;
        }
        // Every case that does not return early ends here, unknown indices included, closing the
        // panel.
        listener.hideMoreView();
    }

    public void setListener(RotationCallback listener) {
        this.listener = listener;
    }

    public void show() {
        // The colours are refreshed on each show so that the checked state matches the stored
        // settings.
        updateChecked();
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
