/*
 * Shows a short message in a popup at the bottom of the screen, optionally with an action button,
 * and closes it after a countdown. Setters return this so calls can be chained, but showAt must
 * come last, since it reads the stored message and starts the timer. The button's action is parsed
 * from a JSON string; tapping it hands the callback string to BrowserCallback.runInPage and closes
 * the popup. The overridden dismiss cancels and clears the timer, so closing by hand, by tap or by
 * timeout all go through one path.
 */
package cn.zalnevik.browser.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.zalnevik.browser.R;
import cn.zalnevik.media.player.BrowserCallback;
import cn.zalnevik.util.NavigationBarUtil;
import cn.zalnevik.util.ScreenUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CountdownPopup extends PopupWindow {

	private View contentView;
	private Context context;
	private TextView message;
	private TextView button;
	CountDownTimer countDownTimer;
	private BrowserCallback listener;
	/**
	 * Default lifetime in seconds; showAt multiplies it by 1000, so 3 gives a 3000 ms countdown.
	 */
	private int seconds = 3;

	private String messageText;

	public CountdownPopup(Context context) {
		this.context = context;
		contentView = LayoutInflater.from(context).inflate(R.layout.alert_reminder, null);
		// mutate() keeps this alpha change from reaching other users of the same drawable; 255 * 5
		// / 8 is 159 in integer arithmetic, about 62% opacity.
		contentView.getBackground().mutate().setAlpha(255 * 5 / 8);
		message = (TextView) contentView.findViewById(R.id.message);
		button = (TextView) contentView.findViewById(R.id.button);
		setContentView(contentView);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置点击屏幕其他地方使弹出窗口消失
		setOutsideTouchable(true);
		// 设置是否可以获得焦点
		setFocusable(true);
		setBackgroundDrawable(new BitmapDrawable());
		setAnimationStyle(R.style.BottomPopAnim);
	}

	public CountdownPopup setSeconds(int seconds) {
		this.seconds = seconds;
		return this;
	}

	public CountdownPopup setListener(BrowserCallback listener) {
		this.listener = listener;
		return this;
	}

	/**
	 * Expects an object such as {"text": "Undo", "callback": "..."}. If either key is missing,
	 * getString throws before the button is shown, and the error is only printed, so the button
	 * keeps its layout state.
	 */
	public CountdownPopup setActionJson(String text) {
		if (text != null) {
			try {
				JSONObject jsonObject = new JSONObject(text);
				String btnText = jsonObject.getString("text");
				// Declared final so that the anonymous click listener can capture it.
				final String callback = jsonObject.getString("callback");
				button.setVisibility(View.VISIBLE);
				button.setText(btnText);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (listener != null) {
							listener.runInPage(callback);
						}
						// Dismisses even when no listener is set, so the button always closes the
						// popup.
						CountdownPopup.this.dismiss();
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return this;
	}

	public void showAt(View view) {
		// The message is applied only here, so setMessage or setMessageResource must be called
		// before showAt to take effect.
		message.setText(messageText);
		// onTick does nothing; only onFinish matters, and it closes the popup once seconds * 1000
		// ms have passed.
		countDownTimer = new CountDownTimer(seconds * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				dismiss();
			}
		};
		countDownTimer.start();
		// The popup sits 64 dp above the bottom, plus the offset NavigationBarUtil reports, so it
		// clears the navigation bar.
		this.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, ScreenUtil.dpToPixelSize(64f) + NavigationBarUtil.getNavigationBarOffset(context));
	}

	public CountdownPopup setMessageResource(int resId) {
		this.messageText = context.getString(resId);
		return this;
	}

	public CountdownPopup setMessage(String message) {
		this.messageText = message;
		return this;
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// Cancelling keeps a pending onFinish from calling dismiss again after a manual close.
		// Clearing the field lets a later showAt start a new timer.
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
	}
}
