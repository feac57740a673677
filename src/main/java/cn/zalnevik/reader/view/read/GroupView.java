package cn.zalnevik.reader.view.read;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import cn.zalnevik.reader.control.ControlListener;

/**
 * 底部面板的容器，依次放底部栏、字体面板、设置面板、朗读面板和导航栏占位。
 */
public class GroupView extends LinearLayout {
    private ControlListener listener;

    public GroupView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public GroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setListener(ControlListener listener) {
        this.listener = listener;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
