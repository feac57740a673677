/*
 * Draws the playback controls over the video and turns touches into commands for
 * VideoPlayerHelper. Touches on the touch area go to a GestureDetector: the first scroll of a
 * gesture picks a mode held in gestureMode (1 seek, 2 volume, 3 brightness), later scrolls adjust
 * that value, and lifting the finger commits a seek. Panel visibility is tracked in controlsShown,
 * is hidden by a Handler message five seconds after it is shown, and every show or hide with a
 * true flag reports to the RotationCallback through onFullscreenChanged. setVideoBack,
 * setVideoHelper, setSpManager and setOrientationListener must be called before use, and the
 * Context must be an Activity because it is cast to one.
 */
package cn.zalnevik.player.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.settings.VideoSettings;
import cn.zalnevik.util.IntentUtil;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.ScreenUtil;
import cn.zalnevik.orientation.AutoRotateListener;
import cn.zalnevik.orientation.RotationCallback;
import cn.zalnevik.player.VideoPlayerHelper;
import cn.zalnevik.view.OptionPopup;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * 视频播放控制面板
 * 用于视频播放
 */
public class ControlView extends RelativeLayout implements View.OnTouchListener, View.OnClickListener,
    SeekBar.OnSeekBarChangeListener {
  /**
   * Must be an Activity; it is cast for the window, brightness changes and finish.
   */
  private Context context;
  private RotationCallback videoBack;
  private VideoPlayerHelper videoHelper;
  private VideoSettings spManager;
  private AutoRotateListener orientationListener;

  private View rootView;
  private RelativeLayout topPanel;
  private LinearLayout bottomBar;
  private LinearLayout controlsLayout;
  private ImageView backButton;
  private ImageView moreButton;
  private ImageView scaleButton;
  private ImageView lockButton;
  private ImageView playButton;
  private ImageView nextButton;
  private TextView titleView;
  private RelativeLayout gestureOverlay;
  private ImageView iconView;
  private ProgressBar gestureProgressBar;
  private TextView gestureText;
  private LinearLayout touchArea;
  private ProgressBar speedProgressBar;
  private ImageView pauseButton;
  private ImageView orientationButton;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  private GestureDetector gestureDetector;

  /**
   * True while the panel is shown; the hide timer and toggleControls read it.
   */
  public boolean controlsShown = false;

  /**
   * The no-argument Handler binds to the constructing thread's looper; message 0, sent by
   * resetHideTimer, hides the panel if it is still shown.
   */
  private Handler hideHandler = new Handler() {
    @Override
    public void handleMessage(Message message) {
      if (controlsShown) {
        hideControls(true);
      }
    }
  };
  /**
   * 0 idle, 1 seek, 2 volume, 3 brightness; chosen in beginGesture and reset to 0 on ACTION_UP.
   */
  private int gestureMode = 0;
  //gesture modes variables
  private int startPosition;
  private int duration;
  private int targetProgress;
  private int seekPosition;

  private int currentVolume;
  private int maxVolume;
  private AudioManager audioManager;
  /**
   * On the 0..255 scale that getCurrentBrightness and setScreenBrightness use.
   */
  private int currentBrightness;
  private int maxBrightness;
  private WindowManager.LayoutParams windowParams;

  /**
   * Set while the speed overlay borrows the gesture overlay; hideSpeedOverlay restores it.
   */
  private boolean speedMode = false;
  /**
   * While locked only the lock button shows and scroll gestures are ignored.
   */
  private boolean locked = false;

  public ControlView(Context context) {
    this(context, null);
  }

  public ControlView(Context context, AttributeSet attributeSet) {
    this(context, attributeSet, 0);
  }

  /**
   * initSystemServices builds the views through initViews, so it must run before bindListeners
   * attaches listeners to them.
   */
  public ControlView(Context context, AttributeSet attributeSet, int defStyle) {
    super(context, attributeSet, defStyle);
    this.context = context;
    initSystemServices();
    bindListeners();
  }

  /**
   * 动作为滑动时，调整亮度
   * @param xMove X移动距离
   * @param yMove Y移动距离
   * @param touchSlop 指定大小移动距离开始响应给定动作事件
   */
  private void adjustBrightness(float xMove, float yMove, float touchSlop) {
    // GestureDetector's distanceY is the previous minus the current y, so a positive value means
    // the finger moved up and brightness rises by 8 per scroll event, clamped to 0..255; for
    // example 250 + 8 = 258 is cut to 255.
    currentBrightness = getCurrentBrightness();
    // scroll vertical axis
    if (Math.abs(yMove) > Math.abs(xMove)) {
      if (yMove >= touchSlop) {
        if (currentBrightness < maxBrightness) {
          currentBrightness += 8;
        }
        if (currentBrightness > 255) {
          currentBrightness = 255;
        }
      } else if (yMove <= -touchSlop) {
        if (currentBrightness > 0) {
          currentBrightness -= 8;
        }
        if (currentBrightness < 0) {
          currentBrightness = 0;
        }
      }
      iconView.setImageResource(R.drawable.ic_player_brightness);
      gestureProgressBar.setProgress(currentBrightness);
      setScreenBrightness(context, currentBrightness);
    }
  }

  /**
   * 设置手势放到某个区域后的初始值
   * @param ev 当前事件
   * @param distanceX X轴距离
   * @param distanceY Y轴距离
   */
  private void beginGesture(MotionEvent ev, float distanceX, float distanceY) {
    // Runs only on the first scroll after onDown; the dominant axis of that first delta fixes the
    // mode for the whole gesture.
    if (videoHelper == null) {
      return;
    }
    int screenWidth = ScreenUtil.getScreenWidth();
    gestureOverlay.setVisibility(View.VISIBLE);
    // 水平滑动调整进度，竖直滑动调整音量或亮度
    if (Math.abs(distanceX) >= Math.abs(distanceY)) {
      gestureProgressBar.setVisibility(View.INVISIBLE);
      gestureText.setVisibility(View.VISIBLE);
      gestureMode = 1;
      // Horizontal seek: progress updates from the helper are turned off and the panel is kept up
      // without a hide timer until ACTION_UP.
      videoHelper.progressEnabled = false;
      cancelHideTimer();
      showControlsPanel();
    } else {
      gestureProgressBar.setVisibility(View.VISIBLE);
      gestureText.setVisibility(View.INVISIBLE);
      // The right half of the screen adjusts volume, the left brightness; with a width of 1080, x
      // = 600 is above 540 and picks volume.
      if (ev.getX() > (screenWidth / 2)) {
        prepareVolumeGesture();
      } else {
        prepareBrightnessGesture();
      }
    }
  }

  /**
   * 手势为调整进度条进度时，响应的动作处理
   * @param xMove X轴移动距离
   * @param yMove Y轴移动距离
   * @param touchSlop 指定大小移动距离开始响应给定动作事件
   */
  private void adjustSeek(float xMove, float yMove, float touchSlop) {
    // A positive distanceX means the finger moved left, which steps back 2000 ms; moving right
    // steps forward. The guards keep seekPosition between 0 and duration.
    if (Math.abs(xMove) > Math.abs(yMove)) {
      if (xMove >= touchSlop) {
        iconView.setImageResource(R.drawable.ic_player_backward);
        if (seekPosition > 2000) {
          seekPosition -= 2000;
        }
      } else if (xMove <= -touchSlop) {
        iconView.setImageResource(R.drawable.ic_player_forward);
        if (seekPosition < (duration - 2000)) {
          this.seekPosition += 2000;
        }
      }
    }
    targetProgress = seekPosition;
    seekBar.setProgress(targetProgress);
    currentTimeView.setText(formatTime(seekPosition));
    // Signed offset from the starting position; starting at 10000 and moving left three times
    // gives 4000 and the tip "00:04(-00:06)".
    int s = (targetProgress - startPosition);
    String gestureTip = formatTime(seekPosition) + "("
        + ((s >= 0) ? "+" : "-") + formatTime(Math.abs(s))
        + ")";
    gestureText.setText(gestureTip);
  }

  /**
   * 调整音量
   * @param xMove X轴移动距离
   * @param yMove Y轴移动距离
   * @param touchSlop 指定大小移动距离开始响应给定动作事件
   */
  private void adjustVolume(float xMove, float yMove, float touchSlop) {
    // Volume changes by one step per scroll event within 0..maxVolume; the flag 0 sets the volume
    // without system sound or UI, and the muted icon appears only on reaching 0.
    currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    // scroll vertical axis
    if (Math.abs(yMove) > Math.abs(xMove)) {
      if (yMove >= touchSlop) {
        if (currentVolume < maxVolume) {
          currentVolume++;
        }
        iconView.setImageResource(R.drawable.ic_player_volume_up);
      } else if (yMove <= -touchSlop) {
        if (currentVolume > 0) {
          currentVolume--;
          if (currentVolume == 0) {
            iconView.setImageResource(R.drawable.ic_player_volume_off);
          }
        }
      }
      gestureProgressBar.setProgress(currentVolume);
      audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
    }
  }

  /**
   * 此电子设备活动窗口亮度,范围：0~255
   * @return 当前活动窗口亮度
   */
  private int getCurrentBrightness() {
    // A screenBrightness of -1 means the window follows the system, so the system setting (0..255)
    // is read, or 255 if it is missing; otherwise the 0..1 fraction is scaled, so 0.5 gives 127.
    int brightValue = 0;
    float brightness = windowParams.screenBrightness;
    if (brightness == -1) {
      try {
        brightValue = android.provider.Settings.System.getInt(
            context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
      } catch (Settings.SettingNotFoundException e) {
        e.printStackTrace();
        brightValue = 255;
      }
    } else {
      brightValue = (int) (brightness * 255);
    }
    return brightValue;
  }

  /** 取消发送的隐藏面板消息 */
  private void cancelHideTimer() {
    hideHandler.removeMessages(0);
  }

  /** 初始化和系统服务的连接 */
  private void initSystemServices() {
    // load system service
    audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    // Without an AudioManager maxVolume and currentVolume stay 0.
    if (audioManager != null) {
      maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
      currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }
    windowParams = ((Activity) context).getWindow().getAttributes();
    currentBrightness = getCurrentBrightness();
    maxBrightness = 255;
    initViews();
  }

  /** 绑定所有组件的触摸与点击监听 */
  private void bindListeners() {
    // touchArea events reach this detector through onTouch.
    gestureDetector = new GestureDetector(context, new GestureListener());
    gestureDetector.setIsLongpressEnabled(true);

    touchArea.setOnTouchListener(this);
    // onTouch returns the detector's result, which is false for most events here, so it is the
    // long-clickable view's own handling that consumes ACTION_DOWN and keeps the rest of the
    // gesture arriving.
    touchArea.setLongClickable(true);

    controlsLayout.setOnClickListener(this);
    topPanel.setOnClickListener(this);
    pauseButton.setOnClickListener(this);
    orientationButton.setOnClickListener(this);
    playButton.setOnClickListener(this);
    seekBar.setOnSeekBarChangeListener(this);
    lockButton.setOnClickListener(this);
    nextButton.setOnClickListener(this);
    backButton.setOnClickListener(this);
    scaleButton.setOnClickListener(this);
    moreButton.setOnClickListener(this);
  }

  /** 初始化视图控件，指控设置等 */
  private void initViews() {
    // Inflated without a parent and then added to this layout, so every lookup goes through
    // rootView.
    rootView = View.inflate(context, R.layout.widget_video_controller, null);
    topPanel = (RelativeLayout) rootView.findViewById(R.id.rl_top_panel);
    bottomBar = (LinearLayout) rootView.findViewById(R.id.ll_bottom_bar);
    controlsLayout = (LinearLayout) rootView.findViewById(R.id.ll_controls);
    backButton = (ImageView) rootView.findViewById(R.id.iv_back);
    titleView = (TextView) rootView.findViewById(R.id.tv_title);
    scaleButton = (ImageView) rootView.findViewById(R.id.iv_scale);
    moreButton = (ImageView) rootView.findViewById(R.id.iv_more);
    lockButton = (ImageView) rootView.findViewById(R.id.iv_lock);
    nextButton = (ImageView) rootView.findViewById(R.id.iv_next);
    playButton = (ImageView) rootView.findViewById(R.id.iv_play);
    gestureOverlay = (RelativeLayout) rootView.findViewById(R.id.rl_gesture_parent);
    // mutate keeps the half alpha (127 of 255) on this overlay's drawable without sharing the
    // change with other users of the same resource.
    gestureOverlay.getBackground().mutate().setAlpha(127);
    iconView = (ImageView) rootView.findViewById(R.id.iv_gesture_icon);
    gestureProgressBar = (ProgressBar) rootView.findViewById(R.id.pb_volume);
    gestureText = (TextView) rootView.findViewById(R.id.tv_gesture_text);
    touchArea = (LinearLayout) rootView.findViewById(R.id.ll_touch);
    speedProgressBar = (ProgressBar) rootView.findViewById(R.id.pb_speed);
    pauseButton = (ImageView) rootView.findViewById(R.id.iv_pause);
    orientationButton = (ImageView) rootView.findViewById(R.id.iv_orientation);
    currentTimeView = (TextView) rootView.findViewById(R.id.tv_current_time);
    totalTimeView = (TextView) rootView.findViewById(R.id.tv_total_time);
    seekBar = (SeekBar) rootView.findViewById(R.id.pb_progress);
    backButton.setColorFilter(Color.WHITE);
    scaleButton.setColorFilter(Color.WHITE);
    moreButton.setColorFilter(Color.WHITE);
    playButton.setColorFilter(Color.WHITE);
    iconView.setColorFilter(Color.WHITE);
    pauseButton.setColorFilter(Color.WHITE);
    orientationButton.setColorFilter(Color.WHITE);
    addView(rootView);
  }

  /** 切换锁定 */
  private void toggleLock() {
    // Needs the orientation listener set beforehand. Locking tints the button and hides the panel;
    // unlocking shows it again with a fresh hide timer.
    locked = !locked;
    orientationListener.setLocked(locked);
    if (locked) {
      lockButton.setColorFilter(ResourceUtil.getColor(R.color.accent_color));
      hideControls(true);
    } else {
      lockButton.setColorFilter(Color.WHITE);
      showControlsAndStartTimer();
    }
  }

  /** user is turning the brightness */
  private void prepareBrightnessGesture() {
    // Starts from the brightness cached at init or by the last adjustment.
    gestureProgressBar.setMax(maxBrightness);
    gestureProgressBar.setProgress(currentBrightness);
    iconView.setImageResource(R.drawable.ic_player_brightness);
    gestureMode = 3;
  }

  /** 用户正在改变音量大小 */
  private void prepareVolumeGesture() {
    gestureProgressBar.setMax(maxVolume);
    gestureProgressBar.setProgress(currentVolume);
    iconView.setImageResource(R.drawable.ic_player_volume_up);
    gestureMode = 2;
  }

  /**
   * 重置隐藏面板任务
   */
  private void resetHideTimer() {
    // Any pending hide is dropped first, so the panel hides 5000 ms after the latest call.
    if (hideHandler != null) {
      hideHandler.removeMessages(0);
      hideHandler.sendEmptyMessageDelayed(0, 5000);
    }
  }

  /** 把毫秒数格式化为时间字符串 */
  public String formatTime(int second) {
    SimpleDateFormat dateFormat;
    Date date;
    // The argument is in milliseconds. Under one hour (below 3,600,000) the format is mm:ss,
    // otherwise HH:mm:ss. UTC keeps the zone offset out of a duration.
    int hour = second / 1000 / 3600;
    if (hour != 0) {
      dateFormat = new SimpleDateFormat("HH:mm:ss");
    } else {
      dateFormat = new SimpleDateFormat("mm:ss");
    }
    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    date = new Date((long) second);
    return dateFormat.format(date);
  }

  public void hideScaleButton() {
    scaleButton.setVisibility(View.GONE);
  }

  /**
   * 设置屏幕亮度。
   */
  public void setScreenBrightness(Context context, int screenBrightness) {
    Window window = ((Activity) context).getWindow();
    WindowManager.LayoutParams params = window.getAttributes();
    // -1 hands control back to the system; other values are raised to at least 1 and divided by
    // 255, so 0 becomes 1/255 and 128 about 0.502.
    if (screenBrightness == -1) {
      params.screenBrightness = -1;
    } else {
      if (screenBrightness <= 0) {
        screenBrightness = 1;
      }
      params.screenBrightness = screenBrightness / 255f;
    }
    window.setAttributes(params);
  }

  /** 隐藏控制面板 */
  public void hideControls(boolean flag) {
    // Pending hides are cancelled and the lock button is hidden too; a true flag tells the
    // activity, which then re-enables immersive mode in landscape.
    cancelHideTimer();
    controlsShown = false;
    playButton.setVisibility(View.GONE);
    bottomBar.setVisibility(View.GONE);
    controlsLayout.setVisibility(View.GONE);
    lockButton.setVisibility(View.GONE);
    nextButton.setVisibility(View.GONE);
    if (flag) {
      this.videoBack.onFullscreenChanged(false);
    }
  }

  /** 隐藏播放速度面板 */
  public void hideSpeedOverlay() {
    if (speedMode) {
      gestureOverlay.setVisibility(View.INVISIBLE);
      iconView.setVisibility(View.VISIBLE);
      gestureProgressBar.setVisibility(View.VISIBLE);
      speedProgressBar.setVisibility(View.INVISIBLE);
      gestureText.setVisibility(View.INVISIBLE);
      speedMode = false;
    }
  }

  /** 显示播放速度面板 */
  public void showSpeedOverlay(int speed) {
    // Shown only while the panel is hidden, so it never covers the controls.
    if (!controlsShown && playButton.getVisibility() == View.GONE) {
      speedMode = true;
      setSpeed(speed);
      gestureOverlay.setVisibility(View.VISIBLE);
      iconView.setVisibility(View.INVISIBLE);
      gestureProgressBar.setVisibility(View.INVISIBLE);
      speedProgressBar.setVisibility(View.VISIBLE);
      gestureText.setVisibility(View.VISIBLE);
    }
  }

  /** 根据播放状态更新播放/暂停按钮 */
  public void updatePlayState(boolean flag) {
    // No-op until setVideoHelper has been called; the flag is handed on to togglePlayPause
    // unchanged.
    VideoPlayerHelper helper = this.videoHelper;
    if (helper == null) {
      return;
    }
    helper.togglePlayPause(playButton, pauseButton, flag);
  }

  /** 重启隐藏面板任务 */
  public void restartHideTimer() {
    cancelHideTimer();
    resetHideTimer();
  }

  /** 设置方向图标 */
  public void setOrientationIcon(boolean isLandscape) {
    this.orientationButton.setImageResource(isLandscape ? R.drawable.ic_player_orientation_land :
        R.drawable.ic_player_orientation_port);
  }

  /** 显示控制视图并且启动隐藏定时器 */
  public void showControlsAndStartTimer() {
    // Closes any speed overlay, shows the panel, schedules the hide and tells the activity that
    // controls are visible.
    hideSpeedOverlay();
    showControlsPanel();
    resetHideTimer();
    videoBack.onFullscreenChanged(true);
  }

  /** 显示控制面板 */
  public void showControlsPanel() {
    // Starts no hide timer, so callers such as beginGesture and onStartTrackingTouch keep the
    // panel up until they finish.
    controlsShown = true;
    lockButton.setVisibility(View.VISIBLE);
    if (!locked) {
      playButton.setVisibility(View.VISIBLE);
      bottomBar.setVisibility(View.VISIBLE);
      controlsLayout.setVisibility(View.VISIBLE);
      nextButton.setVisibility(View.VISIBLE);
    }
  }

  /** 显示播放更多选项的对话框 */
  public void showOptionsDialog() {
    // Six check states are passed, but only the first two come from settings: background playback
    // and auto-fullscreen.
    final boolean[] state = new boolean[6];
    state[0] = spManager.isPlayBackground();
    state[1] = spManager.isAutoFullscreen();
    OptionPopup popup = new OptionPopup(this.context);
    popup.useThemeColor(false);
    popup.setNightMode(true);
    popup.setColorsFromResource(R.array.player_option_colors);
    popup.setItemsFromThemeResource(R.array.player_controls);
    popup.setChecked(state);

    popup.setOnItemSelectListener(new OptionPopup.OnItemSelectListener() {
      @Override
      public void onItemSelected(int i) {
        // Item indices follow the player_controls array order: 0 and 1 flip their setting, 2 to 5
        // hand off to the helper or open the player settings page.
        switch (i) {
          case 0:
            boolean playBack = !spManager.isPlayBackground();
            spManager.setPlayBackground(playBack);
            break;
          case 1:
            boolean autoFullscreen = !spManager.isAutoFullscreen();
            spManager.setAutoFullscreen(autoFullscreen);
            break;
          case 2:
            videoHelper.share();
            break;
          case 3:
            IntentUtil.openShowActivity(context, "meta:setting/player");
            break;
          case 4:
            videoHelper.shareVideoUrl();
            break;
          case 5:
            videoHelper.openDetails();
            break;
          default:
            break;
        }
      }
    });
    popup.showBelowView(moreButton);
    // However the popup closes, the panel is hidden and the activity is told.
    popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
      @Override
      public void onDismiss() {
        hideControls(true);
      }
    });
  }

  /** 设置播放/暂停按钮图标 */
  public void setPlayIcon() {
    playButton.setImageResource(R.drawable.ic_player_play);
    pauseButton.setImageResource(R.drawable.ic_player_play);
  }

  /** 切换控制视图显示 */
  public void toggleControls() {
    if (controlsShown) {
      hideControls(true);
    } else {
      showControlsAndStartTimer();
    }
  }

  /**
   * 控件点击事件
   * @param view 触发事件控件
   */
  @Override
  public void onClick(View view) {
    // The callbacks used here (videoBack) must already be set; most branches return early while no
    // helper is attached.
    switch (view.getId()) {
      case R.id.iv_back:
        ((Activity) this.context).finish();
        return;
      case R.id.ll_controls:// 控制图标
        if (videoHelper == null) {
          return;
        }
        showControlsAndStartTimer();
        return;
      case R.id.iv_next:// 视频截屏
        videoHelper.saveScreenshot();
        return;
      case R.id.iv_lock:// 按了锁定按钮
        toggleLock();
        return;
      case R.id.iv_pause:// 点击暂停按钮
      case R.id.iv_play:// 点击播放按钮
        if (videoHelper == null) {
          return;
        }
        videoHelper.togglePlayPause(playButton, pauseButton, true);
        return;
      case R.id.rl_top_panel:// 切换控制面板显示
        if (videoHelper == null) {
          return;
        }
        toggleControls();
        return;
      case R.id.iv_more:// 更多选项
        if (videoHelper == null) {
          return;
        }
        videoBack.onShow();
        return;
      case R.id.iv_orientation:// 改变屏幕方向
        if (videoHelper == null) {
          return;
        }
        // The hide timer restarts so the panel stays up for five seconds after the rotation
        // request.
        restartHideTimer();
        videoBack.onPortrait();
        return;
      case R.id.iv_scale:// 点击播放倍数
        if (videoHelper == null) {
          return;
        }
        videoHelper.showMoreOptions();
        return;
      default:
        return;
    }
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Fires for drags and for programmatic setProgress alike, so the time label always follows the
    // thumb.
    String curTime = formatTime(progress);
    currentTimeView.setText(curTime);
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
    // While dragging, the panel stays up without a timer and the helper's progress updates are
    // cancelled; onStopTrackingTouch seeks and restarts the timer.
    showControlsPanel();
    VideoPlayerHelper helper = this.videoHelper;
    if (helper != null) {
      helper.cancelProgressUpdates();
    }
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    showControlsAndStartTimer();
    int progress = seekBar.getProgress();
    VideoPlayerHelper helper = this.videoHelper;
    if (helper != null) {
      helper.seekTo(progress);
    }
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    // Keeps the parent from taking the scroll over. On ACTION_UP a seek gesture commits
    // targetProgress, turns progress updates back on and hides the panel; every event still goes
    // to the detector.
    getParent().requestDisallowInterceptTouchEvent(true);
    if (event.getAction() == MotionEvent.ACTION_UP) {
      if (this.videoHelper != null) {
        gestureOverlay.setVisibility(View.INVISIBLE);
        if (gestureMode == 1) {
          videoHelper.seekTo(targetProgress);
          videoHelper.progressEnabled = true;
          hideControls(true);
        }
        gestureMode = 0;
      }
    }
    return gestureDetector.onTouchEvent(event);
  }

  /** 设置总进度值 */
  public void setMaxProgress(int progress) {
    seekBar.setMax(progress);
  }

  /** 设置屏幕旋转监听 */
  public void setOrientationListener(AutoRotateListener listener) {
    this.orientationListener = listener;
  }

  /** 设置进度条的值 */
  public void setProgress(int progress) {
    VideoPlayerHelper helper = this.videoHelper;
    if (helper == null) {
      return;
    }
    // Clamped to the duration, so with a duration of 60000 a progress of 60500 shows as 60000.
    int i = helper.getDuration();
    if (progress > i) {
      progress = i;
    }
    seekBar.setProgress(progress);
  }

  /** 设置缓冲进度值 */
  public void setSecondaryProgress(int progress) {
    VideoPlayerHelper helper = this.videoHelper;
    if (helper == null) {
      return;
    }
    // progress is a percentage: 50 with a 120000 ms duration gives 60000. The double product
    // avoids int overflow, for example 100 × 30,000,000.
    double buffered = (double) progress * helper.getDuration();
    seekBar.setSecondaryProgress((int) (buffered * 0.01));
  }

  /** 设置VideoSettings */
  public void setSpManager(VideoSettings manager) {
    this.spManager = manager;
  }

  public void setSpeed(int speed) {
    // 播放倍数
    String ratio = String.format(context.getString(R.string.speed_scale), speed);
    gestureText.setText(ratio);
  }

  public void setTitle(String str) {
    titleView.setText(str);
  }

  public void setTotalTime(int time) {
    String totalTime = formatTime(time);
    totalTimeView.setText(totalTime);
  }

  public void setVideoBack(RotationCallback videoBack) {
    this.videoBack = videoBack;
  }

  public void setVideoHelper(VideoPlayerHelper videoHelper) {
    this.videoHelper = videoHelper;
  }

  /**
   * 手势监听类，监听的手势，单击、长按、双击、滑动
   */
  class GestureListener implements GestureDetector.OnGestureListener,
      GestureDetector.OnDoubleTapListener {
    /**
     * 2 dp in pixels, recomputed at each finger-down; gestureStarted stays true from onDown until
     * the first scroll is handled.
     */
    private int touchSlop;
    private boolean gestureStarted = false;

    @Override
    public boolean onDoubleTap(MotionEvent event) {
      videoHelper.togglePlayPause(playButton, pauseButton, false);
      return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
      return false;
    }

    @Override
    public boolean onDown(MotionEvent event) {
      if (videoHelper == null) {
        return false;
      }
      touchSlop = ScreenUtil.dpToPixelSize(2.0F);
      // Snapshots position and duration so the seek steps in adjustSeek have a base and an upper
      // bound.
      startPosition = videoHelper.getCurrentPosition();
      seekPosition = startPosition;
      duration = videoHelper.getDuration();
      gestureStarted = true;
      return false;
    }

    @Override
    public boolean onFling(MotionEvent event, MotionEvent event2, float velocityX, float velocityY) {
      return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {
    }

    @Override
    public boolean onScroll(MotionEvent event, MotionEvent event2, float distanceX,
                            float distanceY) {
      if ((videoHelper == null)) {
        return false;
      }
      // Scrolling hides the play, lock and next buttons, then the first scroll picks the mode and
      // every scroll adjusts it.
      if (locked) {
        return false;
      }
      playButton.setVisibility(View.GONE);
      lockButton.setVisibility(View.GONE);
      nextButton.setVisibility(View.GONE);
      if (gestureStarted) {
        beginGesture(event, distanceX, distanceY);
      }
      switch (gestureMode) {
        case 1:
          adjustSeek(distanceX, distanceY, touchSlop);
          break;
        case 2:
          adjustVolume(distanceX, distanceY, touchSlop);
          break;
        case 3:
          adjustBrightness(distanceX, distanceY, touchSlop);
          break;
        default:
          break;
      }
      gestureStarted = false;
      return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
      // Runs only once the double-tap timeout has passed, so a double tap toggles play without
      // also toggling the panel.
      toggleControls();
      return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
      return false;
    }
  }

}
