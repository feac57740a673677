/*
 * Provides a bottom panel of reader controls for font size, line spacing and background color.
 * Each control saves its value in ReadSettings, updates its own highlight or check mark, and sends
 * a script built by StyleScripts to the page through the controller; a background change also asks
 * the controller to apply the current theme. The constructor inflates and places the panel,
 * hidden, then styles and wires the buttons, then marks the saved line spacing and background.
 * showPanel and hidePanel switch visibility together with fade animations.
 */
package cn.zalnevik.browser.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import cn.zalnevik.browser.R;
import cn.zalnevik.script.StyleScripts;
import cn.zalnevik.settings.ReadSettings;
import cn.zalnevik.media.player.BrowserCallback;
import cn.zalnevik.util.Animations;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.ScreenUtil;

public class ReaderSettingsView extends LinearLayout {
    /**
     * Starts false, so a first setLight(false) changes nothing and the colors from the layout
     * remain.
     */
    private boolean lightMode = false;
    private TextView fontDecreaseButton;
    private TextView fontIncreaseButton;
    private ImageView lineSpacingNarrowButton;
    private ImageView lineSpacingMediumButton;
    private ImageView lineSpacingWideButton;
    private TextView themeButton1;
    private TextView themeButton2;
    private TextView themeButton3;
    private TextView themeButton4;
    private TextView themeButton5;
    private TextView themeButton6;

    private Context context;
    /**
     * Background for the line-spacing buttons not in use; selectedBackground marks the one in use.
     */
    private Drawable normalBackground;
    private Drawable selectedBackground;
    private BrowserCallback controller;

    public ReaderSettingsView(Context context, BrowserCallback controller) {
        super(context);
        this.context = context;
        this.controller = controller;
        initViews();
        setupListeners();
        syncFromSettings();
    }

    private void updateLineSpacingBackgrounds(float lineHeight) {
        // Exact float comparison: only 1.4, 1.7 and 2 highlight a button, which are the values the
        // buttons send; any other saved value leaves the backgrounds as they were.
        if (lineHeight == 1.4f) {
            lineSpacingNarrowButton.setBackground(selectedBackground);
            lineSpacingMediumButton.setBackground(normalBackground);
            lineSpacingWideButton.setBackground(normalBackground);
        } else if (lineHeight == 1.7f) {
            lineSpacingNarrowButton.setBackground(normalBackground);
            lineSpacingMediumButton.setBackground(selectedBackground);
            lineSpacingWideButton.setBackground(normalBackground);
        } else if (lineHeight == 2f) {
            lineSpacingNarrowButton.setBackground(normalBackground);
            lineSpacingMediumButton.setBackground(normalBackground);
            lineSpacingWideButton.setBackground(selectedBackground);
        }
    }

    private void updateThemeSelection(String color) {
        // Clears all six marks first, so a color that is not among the first six defaults leaves
        // none checked.
        clearThemeSelection();
        if (ReadSettings.defaults[0].equals(color)) {
            themeButton1.setText("√");
        } else if (ReadSettings.defaults[1].equals(color)) {
            themeButton2.setText("√");
        } else if (ReadSettings.defaults[2].equals(color)) {
            themeButton3.setText("√");
        } else if (ReadSettings.defaults[3].equals(color)) {
            themeButton4.setText("√");
        } else if (ReadSettings.defaults[4].equals(color)) {
            themeButton5.setText("√");
        } else if (ReadSettings.defaults[5].equals(color)) {
            themeButton6.setText("√");
        }
    }

    private void clearThemeSelection() {
        themeButton1.setText("");
        themeButton2.setText("");
        themeButton3.setText("");
        themeButton4.setText("");
        themeButton5.setText("");
        themeButton6.setText("");
    }

    private void setBackground(String color) {
        // The saved color is what syncFromSettings reads later to restore the check mark.
        ReadSettings.getInstance().setBackgroundColor(color);
        updateThemeSelection(color);
        controller.evaluateScript(StyleScripts.getInstance().backgroundCode(color));

        controller.applyCurrentTheme();
    }

    private void setLineHeight(float lineHeight) {
        ReadSettings.getInstance().setLineHeight(lineHeight);
        updateLineSpacingBackgrounds(lineHeight);
        controller.evaluateScript(StyleScripts.getInstance().lineHeightCode(lineHeight));
    }

    public Drawable createBorderDrawable(String color) {
        // The color must be a string Color.parseColor accepts, or it throws
        // IllegalArgumentException; the 8 dp corners and the 1 px gray outline are the same for
        // every swatch.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(ScreenUtil.dpToPx(8.0f));
        drawable.setStroke(1, ResourceUtil.getColor(R.color.gray_blue6));
        drawable.setColor(Color.parseColor(color));
        return drawable;
    }

    public void initViews() {
        LayoutInflater.from(context).inflate(R.layout.layout_reader_settings, this, true);
        // Placed as a full-width child pinned to the bottom of a CoordinatorLayout, lifted by 46
        // dp plus 1 px, and kept hidden until showPanel.
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        params.setMargins(0, 0, 0, ScreenUtil.dpToPixelSize(46.0f) + 1);
        setLayoutParams(params);
        setVisibility(View.GONE);

        fontDecreaseButton = findViewById(R.id.font_decrease_button);
        fontIncreaseButton = findViewById(R.id.font_increase_button);
        lineSpacingNarrowButton = findViewById(R.id.line_spacing_narrow_button);
        lineSpacingMediumButton = findViewById(R.id.line_spacing_medium_button);
        lineSpacingWideButton = findViewById(R.id.line_spacing_wide_button);
        themeButton1 = findViewById(R.id.theme_button_1);
        themeButton2 = findViewById(R.id.theme_button_2);
        themeButton3 = findViewById(R.id.theme_button_3);
        themeButton4 = findViewById(R.id.theme_button_4);
        themeButton5 = findViewById(R.id.theme_button_5);
        themeButton6 = findViewById(R.id.theme_button_6);

        // Loaded once here and shared by all three line-spacing buttons.
        normalBackground = context.getResources().getDrawable(R.drawable.bg_reader_mask);
        selectedBackground = context.getResources().getDrawable(R.drawable.bg_reader_mask_selected);
    }

    public void hidePanel() {
        // Visibility turns GONE right after the fade-out starts, so isShowing reports false from
        // then on.
        startAnimation(Animations.fadeOutAnimation);
        setVisibility(View.GONE);
    }

    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }

    // 从 ReadSettings 同步行距和背景的选中状态
    public void syncFromSettings() {
        updateLineSpacingBackgrounds(ReadSettings.getInstance().getLineHeight());
        updateThemeSelection(ReadSettings.getInstance().getBackgroundColor());
    }

    public void setupListeners() {
        // Each theme button shows its own default color as a swatch, which needs
        // ReadSettings.defaults to hold at least six entries.
        themeButton1.setBackground(createBorderDrawable(ReadSettings.defaults[0]));
        themeButton2.setBackground(createBorderDrawable(ReadSettings.defaults[1]));
        themeButton3.setBackground(createBorderDrawable(ReadSettings.defaults[2]));
        themeButton4.setBackground(createBorderDrawable(ReadSettings.defaults[3]));
        themeButton5.setBackground(createBorderDrawable(ReadSettings.defaults[4]));
        themeButton6.setBackground(createBorderDrawable(ReadSettings.defaults[5]));

        fontDecreaseButton.setOnClickListener(v -> setFontSize(false));
        fontIncreaseButton.setOnClickListener(v -> setFontSize(true));
        // These three values must match the ones updateLineSpacingBackgrounds compares against, or
        // no button is highlighted.
        lineSpacingNarrowButton.setOnClickListener(v -> setLineHeight(1.4f));
        lineSpacingMediumButton.setOnClickListener(v -> setLineHeight(1.7f));
        lineSpacingWideButton.setOnClickListener(v -> setLineHeight(2f));

        themeButton1.setOnClickListener(v -> setBackground(ReadSettings.defaults[0]));
        themeButton2.setOnClickListener(v -> setBackground(ReadSettings.defaults[1]));
        themeButton3.setOnClickListener(v -> setBackground(ReadSettings.defaults[2]));
        themeButton4.setOnClickListener(v -> setBackground(ReadSettings.defaults[3]));
        themeButton5.setOnClickListener(v -> setBackground(ReadSettings.defaults[4]));
        themeButton6.setOnClickListener(v -> setBackground(ReadSettings.defaults[5]));
    }

    public void showPanel() {
        setVisibility(View.VISIBLE);
        startAnimation(Animations.fadeInAnimation);
    }

    public void setFontSize(boolean increase) {
        int fontSize = ReadSettings.getInstance().getFontSize();
        // The size can always grow, and shrinks only while it is above 2. The new size is saved
        // and then sent to the page.
        if (increase || fontSize > 2) {
            // For example, from 3 a decrease gives 2 and a further decrease does nothing, while
            // from 2 an increase gives 3.
            fontSize = increase ? fontSize + 1 : fontSize - 1;
            ReadSettings.getInstance().setFontSize(fontSize);
            controller.evaluateScript(StyleScripts.getInstance().fontSizeCode(fontSize));
        }
    }

    public void setLight(boolean mode) {
        // Does nothing when the mode is unchanged.
        if (this.lightMode == mode) return;
        this.lightMode = mode;
        // One theme color tints both text buttons and the three spacing icons; the theme swatches
        // keep their own colors.
        int color = ResourceUtil.getColorByTheme(mode);
        fontDecreaseButton.setTextColor(color);
        fontIncreaseButton.setTextColor(color);
        lineSpacingNarrowButton.setColorFilter(color);
        lineSpacingMediumButton.setColorFilter(color);
        lineSpacingWideButton.setColorFilter(color);
    }
}
