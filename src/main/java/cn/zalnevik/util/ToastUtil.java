/*
 * Shows either a plain system toast through the application context or a custom toast built from
 * the toast_notice layout, with the custom one's visible time given in seconds. Each overload
 * funnels into showToast or the three-argument showCustomToast. The custom path ends its toast
 * from a one-shot Timer.
 */
package cn.zalnevik.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.zalnevik.App;
import cn.zalnevik.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Toast统一管理类
 */
public class ToastUtil {


    /**
     * 长时间显示Toast
     */
    public static void showLongToast(int stringId) {
        showToast(Toast.LENGTH_LONG, App.getAppContext().getString(stringId));
    }

    /**
     * 长时间显示Toast
     */
    public static void showLongToast(String message) {
        showToast(Toast.LENGTH_LONG, message);
    }

    /**
     * 短时间显示Toast
     */
    public static void showShortToast(int stringId) {
        showToast(Toast.LENGTH_SHORT, App.getAppContext().getString(stringId));
    }

    /**
     * 短时间显示Toast
     */
    public static void showShortToast(String message) {
        showToast(Toast.LENGTH_SHORT, message);
    }

    /**
     * 显示自定义Toast，持续5秒
     */
    public static void showCustomToast(Context context, int stringId) {
        showCustomToast(context, context.getString(stringId), 5);
    }

    public static void showCustomToast(Context context, String message) {
        // A string message shows for 3 seconds, unlike the resource-id overload.
        showCustomToast(context, message, 3);
    }

    public static void showShortCustomToast(Context context, int message) {
        showCustomToast(context, context.getString(message), 3);
    }

    public static void showCustomToast2(Context context, int message) {
        // Takes the same 3-second path as showShortCustomToast.
        showShortCustomToast(context, message);
    }

    public static void showCustomToast(Context context, String message, int second) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.toast_notice, null);
        // mutate() gives this view its own drawable state, so the alpha of 159 out of 255 isn't
        // shared with other users of the same background.
        layout.getBackground().mutate().setAlpha(159);
        TextView text = (TextView) layout.findViewById(R.id.message);
        text.setText(message);
        final Toast toast = new Toast(context);
        // The long duration is requested, and the timer below can end the toast earlier.
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
        final Timer timer = new Timer();   //计时器
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The task cancels the toast and then its own Timer, which ends the timer's
                // background thread after this single run.
                toast.cancel();
                timer.cancel();
            }
        };
        // The delay is in milliseconds, so 3 seconds becomes 3000.
        timer.schedule(task, second * 1000); //延时
    }

    public static void showToast(int duration, String message) {
        Toast.makeText(App.getAppContext(), message, duration).show();
    }
}
