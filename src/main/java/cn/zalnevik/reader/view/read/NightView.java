/*
 * A round, translucent dark button that toggles the global night-mode flag held by ThemeSettings.
 * Its label is "日" while night mode is on and "夜" otherwise. A tap flips the flag, relabels the
 * button and, when a ControlListener is set, asks it to re-theme and then refresh the page.
 */
package cn.zalnevik.reader.view.read;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.reader.control.ControlListener;

/**
 * 悬浮的日间/夜间切换按钮。
 */
public class NightView extends TextView implements View.OnClickListener {
    private ControlListener listener;

    public NightView(Context context) {
        super(context);
        init();
    }

    public NightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        // An alpha of 200 out of 255 keeps the dark grey disc slightly see-through over the page.
        circle.setColor(Color.argb(200, 40, 40, 40));
        setBackground(circle);
        setOnClickListener(this);
        updateText();
    }

    private void updateText() {
        setText(ThemeSettings.isNightMode() ? "日" : "夜");
    }

    @Override
    public void onClick(View v) {
        // The flag is flipped before updateText so the label reads the new state, and the listener
        // is called only afterwards so it sees the new mode.
        ThemeSettings.setNightMode(!ThemeSettings.isNightMode());
        updateText();
        if (listener != null) {
            listener.onThemeChanged();
            listener.refreshPage(true);
        }
    }

    public void setListener(ControlListener listener) {
        this.listener = listener;
    }

    public void show() {
        // The label is read again because night mode may have changed elsewhere while the button
        // was hidden.
        updateText();
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
