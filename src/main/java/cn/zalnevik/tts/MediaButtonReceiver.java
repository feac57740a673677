/*
 * Turns headset and media play/pause key presses into a "mediaButton" command for SpeechService.
 * The static handleMediaButton is shared by this broadcast receiver and by the service's media
 * session callback, so both paths filter keys the same way.
 */
package cn.zalnevik.tts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * 用于媒体按键事件的接收
 * <p>
 * 利用外部设备来控制听书的播放、暂停。
 */
public class MediaButtonReceiver extends BroadcastReceiver {
    public MediaButtonReceiver() {
    }

    /**
     * Forwards only while SpeechService.running is true, so a key press never starts the service
     * on its own.
     */
    private static void sendAction(Context context, String action) {
        if (SpeechService.running) {
            Intent intent = new Intent(context, SpeechService.class);
            intent.setAction(action);
            context.startService(intent);
        }
    }

    /**
     * 处理媒体按键事件，把按键转交给 SpeechService。
     * @param context 上下文
     * @param intent 广播 intent对象
     * @return 如果 intent 是 android.intent.action.MEDIA_BUTTON 且 KeyCode 是指定的值的按下事件，就返回 true
     */
    public static boolean handleMediaButton(Context context, Intent intent) {
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // A MEDIA_BUTTON intent without a key event is treated as unhandled.
            if (event == null) {
                return false;
            }
            int keyCode = event.getKeyCode();
            int keyAction = event.getAction();

            String action;

            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    action = "mediaButton";
                    break;
                default:
                    action = null;
                    break;
            }

            // Only the key-down half of a press is forwarded, so one press sends one command. True
            // is returned even when the service is not running and nothing is sent.
            if (action != null && keyAction == KeyEvent.ACTION_DOWN) {
                sendAction(context, action);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Aborting an ordered broadcast that was handled here keeps lower-priority receivers from
        // also acting on the same press.
        if (handleMediaButton(context, intent) && isOrderedBroadcast()) {
            abortBroadcast();
        }
    }
}
