/*
 * Builds three rows in code: a font-size stepper, a line-height stepper and a row of colour
 * swatches, with each stepper's current value shown between its buttons. Each tap reads the
 * current value from ReadSettings and writes the new one back. It then calls refresh, which
 * updates the two value labels and asks the listener to rebuild the page. Every TextView is also
 * tracked in labels so that setNight can recolour the text.
 */
package cn.zalnevik.reader.view.read;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.reader.control.ControlListener;
import cn.zalnevik.reader.menu.ReaderMenuHelper;
import cn.zalnevik.settings.ReadSettings;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 字体面板：字号、行高、字体颜色。改动保存到ReadSettings后重建页面。
 */
public class FontView extends LinearLayout {
    /**
     * Each string serves as both the saved font colour and the swatch's own text colour, so every
     * entry must be parseable by Color.parseColor.
     */
    private static final String[] FONT_COLORS = {"#404040", "#000000", "#5A4A3A", "#2E4A2E", "#888888"};

    private ControlListener listener;
    private TextView sizeText, lineText;
    /**
     * Holds every TextView made by newLabel, buttons and swatches included.
     */
    private final List<TextView> labels = new ArrayList<>();

    public FontView(Context context) {
        super(context);
        init();
    }

    public FontView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        setClickable(true);
        int padding = ScreenUtil.dpToPixelSize(12);
        setPadding(padding, padding, padding, padding);

        LinearLayout sizeRow = newRow();
        sizeRow.addView(newButton("A-", new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeFontSize(-1);
            }
        }));
        sizeText = newLabel("");
        // Weight 1 with zero width lets the value label fill the space between the two buttons.
        sizeRow.addView(sizeText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        sizeRow.addView(newButton("A+", new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeFontSize(1);
            }
        }));

        LinearLayout lineRow = newRow();
        lineRow.addView(newButton("行距-", new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeLineHeight(-0.1f);
            }
        }));
        lineText = newLabel("");
        lineRow.addView(lineText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        lineRow.addView(newButton("行距+", new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeLineHeight(0.1f);
            }
        }));

        LinearLayout colorRow = newRow();
        for (final String color : FONT_COLORS) {
            TextView item = newButton("字", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The setting is saved before refresh, so the rebuilt page reads the new
                    // colour.
                    ReadSettings.getInstance().setFontColor(color);
                    refresh();
                }
            });
            item.setTextColor(Color.parseColor(color));
            // The white background marks a swatch: setNight skips labels that have a background,
            // so the swatch keeps its own colour.
            item.setBackgroundColor(Color.WHITE);
            LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(padding / 2, 0, padding / 2, 0);
            colorRow.addView(item, params);
        }
        // This is called last because sizeText and lineText exist only once their rows are built.
        updateText();
    }

    private LinearLayout newRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        int padding = ScreenUtil.dpToPixelSize(6);
        row.setPadding(0, padding, 0, padding);
        // Each row is added to the panel as soon as it is created, so rows appear in creation
        // order.
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    private TextView newLabel(String text) {
        TextView label = new TextView(getContext());
        label.setGravity(Gravity.CENTER);
        label.setText(text);
        labels.add(label);
        return label;
    }

    private TextView newButton(String text, OnClickListener click) {
        // Buttons are built through newLabel, so setNight recolours them as well.
        TextView button = newLabel(text);
        int padding = ScreenUtil.dpToPixelSize(10);
        button.setPadding(padding, padding / 2, padding, padding / 2);
        button.setOnClickListener(click);
        return button;
    }

    private void changeFontSize(int delta) {
        int size = ReadSettings.getInstance().getFontSize() + delta;
        // The size stays within 10 to 40: at 40, A+ gives 41, which is ignored without saving or
        // refreshing.
        if (size < 10 || size > 40) {
            return;
        }
        ReadSettings.getInstance().setFontSize(size);
        refresh();
    }

    private void changeLineHeight(float delta) {
        // Rounding to one decimal stops float drift, e.g. 1.5 + 0.1 = 1.6000001 is saved as 1.6.
        // Results outside 1.0 to 3.0 are ignored.
        float height = Math.round((ReadSettings.getInstance().getLineHeight() + delta) * 10) / 10f;
        if (height < 1.0f || height > 3.0f) {
            return;
        }
        ReadSettings.getInstance().setLineHeight(height);
        refresh();
    }

    private void refresh() {
        updateText();
        if (listener != null) {
            // Without a listener only the labels change and the page is not rebuilt.
            listener.refreshPage(true);
        }
    }

    private void updateText() {
        sizeText.setText(String.valueOf(ReadSettings.getInstance().getFontSize()));
        lineText.setText(String.valueOf(ReadSettings.getInstance().getLineHeight()));
    }

    public void setListener(ControlListener listener) {
        this.listener = listener;
    }

    public void setHelper(ReaderMenuHelper helper) {
    }

    public void show() {
        updateText();
        setVisibility(VISIBLE);
    }

    public void setNight(boolean night) {
        int color = ResourceUtil.getColorByTheme(night);
        for (TextView label : labels) {
            if (label.getBackground() == null) {
                label.setTextColor(color);
            }
        }
    }
}
