/*
 * Runs the full-screen video player screen and acts as the RotationCallback that ControlView and
 * VideoPlayerHelper report back to. onCreate reads the auto-fullscreen setting and the system
 * auto-rotate flag, finds the views and calls initPlayer, which sets the starting orientation,
 * builds the rotation listener, reads the address and title from the intent and wires ControlView
 * and VideoPlayerHelper together. The shared isLandscape flag decides how back presses, the
 * more-options button and fullscreen changes behave. Lifecycle methods pause playback when the
 * screen is left, unless background playback is on, and finish saves history.
 */
package cn.zalnevik.player.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import cn.zalnevik.R;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.settings.VideoSettings;
import cn.zalnevik.helper.PermissionHelper;
import cn.zalnevik.model.settings.ReaderLayout;
import cn.zalnevik.player.view.ControlView;
import cn.zalnevik.player.view.MetaVideoView;
import cn.zalnevik.player.view.VideoMoreView;
import cn.zalnevik.util.FullScreenHelper;
import cn.zalnevik.util.NavigationBarUtil;
import cn.zalnevik.util.StatusBarUtil;
import cn.zalnevik.util.UrlChecker;
import cn.zalnevik.util.UrlUtil;
import cn.zalnevik.orientation.AutoRotateListener;
import cn.zalnevik.orientation.RotationCallback;
import cn.zalnevik.player.VideoPlayerHelper;

import java.io.File;

/**
 * 视频播放主界面
 */
public class VideoActivity extends AppCompatActivity implements RotationCallback {
  /**
   * Current orientation as tracked here: starts from the auto-fullscreen setting, is flipped by
   * onPortrait and is set again by onConfigurationChanged.
   */
  private boolean isLandscape;
  /**
   * True when the system accelerometer-rotation setting is 1; the rotation listener is then never
   * enabled.
   */
  private boolean autoRotate;
  private boolean sensorDisabled = false;
  /** Set when leaving paused a playing video, so returning resumes only that one. */
  private boolean pausedOnLeave = false;

  /**
   * Width of the navigation bar, used as the control panel's side margin in landscape.
   */
  private int navBarHeight;
  private MetaVideoView videoView;
  private ControlView controlView;
  private VideoMoreView moreView;
  private PermissionHelper videoDisplay;
  private VideoPlayerHelper videoHelper;
  private AutoRotateListener orientationListener;

  private String url;
  private String title;
  private VideoSettings spManager = VideoSettings.getInstance();


  /**
   * A size of -1 equals ViewGroup.LayoutParams.MATCH_PARENT, so setVideoSize(-1, -1) makes the
   * video fill its parent.
   */
  private void setVideoSize(int videoWidth, int videoHeight) {
    MetaVideoView view = videoView;
    ViewGroup.LayoutParams lp = view.getLayoutParams();
    lp.width = videoWidth;
    lp.height = videoHeight;
    view.setLayoutParams(lp);
  }

  // 设置状态栏、导航栏颜色
  private void setSystemBarsBlack() {
    StatusBarUtil.setStatusBarColor(this, Color.BLACK);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      getWindow().setNavigationBarColor(Color.BLACK);
    }
  }

  // 重置控制面板，非 http 地址时隐藏倍速按钮
  private void resetControls() {
    controlView.updatePlayState(false);
    if (!UrlChecker.isHttpUrl(url)) {
      controlView.hideScaleButton();
    }
  }

  /** 切换横竖屏 */
  @Override
  public void onPortrait() {
    // Requests the opposite of the current orientation, sets the icon from the old value, then
    // flips the flag; from landscape it requests portrait, shows the landscape icon and leaves
    // isLandscape false.
    setRequestedOrientation(isLandscape ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    controlView.setOrientationIcon(isLandscape);
    isLandscape = !isLandscape;
  }

  /** 隐藏更多选项面板 */
  @Override
  public void hideMoreView() {
    // In portrait the more-options choices come from a popup (see onShow), so there is no side
    // panel to close.
    if (!isLandscape) {
      return;
    }
    onFullscreenChanged(false);
    moreView.hide();
  }

  /** 根据导航栏位置设置控制面板边距 */
  @Override
  public void onRotationChanged(boolean flag, boolean showNavBar) {
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    // Landscape with showNavBar true puts the margin on the left, with false on the right;
    // portrait clears both. Callers here always pass false, so landscape gives a right margin of
    // navBarHeight.
    int leftOffset = (flag && showNavBar) ? navBarHeight : 0;
    int rightOffset = (flag && !showNavBar) ? navBarHeight : 0;
    lp.setMargins(leftOffset, 0, rightOffset, 0);
    controlView.setLayoutParams(lp);
  }

  /** 设置播放速度 */
  @Override
  public void onScaleChanged(float scale) {
    videoView.setSpeed(scale);
  }

  /** 横屏模式的时候，点击全屏，隐藏导航栏(隐藏虚拟按键) */
  @Override
  public void onFullscreenChanged(boolean flag) {
    // Only landscape is affected: true (controls shown, from
    // ControlView.showControlsAndStartTimer) calls disableImmersive, false (controls hidden) calls
    // enableImmersive.
    if (isLandscape) {
      if (flag) {
        NavigationBarUtil.disableImmersive(this);
      } else {
        NavigationBarUtil.enableImmersive(this);
      }
    }
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // Only the ACTION_DOWN point is stored in ReaderLayout; every event is still passed to the
    // normal dispatch.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      ReaderLayout.setPageWidth(event.getX());
      ReaderLayout.setPageHeight(event.getY());
    }
    return super.dispatchTouchEvent(event);
  }

  // 正在播放且未开启后台播放时，更新播放状态
  @Override
  public void onBack() {
    if (!videoHelper.isPlaying()) {
      return;
    }
    if (spManager.isPlayBackground()) {
      return;
    }
    controlView.updatePlayState(false);
  }

  @Override
  public void finish() {
    // The fade-out replaces the default exit animation; saveHistory runs after super.finish has
    // been requested.
    super.finish();
    videoHelper.saveHistory();
    overridePendingTransition(0, android.R.anim.fade_out);
  }

  protected void initPlayer() {
    // isLandscape must already hold the auto-fullscreen setting, which onCreate reads before
    // calling this.
    navBarHeight = NavigationBarUtil.getNavigationBarOffset(this);
    setRequestedOrientation(isLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    if (isLandscape) {
      NavigationBarUtil.enableImmersive(this);
    }
    videoDisplay = new PermissionHelper(this);
    orientationListener = new AutoRotateListener(this, this);
    // The listener is only switched on when system auto-rotate is off.
    if (!autoRotate) {
      if (!sensorDisabled) {
        orientationListener.enable();
      }
    }
    // 把播放状态文件删除
    new File(StoragePaths.stateFile).delete();

    // 获取播放地址
    url = getIntent().getDataString();
    // A non-empty "key" extra becomes the title, otherwise the file name from the address is used;
    // the key is also handed to setup.
    String k = getIntent().getStringExtra("key");
    if (TextUtils.isEmpty(k)) {
      title = UrlUtil.getFileName(url);
    } else {
      title = k;
    }
    // ControlView gets its callback, rotation listener and settings before the helper is set up
    // with it.
    controlView.setTitle(this.title);
    controlView.setVideoBack(this);
    controlView.setOrientationListener(orientationListener);
    controlView.setSpManager(spManager);

    videoHelper = new VideoPlayerHelper(this);
    videoHelper.setListener(this);
    videoHelper.setup(videoView, controlView, url, k, videoDisplay);
    // 初始化视频大小，填充全屏
    setVideoSize(-1, -1);
    resetControls();
  }

  @Override
  public void onConfigurationChanged(Configuration config) {
    super.onConfigurationChanged(config);
    // Landscape turns fullscreen on, moves the control panel off the navigation bar and may
    // re-enable the listener; portrait undoes the fullscreen and margins and stops the listener.
    switch (config.orientation) {
      case Configuration.ORIENTATION_LANDSCAPE:
        isLandscape = true;
        FullScreenHelper.enableFullscreen(this);
        onRotationChanged(true, false);
        if (!autoRotate && !sensorDisabled) {
          orientationListener.enable();
        }
        break;
      case Configuration.ORIENTATION_PORTRAIT:
        FullScreenHelper.disableFullscreen(this);
        onRotationChanged(false, false);
        orientationListener.disable();
        isLandscape = false;
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    isLandscape = spManager.isAutoFullscreen();
    // A missing setting reads as 0, which leaves autoRotate false.
    autoRotate = (0x01 == Settings.System.getInt(getContentResolver(),
        Settings.System.ACCELEROMETER_ROTATION, 0));
    setSystemBarsBlack();
    setContentView(R.layout.activity_video);
    videoView = (MetaVideoView) findViewById(R.id.videoView);
    controlView = (ControlView) findViewById(R.id.controlView);
    moreView = (VideoMoreView) findViewById(R.id.moreView);
    moreView.setListener(this);
    initPlayer();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Exceptions thrown while releasing the player are printed and swallowed, so teardown goes on.
    orientationListener.disable();
    try {
      if (videoHelper != null) {
        videoHelper.release();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back first closes the more panel, then in landscape without auto-fullscreen rotates to
    // portrait, otherwise finishes; returning true keeps the default back handling from running.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (moreView.getVisibility() == View.VISIBLE) {
        hideMoreView();
      } else if (isLandscape && !spManager.isAutoFullscreen()) {
        onPortrait();
      } else {
        finish();
      }
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (videoHelper == null) {
      return;
    }
    if (controlView == null) {
      return;
    }
    if (spManager.isPlayBackground()) {
      return;
    }
    // updatePlayState toggles, so it is called only while playing, which pauses.
    if (videoHelper.isPlaying()) {
      pausedOnLeave = true;
      controlView.updatePlayState(false);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (spManager.isPlayBackground()) {
      return;
    }
    // Resumes only what onPause paused; a video the user paused stays paused.
    if (pausedOnLeave) {
      pausedOnLeave = false;
      controlView.updatePlayState(false);
    }
  }

  @Override
  public void onShow() {
    // Landscape shows the side panel with the controls hidden; portrait opens ControlView's
    // options popup.
    if (isLandscape) {
      controlView.hideControls(true);
      moreView.show();
    } else {
      controlView.showOptionsDialog();
    }
  }

  @Override
  public void onHide() {
    videoHelper.share();
  }
}
