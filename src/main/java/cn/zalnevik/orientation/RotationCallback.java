package cn.zalnevik.orientation;

/**
 * Receives rotation, scale, fullscreen and visibility events. AutoRotateListener calls only
 * onRotationChanged, and always with fullscreen set to true.
 */
public interface RotationCallback {

    void onPortrait();

    void hideMoreView();

    void onRotationChanged(boolean fullscreen, boolean normal);

    void onScaleChanged(float scale);

    void onFullscreenChanged(boolean fullscreen);

    void onBack();
    void onShow();
    void onHide();
}
