/*
 * Builds the listen-aloud control panel shown while reading. It holds a play/pause button, a stop
 * button, a shortcut to the system text-to-speech settings, and two seek bars for speech rate and
 * a sleep timer. Every constructor runs the same init sequence: inflate the layout, wire the click
 * and seek handlers, then load the saved rate. Pause, resume, stop and timer values go straight to
 * SpeechService as intents, while play toggling, stop bookkeeping and rate changes are reported to
 * the ControlListener given through setListener. The host calls setTimer to mirror the service's
 * countdown and setNight to recolour the labels.
 */
package cn.zalnevik.reader.view.read;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.reader.menu.ReaderMenuHelper;
import cn.zalnevik.reader.control.ControlListener;
import cn.zalnevik.settings.ReadSettings;
import cn.zalnevik.tts.SpeechService;
import cn.zalnevik.util.ResourceUtil;

import java.text.DecimalFormat;

/**
 * 听书的播放布局
 */
public class SpeechView extends LinearLayout {

    /**
     * Receives play toggles, stop, rate changes and hide requests. It is set through setListener
     * and read without a null check in the play, stop and speed handlers, so it must be set before
     * the user can touch them.
     */
    private ControlListener listener;

    /**
     * 播放速度的显示的TextView
     */
    private TextView speedText;

    /**
     * 听书定时器显示的TextView
     */
    private TextView timerText;

    /**
     * 播放速度的选择滚动条
     */
    private SeekBar speedSeekBar;

    /**
     * 听书时长的调节滚动条
     */
    private SeekBar timerSeekBar;

    /**
     * 引擎设置按钮
     */
    private TextView ttsSettingsButton;

    /**
     * 播放暂停按钮
     */
    private TextView playButton;

    /**
     * 停止按钮
     */
    private TextView stopButton;

    /**
     * The hosting Activity, cast from getContext in init; used to inflate the layout, read
     * strings, open the settings screen and send service intents.
     */
    private Activity activity;

    public SpeechView(Context context) {
        super(context);
        init();
    }

    public SpeechView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SpeechView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Formats the rate with one decimal place and inserts it into the speech_speed string; for
     * example 1.5 gives "1.5" and 2 gives "2.0".
     */
    private String formatSpeed(float value) {
        DecimalFormat decimalFormat = new DecimalFormat("0.0");
        return activity.getString(R.string.speech_speed, decimalFormat.format(value));
    }

    /**
     * Order matters: activity must be assigned before initViews inflates with it, and the views
     * must exist before bindListeners and loadSpeed touch them. The cast throws ClassCastException
     * if the view is created with a non-Activity context.
     */
    private void init() {
        activity = (Activity) getContext();
        initViews();
        bindListeners();
        loadSpeed();
    }

    public void initViews() {
        LayoutInflater.from(activity).inflate(R.layout.layout_reader_speech, this, true);

        speedText = findViewById(R.id.speech_speed_percent);
        timerText = findViewById(R.id.speech_timer_text);
        speedSeekBar = findViewById(R.id.speech_speed);
        timerSeekBar = findViewById(R.id.speech_timer);
        ttsSettingsButton = findViewById(R.id.speech_tts_set);
        playButton = findViewById(R.id.speech_play);
        stopButton = findViewById(R.id.speech_stop);
    }

    /**
     * Tells the service to pause and relabels the play button with the resume text; the label
     * changes whether or not the service is running.
     */
    public void pause() {
        SpeechService.sendPause(activity);
        playButton.setText(R.string.resume_speaking);
    }

    /**
     * Tells the service to resume and sets the play button back to the pause text.
     */
    public void resume() {
        SpeechService.sendResume(activity);
        playButton.setText(R.string.pause_speaking);
    }

    /**
     * The seek bar holds the rate times ten, truncated to an int, so a stored 1.5 becomes position
     * 15 and 1.25 becomes 12.
     */
    public void loadSpeed() {
        float speed = ReadSettings.getInstance().getSpeedRate();
        speedText.setText(formatSpeed(speed));
        speedSeekBar.setProgress((int) (speed * 10));
    }
    
    public void bindListeners() {
        // Play toggling is left entirely to the listener; this handler does not change the button
        // label.
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.toggleSpeech();
            }
        });

        stopButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // sendDone sends only while SpeechService.running is true. State 0 matches the
                // code the service reports on finish, and the label is reset to the pause text
                // before the controls are hidden.
                SpeechService.sendDone(activity);
                listener.onSpeechStateChanged(0);
                playButton.setText(R.string.pause_speaking);
                listener.hideControls();
            }
        });

        // Opens the system TTS settings screen by its action string; if no activity handles it,
        // the exception is only printed and the user sees nothing.
        ttsSettingsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent();
                    intent.setAction("com.android.settings.TTS_SETTINGS");
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }
            }
        });

        timerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic changes such as setTimer's setProgress arrive with fromUser false
                // and are ignored, so mirroring the service's countdown never sends it back as a
                // new timer.
                if (fromUser) {
                    if (progress != 0) {
                        // Worked values: 13 gives 5 * (int) 2.6 = 10, and 17 gives 5 * 3 = 15.
                        // Only the sent value and the label are rounded; the seek bar keeps its
                        // raw position.
                        if (progress > 10) {
                            // 超过10分钟后按5分钟一档
                            progress = 5 * (int) (0.2 * progress);
                        }
                        // The service clears its countdown for any value above 60 and otherwise
                        // counts down from this many minutes.
                        SpeechService.sendTimer(activity, progress);
                        timerText.setText(ResourceUtil.getFormattedString(R.string.speech_timer, progress));
                    } else {
                        // Position 0 only changes the label; no intent is sent, so a countdown
                        // already running in the service continues.
                        timerText.setText(R.string.speech_timer_off);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Position 15 maps to a rate of 1.5; the value is saved before the label and
                    // listener are updated.
                    float speed = progress / 10f;
                    ReadSettings.getInstance().setSpeedRate(speed);
                    speedText.setText(formatSpeed(speed));
                    // The new rate goes only to the listener; this view sends no speed intent
                    // itself.
                    listener.onSpeedChanged(speed);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    public void setHelper(ReaderMenuHelper helper) {

    }

    public void setListener(ControlListener listener) {
        this.listener = listener;
    }

    /**
     * Applies the theme colour to each text control; the seek bars keep their colours.
     */
    public void setNight(boolean isNight) {
        int color = ResourceUtil.getColorByTheme(isNight);
        stopButton.setTextColor(color);
        playButton.setTextColor(color);
        speedText.setTextColor(color);
        timerText.setTextColor(color);
        ttsSettingsButton.setTextColor(color);
    }

    /**
     * Mirrors a minute count from the service: 0 shows the off text, anything else the formatted
     * minutes.
     */
    public void setTimer(int minute) {
        String text;
        if (minute == 0) {
            text = ResourceUtil.getStringById(R.string.speech_timer_off);
        } else {
            text = ResourceUtil.getFormattedString(R.string.speech_timer, minute);
        }
        timerText.setText(text);
        // Moves the slider to the same count; fromUser is false here, so the timer handler ignores
        // it.
        timerSeekBar.setProgress(minute);
    }
}
