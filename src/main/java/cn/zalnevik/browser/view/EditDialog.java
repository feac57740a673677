/*
 * Shows a dialog for editing a title, a URL and a color tag, and hands the three typed values to a
 * submit listener when confirm is tapped. The constructor inflates the layout, looks up its views,
 * sizes the content to 85% of the screen width and wires the buttons, in that order. Six color
 * markers each write a fixed color string into the tag field and put a check on themselves.
 * fillFields preloads all three fields from an item, and both cancel and confirm dismiss the
 * dialog.
 */
package cn.zalnevik.browser.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.browser.R;
import cn.zalnevik.media.player.BrowserCallback;
import cn.zalnevik.home.HomeItem;

public class EditDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private View contentView;
    private LinearLayout contentLayout;
    private EditText titleInput;
    private EditText urlInput;
    private EditText tagInput;
    private TextView cancelButton;
    private TextView confirmButton;

    private TextView colorMarker1;
    private TextView colorMarker2;
    private TextView colorMarker3;
    private TextView colorMarker4;
    private TextView colorMarker5;
    private TextView colorMarker6;
    private OnSubmitListener listener;

    private String selectedColor;

    /**
     * Delegates with theme 0 and no view, so the default dialog theme and the inflated default
     * layout are used.
     */
    public EditDialog(Context context, BrowserCallback controller) {
        this(context, 0, null);
    }

    private EditDialog(Context context, int themeResId, View view) {
        // A theme id of 0 selects the dialog theme from resources; any other id is used as given.
        super(context, themeResId == 0 ? R.style.DialogTheme : themeResId);
        this.contentView = view;
        this.context = context;

        // 如果没有传入布局视图，使用默认布局
        if (contentView == null) {
            contentView = View.inflate(context, R.layout.layout_edit, null);
        }
        // Order matters: setContentView must run before findViews, which finds the color markers
        // through the dialog itself, and applyDialogWidth and bindListeners both need the fields
        // that findViews fills.
        initContentView();
        findViews();
        applyDialogWidth();
        bindListeners();
    }

    private void initContentView() {
        setContentView(contentView);
    }

    private void applyDialogWidth() {
        int width = getScreenWidth(context);
        // The width is 85% of the screen width in pixels, truncated; for example 1080 px gives 918
        // px, while the height follows the content.
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
                (int) (width * 0.85), ViewGroup.LayoutParams.WRAP_CONTENT
        );
        contentLayout.setLayoutParams(params);
    }


    private static int getScreenWidth(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context)
                .getWindowManager()
                .getDefaultDisplay()
                .getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * Keeps the chosen color, shows it in the tag field, which is what confirm later submits, and
     * moves the check mark to the matching marker.
     */
    private void selectColor(String color) {
        selectedColor = color;
        tagInput.setText(color);
        updateColorMarker(color);
    }
    private void bindListeners() {
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        // Each marker maps to one fixed color string, and updateColorMarker compares against the
        // same strings, so a change to one here needs the same change there.
        colorMarker1.setOnClickListener(v -> selectColor("#00A2E8"));
        colorMarker2.setOnClickListener(v -> selectColor("#FF7F24"));
        colorMarker3.setOnClickListener(v -> selectColor("#3F48CC"));
        colorMarker4.setOnClickListener(v -> selectColor("#A349A4"));
        colorMarker5.setOnClickListener(v -> selectColor("#22B14C"));
        colorMarker6.setOnClickListener(v -> selectColor("#ED1C24"));
    }


    private void findViews() {
        contentLayout = contentView.findViewById(R.id.edit_content); // 用于控制宽度
        titleInput = contentView.findViewById(R.id.edit_title);
        urlInput = contentView.findViewById(R.id.edit_url);
        tagInput = contentView.findViewById(R.id.edit_tag);
        cancelButton = contentView.findViewById(R.id.cancel_button);
        confirmButton = contentView.findViewById(R.id.confirm_button);

        // These are found through the dialog window rather than contentView; both work because
        // contentView is already the dialog's content.
        colorMarker1 = this.findViewById(R.id.color_marker1);
        colorMarker2 = this.findViewById(R.id.color_marker2);
        colorMarker3 = this.findViewById(R.id.color_marker3);
        colorMarker4 = this.findViewById(R.id.color_marker4);
        colorMarker5 = this.findViewById(R.id.color_marker5);
        colorMarker6 = this.findViewById(R.id.color_marker6);
    }
    private void clearColorMarkers() {
        colorMarker1.setText("");
        colorMarker2.setText("");
        colorMarker3.setText("");
        colorMarker4.setText("");
        colorMarker5.setText("");
        colorMarker6.setText("");
    }

    private void updateColorMarker(String color) {
        // Clears all six marks first and then checks at most one; a color that matches none of the
        // strings, including null, leaves every marker empty.
        clearColorMarkers();
        if ("#00A2E8".equals(color)) {
            colorMarker1.setText("√");
        }else  if ("#FF7F24".equals(color)) {
            colorMarker2.setText("√");
        }else if ("#3F48CC".equals(color)) {
            colorMarker3.setText("√");
        }else    if ("#A349A4".equals(color)) {
            colorMarker4.setText("√");
        }else  if ("#22B14C".equals(color)) {
            colorMarker5.setText("√");
        }else  if ("#ED1C24".equals(color)) {
            colorMarker6.setText("√");
        }
    }
    public void setOnSubmitListener(OnSubmitListener listener) {
        this.listener = listener;
    }

    public void fillFields(HomeItem item) {
        titleInput.setText(item.title);
        urlInput.setText(item.url);
        // The item's icon string is taken as the current color, so an item whose icon is one of
        // the six colors shows that marker checked.
        selectedColor = item.icon;
        tagInput.setText(selectedColor);
        updateColorMarker(selectedColor);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_button:
                dismiss();
                break;
            case R.id.confirm_button:
                // Reads the fields as they are at tap time, so text typed into the tag field
                // overrides a marker choice; setOnSubmitListener must have been called first,
                // since the listener is used directly, and it receives the URL before the title.
                String url = urlInput.getText().toString();
                String title = titleInput.getText().toString();
                String tag = tagInput.getText().toString();
                listener.onSubmit(url, title, tag);
                dismiss();
                break;
        }
    }

    public interface OnSubmitListener {
        void onSubmit(String url, String title, String tag);
    }
}
