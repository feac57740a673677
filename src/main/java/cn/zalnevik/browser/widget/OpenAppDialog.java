package cn.zalnevik.browser.widget;

import android.content.Context;
import android.widget.CheckBox;

import cn.zalnevik.browser.R;

/**
 * ConfirmDialog asking whether to open a page's link in the named app. Ok opens it; cancel
 * refuses, and the check box then tells whether to refuse for good.
 */
public class OpenAppDialog extends ConfirmDialog {

	public OpenAppDialog(Context context) {
		super(context);
	}

	public void setListener(final ConfirmListener listener) {
		setListener(new ConfirmDialog.ConfirmListener() {
			@Override
			public void onCancel() {
				CheckBox checkBox = findViewById(R.id.check_box);
				listener.onRefuse(checkBox.isChecked());
			}

			@Override
			public void onConfirm(boolean checked) {
				listener.onOpen();
			}
		});
	}

	public interface ConfirmListener {

		void onOpen();

		void onRefuse(boolean checked);
	}
}
