/*
 * Vertical container for the reader's bottom panels that shows and hides them as one unit. Each
 * time it is hidden, it tells the listener, if one is set, through closePanel.
 */
package cn.zalnevik.reader.view.read;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import cn.zalnevik.reader.control.ControlListener;

/**
 * 底部面板的容器，依次放底部栏、字体面板、设置面板、朗读面板和导航栏占位。隐藏时通知监听者打开选中的面板。
 */
public class GroupView extends LinearLayout {
    private ControlListener listener;

    public GroupView(Context context) {
        super(context);
        // Children stack top to bottom in the order they are added.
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

    /** 隐藏后打开选中的面板（目录、朗读） */
    public void hide() {
        setVisibility(GONE);
        if (listener != null) {
            listener.closePanel();
        }
    }
}
