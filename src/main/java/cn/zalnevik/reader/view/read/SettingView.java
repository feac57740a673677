/*
 * A vertical panel of reading controls built entirely in code: a 0–255 brightness bar, a
 * follow-system checkbox, a row of colour swatches, an image picker entry and two more checkboxes.
 * Each control writes its change straight to ReadSettings or AppSettings. Brightness and
 * keep-screen-on are also applied through the ReaderMenuHelper, and background changes are
 * reported to the ControlListener. loadState copies the stored settings back into the widgets
 * while the active flag is false, which stops the follow-system listener from treating that copy
 * as a user action. The helper and listener are optional, and each use checks for null.
 */
package cn.zalnevik.reader.view.read;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.zalnevik.reader.control.ControlListener;
import cn.zalnevik.reader.menu.ReaderMenuHelper;
import cn.zalnevik.settings.AppSettings;
import cn.zalnevik.settings.ReadSettings;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 亮度与背景面板：亮度（跟随系统）、背景色、背景图片（请求10001）、屏幕常亮、音量键翻页。
 */
public class SettingView extends LinearLayout {
    /**
     * One swatch is built per entry, left to right in this order. Each string must be a form that
     * Color.parseColor accepts.
     */
    private static final String[] BACKGROUND_COLORS = {"#FFFFFF", "#F5EDDC", "#CCE8CF", "#E6E6E6", "#D7C7A5"};

    private ControlListener listener;
    private ReaderMenuHelper helper;
    private SeekBar lightBar;
    private CheckBox autoLight, screenOn, voiceTurn;
    /**
     * Every text-bearing control is added here, so setNight can recolour them all in one pass.
     */
    private final List<TextView> labels = new ArrayList<>();
    /**
     * False only while loadState is pushing stored values into the widgets.
     */
    private boolean active;

    public SettingView(Context context) {
        super(context);
        init();
    }

    public SettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        setClickable(true);
        int padding = ScreenUtil.dpToPixelSize(12);
        setPadding(padding, padding, padding, padding);

        lightBar = new SeekBar(getContext());
        // The range matches the stored screen-light value, which is passed unchanged to the
        // helper.
        lightBar.setMax(255);
        lightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user count. The setProgress call in loadState arrives with
                // fromUser false and changes nothing.
                if (fromUser && helper != null) {
                    // Moving the bar by hand turns follow-system off, both in the settings and on
                    // the checkbox, before the manual level is applied and stored.
                    ReadSettings.getInstance().setAutoLight(false);
                    autoLight.setChecked(false);
                    helper.setBrightness(progress);
                    ReadSettings.getInstance().setScreenLight(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        addView(lightBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        autoLight = newCheck("亮度跟随系统", new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Skips the setChecked call made by loadState, so loading the stored state does
                // not write it back or re-apply brightness.
                if (!active) return;
                ReadSettings.getInstance().setAutoLight(checked);
                if (helper != null) {
                    // When checked, -1 is passed instead of the bar's value. When unchecked, the
                    // bar's current level is applied again.
                    helper.setBrightness(checked ? -1 : lightBar.getProgress());
                    // The bar's level is stored in both cases, so unticking later restores the
                    // same manual brightness.
                    ReadSettings.getInstance().setScreenLight(lightBar.getProgress());
                }
            }
        });

        LinearLayout colorRow = new LinearLayout(getContext());
        // The loop variable is final so each click handler keeps its own colour string.
        for (final String color : BACKGROUND_COLORS) {
            View item = new View(getContext());
            item.setBackgroundColor(Color.parseColor(color));
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A chosen colour clears any background image first, so the colour is what
                    // gets shown.
                    ReadSettings.getInstance().setBackgroundImage(null);
                    ReadSettings.getInstance().setBackgroundColor(color);
                    if (listener != null) {
                        listener.onBackgroundColorChanged(color);
                        listener.refreshPage(true);
                    }
                }
            });
            // A width of 0 with a weight of 1 makes all five swatches share the row equally, each
            // 32dp tall.
            LayoutParams params = new LayoutParams(0, ScreenUtil.dpToPixelSize(32), 1);
            params.setMargins(padding / 2, padding / 2, padding / 2, padding / 2);
            colorRow.addView(item, params);
        }
        addView(colorRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TextView imageButton = new TextView(getContext());
        imageButton.setText("选择背景图片");
        imageButton.setGravity(Gravity.CENTER_VERTICAL);
        imageButton.setPadding(0, padding / 2, 0, padding / 2);
        imageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 选中的图片由BaseReadActivity裁剪(10004)后设为背景
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // The cast below assumes the view was inflated with an Activity as its context.
                // The picked image comes back to that activity's onActivityResult under request
                // code 10001.
                intent.setType("image/*");
                ((Activity) getContext()).startActivityForResult(intent, 10001);
            }
        });
        labels.add(imageButton);
        addView(imageButton);

        screenOn = newCheck("屏幕常亮", new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // This listener has no active check. When loadState changes the box's state, the
                // stored value is written back and keep-screen-on is re-applied if a helper is
                // set.
                ReadSettings.getInstance().setScreenOn(checked);
                if (helper != null) {
                    helper.applyKeepScreenOn();
                }
            }
        });
        voiceTurn = newCheck("音量键翻页", new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                AppSettings.getInstance().setVoiceTurn(checked);
            }
        });
        // Runs last, because it touches every control created above.
        loadState();
    }

    private CheckBox newCheck(String text, CompoundButton.OnCheckedChangeListener checked) {
        CheckBox box = new CheckBox(getContext());
        box.setText(text);
        box.setOnCheckedChangeListener(checked);
        // Each checkbox is appended below the previous view, so the call order in init sets the
        // on-screen order.
        labels.add(box);
        addView(box);
        return box;
    }

    /** 控件状态取自设置 */
    private void loadState() {
        // Example: a stored light of -1 puts the bar at 128, while a stored 200 puts it at 200.
        active = false;
        int light = ReadSettings.getInstance().getScreenLight();
        lightBar.setProgress(light < 0 ? 128 : light);
        autoLight.setChecked(ReadSettings.getInstance().isAutoLight());
        screenOn.setChecked(ReadSettings.getInstance().isScreenOn());
        voiceTurn.setChecked(AppSettings.getInstance().isVoiceTurn());
        active = true;
    }

    public void setListener(ControlListener listener) {
        this.listener = listener;
    }

    public void setHelper(ReaderMenuHelper helper) {
        this.helper = helper;
    }

    /** 页面可见时刷新控件状态 */
    public void setActive(boolean active) {
        // Passing false leaves the controls as they are.
        if (active) {
            loadState();
        }
    }

    public void show() {
        loadState();
        setVisibility(VISIBLE);
    }

    public void setNight(boolean night) {
        // Only the text colours follow the theme. The swatches keep their fixed colours.
        int color = ResourceUtil.getColorByTheme(night);
        for (TextView label : labels) {
            label.setTextColor(color);
        }
    }
}
