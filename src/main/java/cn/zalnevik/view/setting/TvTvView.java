/*
 * Shows a title label and a value text, tinting only the title from the night-aware theme. Taps on
 * the value text go to a TextClickListener along with the whole row. The value can be set from a
 * resource id or from a string.
 */
package cn.zalnevik.view.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.util.ResourceUtil;

/**
 * 一个显示标题以及可点击数值文字的视图
 */
public class TvTvView extends LinearLayout {
    private TextView label, value;

    public TvTvView(Context context) {
        super(context);
        initViews();
    }

    public TvTvView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public TvTvView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_tv_tv, this, true);
        label = (TextView) findViewById(R.id.tt_tv_tv);
        value = (TextView) findViewById(R.id.tv_tv_tv);
        applyTheme();
    }

    public void applyTheme() {
        setColor(ResourceUtil.getNightAwareColor());
    }

    public void setColor(int color) {
        label.setTextColor(color);
    }


    /**
     * Replaces any earlier handler on the value text. Clicks on the title are not reported.
     */
    public void setListener(final TextClickListener l){
        value.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                l.onClick(TvTvView.this);
            }
        });
    }

    /**
     * Sets the title label, not the value, from a string resource.
     */
    public void setText(int textId){
        label.setText(textId);
    }

    public void setValue(int resId){
        value.setText(resId);
    }

    public void setValue(String text){
        value.setText(text);
    }

    public interface TextClickListener{
        void onClick(View view);
    }
}
