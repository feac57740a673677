/*
 * Builds a scrollable form entirely in code. The form has a title, five label and single-line
 * input pairs and a signed-number priority pair, stacked in one vertical container in the order
 * they are created, followed by a row with Cancel and OK. Subclasses change the protected labels
 * and inputs directly and reveal groups with setVisible, while callers fill and read fields
 * through the value setters and getters. Either button dismisses the dialog, but only OK calls the
 * SaveListener first, so the listener can still read every input.
 */
package cn.zalnevik.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.ScreenUtil;

/**
 * 规则编辑对话框: up to five labelled text fields and a priority field. The second field, the
 * fourth and fifth (optional) fields and the priority field stay hidden until shown; hidden fields
 * keep the values they were given. Save reports to the SaveListener and closes the dialog.
 */
public class EditDialog extends Dialog implements View.OnClickListener {
    /**
     * Every child view and helper in initViews is built with this context.
     */
    protected Context context;
    /**
     * newLabel and newInput append to this container, so the order of creation is the order on
     * screen. The container must exist before the first newLabel call.
     */
    private LinearLayout container;
    private TextView titleView;
    protected TextView firstLabel, secondLabel, thirdLabel, fourthLabel, fifthLabel;
    protected EditText firstInput, secondInput, thirdInput, fourthInput, fifthInput;
    private TextView priorityLabel;
    private EditText priorityInput;
    private TextView cancelButton, saveButton;
    private SaveListener saveListener;

    public EditDialog(Context context) {
        super(context, R.style.AlertDialogTheme);
        this.context = context;
        // Android requires window features to be requested before setContentView, which initViews
        // calls. Swapping these two lines would throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initViews();
    }

    private void initViews() {
        int pad = ScreenUtil.dpToPixelSize(16);
        FrameLayout root = new FrameLayout(context);
        ScrollView scroll = new ScrollView(context);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        // Only the bottom padding is halved, so with 16dp it is 8dp. The button row below carries
        // its own 12dp padding.
        container.setPadding(pad, pad, pad, pad / 2);
        // The container sits inside the ScrollView, and the ScrollView, not the container, is
        // handed to addCard with the root. This lets a tall form scroll inside the card.
        scroll.addView(container);
        ConfirmDialog.addCard(root, scroll);

        // The title is the first child, so it stays on top. It uses 18sp against 14sp for the
        // field labels.
        titleView = newLabel(18);
        firstLabel = newLabel(14);
        firstInput = newInput();
        secondLabel = newLabel(14);
        secondInput = newInput();
        thirdLabel = newLabel(14);
        thirdInput = newInput();
        fourthLabel = newLabel(14);
        fourthInput = newInput();
        fifthLabel = newLabel(14);
        fifthInput = newInput();
        priorityLabel = newLabel(14);
        priorityLabel.setText("优先级");
        priorityInput = newInput();
        // The signed flag lets the keyboard enter negative priorities such as -3. getPriority
        // still guards against text it cannot parse.
        priorityInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        fourthLabel.setText("网址");
        fifthLabel.setText("备注");
        // GONE views take no space in the layout but keep their text. Values set while a field is
        // hidden are still returned by its getter.
        setVisible(View.GONE, secondLabel, secondInput, fourthLabel, fourthInput, fifthLabel, fifthInput,
                priorityLabel, priorityInput);

        // The button row is added after every field, so it is always the last child. END gravity
        // puts it at the trailing edge.
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        container.addView(buttons);
        // Cancel is created first, so it sits before OK in the row. Both share this dialog as
        // click listener.
        cancelButton = newButton(buttons, android.R.string.cancel);
        saveButton = newButton(buttons, android.R.string.ok);
        setContentView(root);
    }

    /**
     * setTextSize(float) is in sp. Each label gets 6dp of top padding to separate it from the
     * input above.
     */
    private TextView newLabel(int sizeSp) {
        TextView view = new TextView(context);
        view.setTextSize(sizeSp);
        view.setTextColor(ResourceUtil.getNightAwareColor());
        view.setPadding(0, ScreenUtil.dpToPixelSize(6), 0, 0);
        container.addView(view);
        return view;
    }

    /**
     * Inputs are single line and fill the container's width.
     */
    private EditText newInput() {
        EditText input = new EditText(context);
        input.setSingleLine(true);
        container.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return input;
    }

    /**
     * The buttons are plain TextViews. onClick tells them apart by identity against saveButton.
     */
    private TextView newButton(LinearLayout parent, int textId) {
        TextView button = new TextView(context);
        int pad = ScreenUtil.dpToPixelSize(12);
        button.setPadding(pad, pad, pad, pad);
        button.setText(textId);
        button.setTextColor(ResourceUtil.getThemeColor(true));
        button.setOnClickListener(this);
        parent.addView(button);
        return button;
    }

    /**
     * The method is protected static and takes varargs, so subclasses can show or hide a whole
     * label and input group in one call.
     */
    protected static void setVisible(int visibility, View... views) {
        for (View view : views) {
            view.setVisibility(visibility);
        }
    }

    /**
     * FEATURE_NO_TITLE removes the window title, so both setTitle overloads write into the custom
     * titleView instead.
     */
    @Override
    public void setTitle(int titleId) {
        titleView.setText(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    /**
     * There are label setters only for the first three fields. The fourth and fifth labels are
     * preset in initViews, and subclasses reach them through the protected fields.
     */
    public void setFirstLabel(int labelId) {
        firstLabel.setText(labelId);
    }

    public void setSecondLabel(int labelId) {
        secondLabel.setText(labelId);
    }

    public void setThirdLabel(int labelId) {
        thirdLabel.setText(labelId);
    }

    public void setFirstValue(String value) {
        firstInput.setText(value);
    }

    public void setSecondValue(String value) {
        secondInput.setText(value);
    }

    public void setThirdValue(String value) {
        thirdInput.setText(value);
    }

    public void setFourthValue(String value) {
        fourthInput.setText(value);
    }

    public void setFifthValue(String value) {
        fifthInput.setText(value);
    }

    /**
     * Returns the live text, even when the field is hidden.
     */
    public String getFirstValue() {
        return firstInput.getText().toString();
    }

    public String getSecondValue() {
        return secondInput.getText().toString();
    }

    public String getThirdValue() {
        return thirdInput.getText().toString();
    }

    public String getFourthValue() {
        return fourthInput.getText().toString();
    }

    public String getFifthValue() {
        return fifthInput.getText().toString();
    }

    /**
     * Nothing in this class hides the second field again once it is shown.
     */
    public void showSecondField() {
        setVisible(View.VISIBLE, secondLabel, secondInput);
    }

    /**
     * Shows the fourth and fifth fields.
     */
    public void showOptionalField() {
        setVisible(View.VISIBLE, fourthLabel, fourthInput, fifthLabel, fifthInput);
    }

    public void showPriorityField() {
        setVisible(View.VISIBLE, priorityLabel, priorityInput);
    }

    public void setPriority(int priority) {
        priorityInput.setText(String.valueOf(priority));
    }

    /**
     * An empty or unreadable entry counts as 0.
     */
    public int getPriority() {
        // The text is trimmed first, so " 7 " gives 7.
        String text = priorityInput.getText().toString().trim();
        if (TextUtils.isEmpty(text)) return 0;
        try {
            // A value beyond the int range, such as 9999999999, throws NumberFormatException and
            // so also yields 0.
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * null is accepted, and then OK only closes the dialog.
     */
    public void setSaveListener(SaveListener listener) {
        this.saveListener = listener;
    }

    @Override
    public void onClick(View view) {
        // Cancel, or OK with no listener, skips straight to dismiss.
        if (view == saveButton && saveListener != null) {
            saveListener.onSave();
        }
        // dismiss runs after onSave, so the listener reads the fields while the dialog is still
        // showing.
        dismiss();
    }

    /**
     * onSave carries no values. The listener pulls them through the getters or getPriority.
     */
    public interface SaveListener {
        void onSave();
    }
}
