/*
 * Speaks text aloud with the platform TextToSpeech engine, as a started service driven by intents.
 * Static send helpers and MediaButtonReceiver start it with an action string, and onStartCommand
 * dispatches it to start, pause, resume, finish, timer, rate or media-button handling. Text is
 * split on "@" and queued from currentIndex, which onDone advances, so resume re-queues from the
 * piece that was interrupted. The flags initialized, idle and paused decide whether speak queues
 * anything; idle is true while speech is queued. A bound client registers a SpeechCallback to
 * receive state codes, timer minutes and engine problems, while a media session and audio focus
 * requests tie playback to system media controls.
 */
package cn.zalnevik.tts;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import cn.zalnevik.R;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 用于文字的朗读播放
 */
public class SpeechService extends Service {
    private static final String TAG = SpeechService.class.getSimpleName();

    /**
     * Set true by startSpeaking and false in onDestroy. sendDone and MediaButtonReceiver read it
     * so they don't start the service just to stop or toggle it.
     */
    public static Boolean running = false;
    /**
     * Static, so once checkEngine picks a replacement engine, later instances create their
     * TextToSpeech with it directly and skip the switch.
     */
    private static String engineName = null;

    /**
     * Computed once in onCreate by checkEngine; when it is true and a callback is set, speak
     * reports onNoEngine and stops the service.
     */
    private boolean noEngine = false;

    /**
     * 引擎是否已经初始化完成的标志
     */
    private Boolean initialized = false;

    /**
     * 当前引擎的状态
     */
    private Boolean idle = true;

    /**
     * 引擎是否已经暂停
     */
    private Boolean paused = false;

    /**
     * Separates a countdown that reached zero, which finishes the service, from a zero value when
     * no countdown ran, which does nothing.
     */
    private boolean timerRunning;

    /**
     * Minutes left on the sleep timer, 0 when none; reported through onTimer.
     */
    private int timerMinutes = 0;

    private AudioManager audioManager;

    private TextToSpeech tts;
    private AudioFocusListener focusListener;
    private SpeechCallback callback;
    private AudioFocusRequest focusRequest;
    private MediaSessionCompat mediaSession;
    private Timer timer;

    /**
     * 需要播放的文字内容，已去掉省略号
     */
    private String text;

    /**
     * 当前播放文字片段的索引，文字按 @ 分割成多个片段逐段播放
     */
    private int currentIndex;

    /**
     * 文字片段的总数量
     */
    private int totalCount;

    /**
     * Each bind returns a new LocalBinder; clients call getService on it to reach this instance,
     * for example to call setCallback.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    public class LocalBinder extends Binder {

        public SpeechService getService() {
            return SpeechService.this;
        }
    }

    public SpeechService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The engine must be created first because checkEngine calls tts.getEngines; its init
        // result arrives later through InitCallback.
        tts = new TextToSpeech(this, new InitCallback(),
                engineName);
        // The listener must exist before buildAudioFocusRequest embeds it in the request.
        focusListener = new AudioFocusListener();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (VERSION.SDK_INT >= 26) {
            buildAudioFocusRequest();
        }
        // setupMediaSession must run before updatePlaybackState, which dereferences mediaSession.
        setupMediaSession();
        mediaSession.setActive(true);
        updatePlaybackState();
        notifyTimerChanged();

        noEngine = checkEngine();
        // From API 26 the service runs in the foreground with notification id 1 on a
        // high-importance channel named TTS; on older versions no notification is posted.
        if (VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            String NOTIFICATION_CHANNEL_ID = "TTS";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setShowBadge(true);
            notificationChannel.setDescription("Meta Browser TTS Service");
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
            Notification.Builder builder = new Notification.Builder(this)
                    .setChannelId(NOTIFICATION_CHANNEL_ID)
                    .setContentTitle("Meta Browser")
                    .setContentText("Speeching...")
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
            Notification notification = builder.build();
            startForeground(1, notification);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // running is cleared and the timer cancelled first, so no further updateTimer intent comes
        // from this instance's Timer after teardown.
        running = false;
        cancelTimer();
        shutdownTts();
        releaseMediaSession();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 服务被系统重启时 intent 可能为空
        if (intent == null || intent.getAction() == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        // Unknown actions are ignored; every path returns the superclass's default start mode.
        switch (intent.getAction()) {
            case "startService":
                String content = intent.getStringExtra("content");
                // When the extra is true, speaking always restarts with the new text. Otherwise it
                // restarts only while speaking (idle is true then); when paused the text is only
                // stored for the next speak.
                Boolean mark = intent.getBooleanExtra("speechButton", false);
                startSpeaking(content, mark);
                break;
            case "pauseService":
                pauseSpeaking(true);
                break;
            case "resumeService":
                resumeSpeaking();
                break;
            case "doneService":
                finishService();
                break;
            case "updateTimer":
                // A missing extra reads as 0; -1 is the decrement signal sent by the service's own
                // Timer.
                int minute = intent.getIntExtra("minute", 0);
                onTimerTick(minute);
                break;
            case "speedRate":
                // A missing extra reads as a rate of 1.0.
                float speed = intent.getFloatExtra("speed", 1f);
                setSpeed(speed);
                break;
            case "mediaButton":
                onMediaButton();
                break;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * setSpeechRate only affects utterances queued afterwards, so the pause and resume re-queue
     * the remaining pieces at the new rate. The callback sees state 2, then 1 when speaking
     * restarts.
     */
    private void setSpeed(float speed) {
        if (tts != null) {
            tts.setSpeechRate(speed);
            pauseSpeaking(true);
            resumeSpeaking();
        }
    }

    /**
     * Example: with a 10-minute timer, each -1 tick lowers timerMinutes to 9, 8 and so on,
     * reporting each value. The tick that reaches 0 cancels the timer and finishes the service. A
     * value above 60 clears the timer and reports 0 instead.
     */
    private void onTimerTick(int minutes) {
        if (minutes == -1) {
            minutes = timerMinutes - 1;
        }
        timerMinutes = minutes;
        if (timerMinutes > 60) {
            // timer超过60分钟，闹钟取消
            timerRunning = false;
            cancelTimer();
            timerMinutes = 0;
            notifyTimerChanged();
        } else if (timerMinutes <= 0) {
            // 闹钟或已播报时间到后，完成服务
            if (timerRunning) {
                cancelTimer();
                finishService();
            }
        } else {
            // 闹钟的工作
            timerRunning = true;
            notifyTimerChanged();
            // startTimer does nothing if a Timer already exists, so repeated ticks keep the single
            // schedule.
            startTimer();
        }
    }

    /**
     * Builds an explicit intent; startService creates the service if it isn't running, because
     * only sendDone checks running first.
     */
    public static void sendPause(Context context) {
        Intent intent = new Intent(context, SpeechService.class);
        intent.setAction("pauseService");
        context.startService(intent);
    }

    public static void sendSpeed(Context context, float speed) {
        Intent intent = new Intent(context, SpeechService.class);
        intent.setAction("speedRate");
        intent.putExtra("speed", speed);
        context.startService(intent);
    }

    public static void sendTimer(Context context, int minute) {
        Intent intent = new Intent(context, SpeechService.class);
        intent.setAction("updateTimer");
        intent.putExtra("minute", minute);
        context.startService(intent);
    }

    /**
     * isPause false is used for transient focus loss: speech stops but paused stays false, so the
     * later focus gain resumes it. tts.stop drops every queued piece while currentIndex keeps the
     * position. idle is cleared before updatePlaybackState so the session reports PAUSED.
     */
    private void pauseSpeaking(Boolean isPause) {
        paused = isPause;
        idle = false;
        notifyTimerChanged();
        updatePlaybackState();
        tts.stop();
        if (isPause && callback != null) {
            callback.onStateChanged(2);
        }
    }

    /**
     * currentIndex resets to 0 even when the text is only stored, so the next speak starts from
     * its first piece; null content stops the service.
     */
    private void startSpeaking(String tempText, Boolean isPause) {
        if (tempText == null) {
            stopSelf();
            return;
        }
        currentIndex = 0;
        text = tempText.replace("……", "");
        running = true;
        if (isPause || idle) {
            idle = false;
            paused = false;
            speak();
        }
    }

    public static void sendResume(Context context) {
        Intent intent = new Intent(context, SpeechService.class);
        intent.setAction("resumeService");
        context.startService(intent);
    }

    /**
     * Toggles on the paused flag. After a transient focus loss, where paused stays false, a key
     * press therefore pauses rather than resumes.
     */
    private void onMediaButton() {
        if (paused) {
            resumeSpeaking();
        } else {
            pauseSpeaking(true);
        }
    }

    /**
     * Sends only while running is true, so a stop request never creates the service.
     */
    public static void sendDone(Context context) {
        if(running) {
            Intent intent = new Intent(context, SpeechService.class);
            intent.setAction("doneService");
            context.startService(intent);
        }
    }

    /**
     * 终止计时器的工作
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * A second call returns at the null check, because tts is nulled after shutdown.
     */
    private void shutdownTts() {
        if (tts == null) {
            return;
        }
        tts.stop();
        tts.shutdown();
        tts = null;
    }

    /**
     * TTS引擎初始化的回调类
     */
    private final class InitCallback implements TextToSpeech.OnInitListener {

        @Override
        public void onInit(int result) {
            if (result == TextToSpeech.SUCCESS) {
                tts.setOnUtteranceProgressListener(new UtteranceCallback());
                initialized = true;
                speak();
            } else if (callback != null) {
                callback.onInitFailed();
                finishService();
            }
        }

    }

    /**
     * 朗读开始、出错或者完成后回调
     */
    private class UtteranceCallback extends UtteranceProgressListener {

        @Override
        public void onDone(String s) {
            // All pieces share one utterance id, so completions are counted rather than matched.
            // For "a@b@c", the third onDone makes currentIndex 3, equal to totalCount, and
            // onSpeechDone fires.
            currentIndex++;
            if (currentIndex == totalCount && callback!=null) {
                callback.onSpeechDone();
            }
        }

        @Override
        public void onError(String s) {
            // An engine error is handled like a user pause, and currentIndex is kept, so resume
            // retries the failed piece.
            pauseSpeaking(true);
            if (callback != null) {
                callback.onStateChanged(2);
            }
        }

        @Override
        public void onStart(String s) {
            // Refreshes the session as each piece starts, publishing the current currentIndex as
            // the playback position.
            updatePlaybackState();
        }
    }

    /**
     * 终止服务并通知
     */
    private void finishService() {
        // stopSelf leads to onDestroy, which releases the engine and session; the callback still
        // receives state 0 and onFinish from this method.
        cancelTimer();
        stopSelf();
        if (callback != null) {
            callback.onStateChanged(0);
            callback.onFinish();
        }
    }

    /**
     * Called only on API 26 and up. Delayed gain is accepted: a delayed grant makes
     * requestAudioFocus return false, and the later AUDIOFOCUS_GAIN callback resumes speaking.
     */
    private void buildAudioFocusRequest() {
        AudioAttributes build = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        focusRequest = new AudioFocusRequest
                .Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(build)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(focusListener)
                .build();
    }

    private void setupMediaSession() {
        // Media key presses reach MediaButtonReceiver through this component and PendingIntent;
        // FLAG_IMMUTABLE meets the mutability flag recent Android versions require.
        ComponentName mbr = new ComponentName(this.getPackageName(), MediaButtonReceiver.class.getName());
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setComponent(mbr);
        PendingIntent mediaKeyPendingIntent = PendingIntent
                .getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mediaSession = new MediaSessionCompat(this, TAG, mbr, mediaKeyPendingIntent);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Keys delivered through the session use the same filter as the broadcast path and come
        // back to this service as a mediaButton intent.
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                return MediaButtonReceiver.handleMediaButton(SpeechService.this, mediaButtonEvent);
            }
        });
        mediaSession.setMediaButtonReceiver(mediaKeyPendingIntent);
    }

    class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Transient loss pauses with isPause false so that gain can resume. Other focus
            // changes, including permanent loss and ducking, are ignored, and a user pause sets
            // paused, which blocks both branches.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (!paused) {
                        pauseSpeaking(false);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (!paused) {
                        resumeSpeaking();
                    }
                    break;
            }
        }
    }

    /**
     * Only AUDIOFOCUS_REQUEST_GRANTED counts; failed or delayed requests return false, and speak
     * then queues nothing.
     */
    private boolean requestAudioFocus() {
        AudioFocusHelper.prepare(this);
        int audioFocus;
        if (VERSION.SDK_INT >= 26) {
            audioFocus = audioManager.requestAudioFocus(focusRequest);
        } else {
            audioFocus = audioManager.requestAudioFocus(focusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
        return audioFocus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Re-runs onTimerTick with the current minutes to restore the countdown state. speak queues
     * only while idle is false, so resuming while already speaking adds nothing.
     */
    private void resumeSpeaking() {
        onTimerTick(timerMinutes);
        paused = false;
        speak();
    }

    /**
     * The first tick fires one minute after scheduling, then every minute. Ticks are skipped while
     * paused, so paused time doesn't count down. Each tick goes through startService, so
     * onTimerTick runs on the main thread rather than the Timer thread.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    if (!paused) {
                        Intent intent = new Intent(getApplicationContext(),
                                SpeechService.class);
                        intent.setAction("updateTimer");
                        intent.putExtra("minute", -1);
                        startService(intent);
                    }
                }
            }, 1000 * 60, 1000 * 60);
        }
    }

    /**
     * The callback is cleared before release so no key event reaches a released session; focus is
     * abandoned through the listener form on every API level.
     */
    private void releaseMediaSession() {
        if (mediaSession != null) {
            mediaSession.setCallback((MediaSessionCompat.Callback) null);
            mediaSession.setActive(false);
            mediaSession.release();
        }
        audioManager.abandonAudioFocus(focusListener);
    }

    private void updatePlaybackState() {
        MediaSessionCompat mMediaSession = mediaSession;
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
        builder.setActions(PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SEEK_TO
                | PlaybackStateCompat.ACTION_PLAY_PAUSE);

        // idle true means speech is queued and maps to PLAYING; the piece index is reported as the
        // position, at speed 1.
        int state = idle? PlaybackStateCompat.STATE_PLAYING: PlaybackStateCompat.STATE_PAUSED;
        builder.setState(state, currentIndex, 1);
        mMediaSession.setPlaybackState(builder.build());
    }

    /**
     * Does nothing until setCallback has been called.
     */
    private void notifyTimerChanged() {
        if (callback == null) {
            return;
        }
        callback.onTimer(this.timerMinutes);
    }

    public void setCallback(SpeechCallback callback) {
        this.callback = callback;
    }

    /**
     * 检测是否缺少可用的朗读引擎
     * @return true，没有可用的引擎，false，有可用的引擎
     */
    public boolean checkEngine() {
        // Returns true when there is no engine, or when the only engine is com.svox.pico and the
        // default locale language is zh. With two or more engines and none chosen yet, a default
        // of com.svox.pico is replaced: the current engine is shut down and a new one is created
        // for the second listed engine, whose InitCallback later completes initialization.
        List<TextToSpeech.EngineInfo> engines = tts.getEngines();
        if (engines.size() == 0) {
            return true;
        }
        if (engines.size() == 1) {
            if ("zh".equals(Locale.getDefault().getLanguage()) && "com.svox.pico".equals(engines.get(0).name)) {
                return true;
            }
            return false;
        }

        if (engineName == null) {
            if ("com.svox.pico".equals(tts.getDefaultEngine())) {
                tts.stop();
                tts.shutdown();
                engineName = engines.get(1).name;
                tts = new TextToSpeech(this, new InitCallback(),
                        engineName);
            }
        }
        return false;
    }
    
    public void speak() {

        // 判断引擎是否可用
        if (noEngine && callback != null) {
            callback.onNoEngine();
            stopSelf();
            return;
        }
        // 判断文字是否存在
        if (text == null) {
            stopSelf();
            return;
        }
        // requestAudioFocus runs only after the first two checks pass; idle flips from false to
        // true here, marking speech as queued.
        if (initialized && !idle && requestAudioFocus()) {
            idle = !idle;
            if (callback != null) {
                callback.onStateChanged(1);
            }
            notifyTimerChanged();
            // String.split drops trailing empty strings, so "a@b@" yields two pieces, while a
            // leading @ yields an empty first piece.
            String[] texts = text.split("@");
            totalCount = texts.length;
            HashMap<String, String> params = new HashMap<>();
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
                    "content");
            for (int i = currentIndex; i < totalCount; i++) {
                int sdkInt = VERSION.SDK_INT;
                // Index 0 flushes anything queued and later pieces append. On resume, the first
                // piece queued uses QUEUE_ADD; pauseSpeaking has already emptied the queue with
                // tts.stop.
                if (i == 0) {
                    if (sdkInt >= VERSION_CODES.LOLLIPOP) {
                        tts.speak(texts[i], TextToSpeech.QUEUE_FLUSH, null,
                                "content");
                    } else {
                        tts.speak(texts[i], TextToSpeech.QUEUE_FLUSH,
                                params);
                    }
                } else {
                    if (sdkInt >= VERSION_CODES.LOLLIPOP) {
                        tts.speak(texts[i], TextToSpeech.QUEUE_ADD, null,
                                "content");
                    } else {
                        tts.speak(texts[i], TextToSpeech.QUEUE_ADD,
                                params);
                    }
                }
            }
        }
    }

    /**
     * onStateChanged receives 1 when speak starts queueing, 2 on a pause or engine error, and 0
     * when the service finishes.
     */
    public interface SpeechCallback {

        /**
         * 引擎初始化失败
         */
        void onInitFailed();

        /**
         * 服务结束
         */
        void onFinish();

        /**
         * 听书结束
         */
        void onSpeechDone();

        /**
         * 计时器更新
         * @param minutes 倒计时的分钟数
         */
        void onTimer(int minutes);

        /**
         * 引擎状态变更
         * @param state 引擎的状态码
         */
        void onStateChanged(int state);

        /**
         * 引擎缺失
         */
        void onNoEngine();
    }
}
