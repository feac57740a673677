/*
 * Shows a title, a text readout and a SeekBar on a card. The dialog is the bar's own change
 * listener, so every progress change updates the readout and is passed to
 * OnTextSizeChangeListener. This includes changes made through setProgress, not only those made by
 * the user.
 */
package cn.zalnevik.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.ScreenUtil;

/**
 * 滑块对话框: a title, the current value and a slider from 0 to max. Every change of the slider
 * is reported at once. The setters may be called before or after show().
 */
public class SeekBarDialog extends Dialog implements SeekBar.OnSeekBarChangeListener {
    private Context context;
    private TextView titleView, valueView;
    private SeekBar seekBar;
    private OnTextSizeChangeListener listener;

    public SeekBarDialog(Context context) {
        super(context, R.style.AlertDialogTheme);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initViews();
    }

    private void initViews() {
        int pad = ScreenUtil.dpToPixelSize(16);
        FrameLayout root = new FrameLayout(context);
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(pad, pad, pad, pad);
        ConfirmDialog.addCard(root, container);

        titleView = new TextView(context);
        titleView.setTextSize(18);
        titleView.setTextColor(ResourceUtil.getNightAwareColor());
        container.addView(titleView);
        valueView = new TextView(context);
        valueView.setTextColor(ResourceUtil.getNightAwareColor());
        valueView.setPadding(0, pad / 2, 0, pad / 2);
        container.addView(valueView);
        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(this);
        container.addView(seekBar);
        setContentView(root);
        // The readout is seeded from the bar's starting progress, so it shows a number before any
        // change fires.
        valueView.setText(String.valueOf(seekBar.getProgress()));
    }

    @Override
    public void setTitle(int titleId) {
        titleView.setText(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setMax(int max) {
        seekBar.setMax(max);
    }

    public void setProgress(int progress) {
        seekBar.setProgress(progress);
        // The readout reads the value back from the bar instead of using the argument, so a
        // clamped value is shown. For example, with max 100, setProgress(150) displays 100.
        valueView.setText(String.valueOf(seekBar.getProgress()));
    }

    public void setOnTextSizeChangeListener(OnTextSizeChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        valueView.setText(String.valueOf(progress));
        if (listener != null) listener.onTextSizeChanged(progress);
    }

    /**
     * Only value changes matter here, so touch start and stop do nothing.
     */
    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }

    public interface OnTextSizeChangeListener {
        void onTextSizeChanged(int size);
    }
}
