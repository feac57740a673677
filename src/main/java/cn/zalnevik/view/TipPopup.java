/*
 * Shows a tip bar that dismisses itself, as soon as it is constructed: it inflates the tip layout
 * with the given string resource, places it centered at the bottom above the navigation bar, and
 * closes it after five seconds. getCloseView and getIconView return child views of that shown
 * layout.
 */
package cn.zalnevik.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.util.NavigationBarUtil;
import cn.zalnevik.util.ScreenUtil;

public class TipPopup extends PopupWindow {

    private View contentView;

    public TipPopup(Context context, int resource, View parent) {
        //页面布局
        this.contentView = LayoutInflater.from(context).inflate(R.layout.tip_view, null);
        // mutate gives this view its own copy of the background drawable, so an alpha of 159 out
        // of 255 (about 62% opaque) leaves other users of that drawable unchanged.
        contentView.getBackground().mutate().setAlpha(159);
        TextView tipText = this.contentView.findViewById(R.id.tip_text);
        tipText.setText(resource);
        ImageView tipSign = this.contentView.findViewById(R.id.tip_icon);
        tipSign.setColorFilter(Color.WHITE);
        //设置内容视图
        setContentView(this.contentView);
        //设置宽度 高度
        setWidth((int) (ScreenUtil.getScreenWidth() * 0.9));
        setHeight(ScreenUtil.dpToPixelSize(46));
        setOutsideTouchable(true);
        //响应返回键，获得焦点
        setFocusable(true);
        //设置背景
        setBackgroundDrawable(new BitmapDrawable());
        //动画
        setAnimationStyle(R.style.popup_animation);
        int offset = NavigationBarUtil.getNavigationBarOffset(context);
        // The y offset lifts the bar 64dp plus the navigation bar offset above the bottom of the
        // screen.
        showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, offset + ScreenUtil.dpToPixelSize(64));
        //定时消失
        new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                dismiss();
            }
        }.start();
    }

    public View getCloseView() {
        return contentView.findViewById(R.id.tip_close);
    }

    public View getIconView() {
        return contentView.findViewById(R.id.tip_icon);
    }
}
