/*
 * Pairs a title with an input field for settings forms, colouring the title from the night-aware
 * theme. Callers set the title and hint by id, either deriving the hint from the title or giving
 * both, and read or write the input as text.
 */
package cn.zalnevik.view.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.util.ResourceUtil;

/**
 * 一个显示文字以及编辑框的视图
 */
public class TvEtView extends LinearLayout {
    private TextView titleView;
    private EditText inputView;

    public TvEtView(Context context) {
        super(context);
        initViews();
    }

    public TvEtView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public TvEtView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }


    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_tv_et, this, true);
        titleView = (TextView) findViewById(R.id.tv_tv_et);
        inputView = (EditText) findViewById(R.id.ev_tv_et);
        // Every row holds an input with the same id, so it must not save its text by id.
        inputView.setSaveFromParentEnabled(false);
        applyTheme();
    }

    public void applyTheme() {
        setColor(ResourceUtil.getNightAwareColor());
    }

    /**
     * The title must be set first because the hint is formatted from the title's displayed text;
     * for example, a title shown as Port puts Port into R.string.edit_hint.
     */
    public void setHintFromTitle(int titleId) {
        titleView.setText(titleId);
        inputView.setHint(getContext().getString(R.string.edit_hint, titleView.getText().toString()));
    }

    public void setTitleAndHint(int titleId, int hintId) {
        titleView.setText(titleId);
        inputView.setHint(hintId);
    }

    public String getValue() {
        return inputView.getText().toString();
    }

    /**
     * Only the title is tinted; the input keeps its layout colours.
     */
    public void setColor(int color) {
        titleView.setTextColor(color);
    }

    /**
     * Takes a string resource id, while the String overload below sets literal text.
     */
    public void setValue(int valueId) {
        inputView.setText(valueId);
    }

    public void setValue(String value) {
        inputView.setText(value);
    }
}
