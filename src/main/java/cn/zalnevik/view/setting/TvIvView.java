/*
 * Shows a label with an icon beside it and reports taps on the icon to an ImageClickListener,
 * passing the whole row. Unlike the other views here, initViews does not apply the theme. setLabel
 * and setIconAndLabel set the text, the icon and its light_divider tint, then apply the
 * night-aware label colour.
 */
package cn.zalnevik.view.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.util.ResourceUtil;

/**
 * 一个显示文字以及图标的视图
 */
public class TvIvView extends LinearLayout {
    private TextView label;
    private ImageView icon;
    /**
     * Must be set before the icon is tapped once setIconAndLabel has run, since the click handler
     * calls it without a check.
     */
    private ImageClickListener listener;

    public TvIvView(Context context) {
        super(context);
        initViews();
    }

    public TvIvView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public TvIvView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_tv_iv, this, true);
        icon = (ImageView) findViewById(R.id.iv_tv_iv);
        label = (TextView) findViewById(R.id.tv_tv_iv);
    }


    public void applyTheme() {
        setColor(ResourceUtil.getNightAwareColor());
    }

    /**
     * Always shows the k_forward icon and attaches no click handler, so the listener is never
     * called for rows set up this way.
     */
    public void setLabel(int labelId) {
        label.setText(labelId);
        icon.setImageResource(R.drawable.k_forward);
        icon.setColorFilter(ResourceUtil.getColor(R.color.light_divider));
        applyTheme();
    }


    /**
     * A zero id leaves that part as it was; for example, setIconAndLabel(0, someIcon) changes only
     * the icon. The click handler is attached either way.
     */
    public void setIconAndLabel(int labelId, int iconId) {
        if (labelId != 0) label.setText(labelId);
        if (iconId != 0) {
            icon.setImageResource(iconId);
            icon.setColorFilter(ResourceUtil.getColor(R.color.light_divider));
        }
        applyTheme();
        icon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes this row rather than the icon, so one listener can tell rows apart.
                listener.onClick(TvIvView.this);
            }
        });
    }

    /**
     * Colours only the label, by checked state alone.
     */
    public void setCheck(boolean checked) {
        setColor(ResourceUtil.getThemeColor(checked));
    }

    public void setColor(int color) {
        label.setTextColor(color);
    }

    public void setListener(ImageClickListener listener) {
        this.listener = listener;
    }

    public interface ImageClickListener {
        void onClick(View view);
    }
}
