/*
 * Inflates a title and a row of four icons into this LinearLayout, exposes the icons as public
 * fields, and tints them from the night-aware theme colour when the view is built. Each setXClick
 * sets one icon's image and forwards its taps to a caller's listener of a matching single-method
 * interface. setColor and applyTheme retint the title and every icon except the second.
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
 * 带有四个图标和文字的条形视图
 */
public class BarView extends LinearLayout {
    private TextView titleView;
    /**
     * Public so callers can reach the icons directly; the icons are set only once initViews has
     * run.
     */
    public ImageView firstIcon, secondIcon, thirdIcon, fourthIcon;

    public BarView(Context context) {
        super(context);
        initViews();
    }

    public BarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Attaching to this view makes the inflated children its own, so findViewById below finds
        // them. applyTheme must come after the lookups because setColor uses them.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_icons, this, true);
        firstIcon = (ImageView) findViewById(R.id.iv_first);
        titleView = (TextView) findViewById(R.id.it_title);
        secondIcon = (ImageView) findViewById(R.id.iv_second);
        thirdIcon = (ImageView) findViewById(R.id.iv_third);
        fourthIcon = (ImageView) findViewById(R.id.iv_fourth);
        applyTheme();
    }

    public void applyTheme() {
        setColor(ResourceUtil.getNightAwareColor());
    }

    /**
     * Replaces any earlier click handler on the first icon. The listener is called with the icon
     * view on each tap, so it must not be null.
     */
    public void setFirstClick(int resId, final FirstClickListener listener) {
        firstIcon.setImageResource(resId);
        firstIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClick(view);
            }
        });
    }

    /**
     * Works the same way for the second icon, which setColor never tints.
     */
    public void setSecondClick(int resId, final SecondClickListener listener) {
        secondIcon.setImageResource(resId);
        secondIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClick(view);
            }
        });
    }

    /**
     * Works the same way for the third icon.
     */
    public void setThirdClick(int resId, final ThirdClickListener listener) {
        thirdIcon.setImageResource(resId);
        thirdIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClick(view);
            }
        });
    }

    /**
     * Works the same way for the fourth icon.
     */
    public void setFourthClick(int resId, final FourthClickListener listener) {
        fourthIcon.setImageResource(resId);
        fourthIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClick(view);
            }
        });
    }

    // 设置标题和图标颜色，第二个图标不受影响
    public void setColor(int color) {
        firstIcon.setColorFilter(color);
        titleView.setTextColor(color);
        thirdIcon.setColorFilter(color);
        fourthIcon.setColorFilter(color);
    }

    /**
     * Takes a string resource id, not text.
     */
    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    /**
     * Each slot has its own listener type of the same shape, so an instance typed for one slot
     * cannot be passed to another slot's setter.
     */
    public interface FirstClickListener {
        void onClick(View view);
    }

    public interface SecondClickListener {
        void onClick(View view);
    }

    public interface ThirdClickListener {
        void onClick(View view);
    }

    public interface FourthClickListener {
        void onClick(View view);
    }
}
