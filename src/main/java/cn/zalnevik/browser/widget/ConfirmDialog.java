/*
 * Yes/no confirmation dialog with a message, a toggleable check box row and ok and cancel buttons.
 * The constructor sets the content view, looks up the child views, sizes the content to 85% of the
 * screen width and binds clicks, in an order where each step needs the one before it. onClick
 * toggles the box when its row is tapped. ok reports the box state through
 * ConfirmListener.onConfirm and cancel calls onCancel, and both then dismiss the dialog.
 */
package cn.zalnevik.browser.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.browser.R;

public class ConfirmDialog extends Dialog implements View.OnClickListener {

	private LinearLayout contextView;
	private TextView messageText;
	private LinearLayout linearLayout;
	private CheckBox checkBox;
	private TextView ok;
	private TextView cancel;
	private ConfirmListener listener;
	private Context context;
	private View view;
	public ConfirmDialog(Context context) {
		this(context, 0, null);
	}

	private ConfirmDialog(Context context, int theme, View contentView) {
		// A theme of 0 selects R.style.dialog; the public constructor always passes 0 and a null
		// view, so it gets the default theme and the inflated R.layout.dialog.
		super(context, theme == 0 ? R.style.dialog : theme);
		view = contentView;
		this.context = context;
		if (contentView == null) {
			view = View.inflate(context, R.layout.dialog, null);
		}

		// findViews needs the content view to exist, applyWidth needs contextView found by
		// findViews, and bindListeners needs ok, cancel and the check row, so this order must be
		// kept.
		applyContentView();
		findViews();
		applyWidth();
		bindListeners();
	}

	private static int screenWidth(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		// The context must be an Activity; any other Context makes this cast throw
		// ClassCastException and the dialog cannot be built.
		Activity activity = (Activity) context;
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}

	private void applyContentView() {
		this.setContentView(view);
	}

	private void applyWidth() {
		LinearLayout contentView = contextView;
		// Width is 85% of the screen in pixels, truncated, so a 1080 px wide screen gives 1080 *
		// 0.85 = 918 px; the height wraps its content.
		double a = screenWidth(context);
		double b = 0.85;
		a *= b;
		contentView.setLayoutParams(new FrameLayout.LayoutParams((int) a, FrameLayout.LayoutParams.WRAP_CONTENT));
	}

	private void bindListeners() {
		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);
		linearLayout.setOnClickListener(this);
	}

	private void findViews() {
		contextView = (LinearLayout) view.findViewById(R.id.context_view);
		messageText = (TextView) view.findViewById(R.id.message_text);
		linearLayout = (LinearLayout) view.findViewById(R.id.layout_check_layout);
		checkBox = (CheckBox) view.findViewById(R.id.check_box);
		ok = (TextView) view.findViewById(R.id.ok);
		cancel = (TextView) view.findViewById(R.id.cancel);
	}

	public void setListener(ConfirmListener listener) {
		this.listener = listener;
	}

	public void setMessage(String message) {
		// The message is inserted as the format argument of R.string.confirm_indeed instead of
		// being shown as given.
		this.messageText.setText(context.getString(R.string.confirm_indeed, message));
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		// Tapping anywhere on the row flips the check box, so the user need not hit the box
		// itself.
		case R.id.layout_check_layout:
			boolean isChecked = checkBox.isChecked();
			checkBox.setChecked(!isChecked);
			break;
		case R.id.ok:
			// The box state is read at the moment ok is tapped; a listener must have been set,
			// because it is called without a null check.
			listener.onConfirm(checkBox.isChecked());
			dismiss();
			break;
		case R.id.cancel:
			listener.onCancel();
			dismiss();
			break;
		}
	}

	public interface ConfirmListener {

		void onCancel();

		void onConfirm(boolean checked);
	}
}
