/*
 * Callbacks through which the reader's menu panels report taps and changes to the screen that
 * hosts them.
 */
package cn.zalnevik.reader.control;

/**
 * 阅读菜单的回调。顶部栏、底部栏、朗读面板和设置面板都使用同一个实例。
 */
public interface ControlListener {
    void nextPage();

    void prevPage();

    void openCatalog();

    void openFont();

    void openSpeech();

    void openSettings();

    /** 控制条隐藏后打开选中的面板 */
    void closePanel();

    void handleBack();

    void toggleSpeech();

    void toggleControls();

    /** 章节内按行跳转 */
    void jumpToPage(int position);

    void hideControls();

    /**
     * FontView calls this with true after it saves each font size, line height or colour change.
     */
    void refreshPage(boolean refresh);

    void onBackgroundColorChanged(String color);

    void onSpeedChanged(float speed);

    void onThemeChanged();

    void onSpeechStateChanged(int state);

    /** 加载中显示进度条，加载完成后生成页面 */
    void setLoading(boolean loading);

    /** 当前章节已可阅读 */
    void setChapterReady(boolean ready);

    void onDialogDismiss();
}
