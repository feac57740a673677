/*
 * Builds every view of a confirm dialog in code. It shows a card whose title, message, detail and
 * two input fields stay hidden until a setter gives them content. The buttons are cancel and OK,
 * plus an optional third. Button taps go to onClick, which reports to the ButtonListener and
 * ConfirmListener and then closes the dialog. A tap on the message can report to a LinkListener
 * instead. Callers configure the dialog through setters before showing it and read the inputs back
 * with getInputText and getPassword.
 */
package cn.zalnevik.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.ScreenUtil;

/**
 * 确认对话框: a title, a message, a detail text, up to two inputs and the cancel / OK buttons.
 * The inputs and texts stay hidden until one of their setters is called.
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private LinearLayout container;
    private TextView titleView, messageView, detailView;
    private EditText inputView, secondInputView;
    private TextView neutralButton, negativeButton, positiveButton;
    private ButtonListener buttonListener;
    private ConfirmListener confirmListener;
    private LinkListener linkListener;

    public ConfirmDialog(Context context) {
        // The style is read from the app's resources, and the given context is kept for building
        // views and resolving strings.
        super(context, R.style.AlertDialogTheme);
        this.context = context;
        // Must come before setContentView in initViews, since window features are fixed once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initViews();
    }

    /**
     * The card is 85% of the screen width; buttons are cancel and OK, right-aligned.
     */
    private void initViews() {
        int pad = ScreenUtil.dpToPixelSize(16);
        FrameLayout root = new FrameLayout(context);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        // The bottom padding is halved, since the buttons carry their own 12dp padding.
        container.setPadding(pad, pad, pad, pad / 2);
        addCard(root, container);

        // Views are appended in the order they are created, so the card shows title, message,
        // detail, first input, second input, then the button row.
        titleView = addText(18);
        messageView = addText(15);
        detailView = addText(14);
        inputView = new EditText(context);
        inputView.setVisibility(View.GONE);
        container.addView(inputView);
        secondInputView = new EditText(context);
        secondInputView.setVisibility(View.GONE);
        container.addView(secondInputView);

        LinearLayout buttons = new LinearLayout(context);
        // The row aligns to the end, so the buttons sit at the right edge in left-to-right
        // locales, in the order third button, cancel, OK.
        buttons.setGravity(Gravity.END);
        container.addView(buttons);
        // A text id of 0 leaves the button blank, and it stays hidden until setNeutralText is
        // called.
        neutralButton = addButton(buttons, 0);
        neutralButton.setVisibility(View.GONE);
        negativeButton = addButton(buttons, android.R.string.cancel);
        positiveButton = addButton(buttons, android.R.string.ok);
        setContentView(root);
    }

    /**
     * The dialogs' card: a rounded, night-aware background, 85% of the screen width inside root.
     */
    static void addCard(FrameLayout root, View card) {
        GradientDrawable background = new GradientDrawable();
        // The card colour is chosen once, when the dialog is built, so a theme change after that
        // does not recolour an open dialog.
        background.setColor(ThemeSettings.isNightMode() ? ResourceUtil.getColor(R.color.gray_32) : 0xffffffff);
        background.setCornerRadius(ScreenUtil.dpToPixelSize(4));
        card.setBackground(background);
        // Only the width is fixed, at 85% of the screen. The height follows the content.
        root.addView(card, new FrameLayout.LayoutParams((int) (ScreenUtil.getScreenWidth() * 0.85),
                FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    private TextView addText(int sizeSp) {
        TextView view = new TextView(context);
        view.setTextSize(sizeSp);
        // Text colour, like the card's colour, is read only once at construction.
        view.setTextColor(ResourceUtil.getNightAwareColor());
        view.setPadding(0, 0, 0, ScreenUtil.dpToPixelSize(8));
        view.setVisibility(View.GONE);
        container.addView(view);
        return view;
    }

    private TextView addButton(LinearLayout parent, int textId) {
        TextView button = new TextView(context);
        int pad = ScreenUtil.dpToPixelSize(12);
        button.setPadding(pad, pad, pad, pad);
        // Id 0 means no text, so the resource lookup is skipped for it.
        if (textId != 0) button.setText(textId);
        button.setTextColor(ResourceUtil.getThemeColor(true));
        button.setOnClickListener(this);
        parent.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    private static void showText(TextView view, CharSequence text) {
        view.setText(text);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * A type given without a class (e.g. a variation only) is taken as text.
     */
    private static void applyInputType(EditText input, int type) {
        // Example: TYPE_TEXT_VARIATION_PASSWORD alone has class bits of 0, so it becomes
        // TYPE_CLASS_TEXT with that variation. A type that already has a class, such as
        // TYPE_CLASS_NUMBER, is kept unchanged.
        if ((type & InputType.TYPE_MASK_CLASS) == 0) {
            type |= InputType.TYPE_CLASS_TEXT;
        }
        input.setInputType(type);
        input.setVisibility(View.VISIBLE);
    }

    @Override
    public void setTitle(int titleId) {
        // Shown in the card's own title view. The window title is turned off by FEATURE_NO_TITLE.
        showText(titleView, context.getString(titleId));
    }

    @Override
    public void setTitle(CharSequence title) {
        showText(titleView, title);
    }

    public void setMessage(int messageId) {
        showText(messageView, context.getString(messageId));
    }

    public void setMessage(String message) {
        showText(messageView, message);
    }

    public void setDetail(int detailId) {
        showText(detailView, context.getString(detailId));
    }

    public void setDetail(String detail) {
        showText(detailView, detail);
    }

    public void setInputText(String text) {
        inputView.setText(text);
        // Giving the input text, a hint or a type also makes it visible.
        inputView.setVisibility(View.VISIBLE);
    }

    public String getInputText() {
        // The text is read even while the input is hidden, so an input that was never shown
        // returns an empty string.
        return inputView.getText().toString();
    }

    public void setHint(int hintId) {
        inputView.setHint(hintId);
        inputView.setVisibility(View.VISIBLE);
    }

    public void setHint(String hint) {
        inputView.setHint(hint);
        inputView.setVisibility(View.VISIBLE);
    }

    public void setInputType(int type) {
        applyInputType(inputView, type);
    }

    public void setSecondHint(int hintId) {
        secondInputView.setHint(hintId);
        secondInputView.setVisibility(View.VISIBLE);
    }

    public void setSecondHint(String hint) {
        secondInputView.setHint(hint);
        secondInputView.setVisibility(View.VISIBLE);
    }

    public void setSecondInputType(int type) {
        applyInputType(secondInputView, type);
    }

    /**
     * The text of the second input.
     */
    public String getPassword() {
        // The second input's type is not set to a password type here. Callers pick it with
        // setSecondInputType.
        return secondInputView.getText().toString();
    }

    public void setPositiveText(int textId) {
        positiveButton.setText(textId);
    }

    public void setPositiveText(String text) {
        positiveButton.setText(text);
    }

    public void setNegativeText(int textId) {
        negativeButton.setText(textId);
    }

    public void setNegativeText(String text) {
        negativeButton.setText(text);
    }

    /**
     * The third button, reported as onNeutral, is shown only once it has a text.
     */
    public void setNeutralText(int textId) {
        neutralButton.setText(textId);
        neutralButton.setVisibility(View.VISIBLE);
    }

    /**
     * Only the OK button is shown.
     */
    public void setSingleButton() {
        // Only the cancel button is hidden here. The third button keeps its own visibility.
        negativeButton.setVisibility(View.GONE);
    }

    public void setButtonListener(ButtonListener listener) {
        this.buttonListener = listener;
    }

    public void setConfirmListener(ConfirmListener listener) {
        this.confirmListener = listener;
    }

    /**
     * The message becomes the link: tapping it reports to the listener.
     */
    public void setLinkListener(LinkListener listener) {
        this.linkListener = listener;
        // The message view only receives click events once this is called. Before that, tapping it
        // does nothing.
        messageView.setOnClickListener(this);
    }

    /**
     * OK reports to both listeners, cancel and the third button to the button listener; each
     * then closes the dialog. Either listener may be unset.
     */
    @Override
    public void onClick(View view) {
        if (view == messageView) {
            if (linkListener != null) linkListener.onLinkClick();
            // Returns before dismiss, so tapping the link leaves the dialog open.
            return;
        }
        if (view == positiveButton) {
            // The button listener is called before the confirm listener.
            if (buttonListener != null) buttonListener.onPositive();
            if (confirmListener != null) confirmListener.onConfirm();
        } else if (view == negativeButton) {
            if (buttonListener != null) buttonListener.onNegative();
        } else if (view == neutralButton) {
            if (buttonListener != null) buttonListener.onNeutral();
        }
        // The dialog closes even when no listener is set.
        dismiss();
    }

    /**
     * One callback per button. onNeutral is only called once setNeutralText has made the third
     * button visible.
     */
    public interface ButtonListener {
        void onPositive();

        void onNegative();

        void onNeutral();
    }

    /**
     * For callers that only care about OK.
     */
    public interface ConfirmListener {
        void onConfirm();
    }

    public interface LinkListener {
        void onLinkClick();
    }
}
