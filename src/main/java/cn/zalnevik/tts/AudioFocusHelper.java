package cn.zalnevik.tts;

import android.content.Context;
import android.media.AudioManager;

/**
 * 请求音频焦点之前的准备
 */
public class AudioFocusHelper {

    /**
     * Puts the audio mode back to normal, so speech is not routed as a call when another app
     * left a communication mode set. SpeechService makes the focus request itself.
     */
    public static void prepare(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }
}
