/*
 * Dialog that shows a file size, lets the user edit a file name and can add the file's address to
 * the ad-block rules. The constructor sets the content view, looks up the child views, sizes the
 * container to 85% of the screen width and hooks the three buttons, in that order because each
 * later step uses views found earlier. setData stores the candidate URLs and fills the name and
 * size. Confirm hands off to OnConfirmListener, which can read the edited name through
 * getInputText, the extra button files a rule, and each of the three buttons closes the dialog.
 */
package cn.zalnevik.browser.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.adblock.AdBlockRules;
import cn.zalnevik.browser.pro.R;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.ToastUtil;

/**
 * 显示文件大小并可以重命名文件名的对话框
 */
public class UrlActionDialog extends Dialog implements View.OnClickListener {

    private View view;
    private Context context;
    private String url;
    private String originalUrl;
    /**
     * When true, url takes priority over the other two addresses when choosing what to block.
     */
    private boolean hasUrl;
    private String fallbackUrl;
    private OnConfirmListener listener;
    private LinearLayout container;
    private TextView messageView;
    private EditText inputView;
    private TextView cancelButton;
    private TextView confirmButton;
    private TextView extraButton;

    public UrlActionDialog(Context context) {
        this(context, 0, null);
    }

    public UrlActionDialog(Context context, int themeResId, View view) {
        super(context, themeResId == 0 ? R.style.common_dialog : themeResId);
        this.view = view;
        this.context = context;
        if (view == null) {
            this.view = View.inflate(context, R.layout.dlg_filename_set, null);
        }
        this.initView();
        this.bindViews();
        this.adjustWidth();
        this.bindListeners();
    }

    /**
     * 获取屏幕宽度。
     */
    private static int getScreenWidth(Context context) {
        // Requires an Activity context, as it is cast to one.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * 去掉查询参数后加入广告过滤规则
     */
    private void addUrl(String copyUrl) {
        // Everything from the first '?' on is dropped, e.g. a/b.js?x=1 becomes a/b.js; with no
        // '?', or one at index 0, the string is kept whole.
        int index = copyUrl.indexOf("?");
        String rule = index > 0 ? copyUrl.substring(0, index) : copyUrl;
        AdBlockRules.getInstance().addRuleSimple(rule);
    }

    private void copyUrl() {
        String copyUrl;
        // Priority is url when hasUrl is set and url is non-null, else fallbackUrl if non-null,
        // else originalUrl, using the values setData last received.
        if (hasUrl && url != null) {
            copyUrl = url;
        } else if (fallbackUrl != null) {
            copyUrl = fallbackUrl;
        } else {
            copyUrl = originalUrl;
        }
        addUrl(copyUrl);
        ToastUtil.showCustomToast2(context, R.string.add_to_adblock);
    }

    private void initView() {
        this.setContentView(this.view);
    }

    /**
     * 调整对话框宽度
     */
    private void adjustWidth() {
        // container comes from bindViews, so this must run after it. Example: a 720 px wide screen
        // gives a 612 px container.
        container.setLayoutParams(new FrameLayout.LayoutParams((int) (getScreenWidth(context) * 0.85), LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private void bindListeners() {
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        extraButton.setOnClickListener(this);
    }

    private void bindViews() {
        container = (LinearLayout) view.findViewById(R.id.filename_container);
        messageView = (TextView) view.findViewById(R.id.trans_port);
        inputView = (EditText) view.findViewById(R.id.filename_input);
        cancelButton = (TextView) view.findViewById(R.id.filename_cancel);
        confirmButton = (TextView) view.findViewById(R.id.filename_confirm);
        extraButton = (TextView) view.findViewById(R.id.filename_extra);
    }

    public String getInputText() {
        return inputView.getText().toString();
    }

    public void setConfirmListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    /**
     * 设置数据:刷新输入文件名框的文本并显示文件大小
     */
    public void setData(String url, boolean hasUrl, String fallbackUrl, String originalUrl, String filename, long length) {
        this.url = url;
        this.hasUrl = hasUrl;
        this.fallbackUrl = fallbackUrl;
        this.originalUrl = originalUrl;
        // selectAll highlights the name so that typing replaces it at once.
        inputView.setText(filename);
        inputView.selectAll();
        String lenStr = FileUtils.formatFileSize(length);
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(ResourceUtil.getFormattedString(R.string.file_size_hint, lenStr));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.filename_cancel:
                break;
            case R.id.filename_confirm:
                // setConfirmListener must be called before the dialog is shown, since the listener
                // is invoked directly here.
                listener.onConfirm();
                break;
            case R.id.filename_extra:
                copyUrl();
                break;
            // Taps on other views return without closing the dialog.
            default:
                return;
        }
        this.dismiss();
    }

    /**
     * 确认操作的监听器接口
     */
    public interface OnConfirmListener {
        void onConfirm();
    }
}
