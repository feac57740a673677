package cn.zalnevik.page;

/**
 * 翻页视图与阅读页面之间的回调
 */
public interface PageCallback {
    /** 触摸翻页开始 */
    void onPageReady();

    /** 点击屏幕中间 */
    void onCenterTouch();

    /** 朗读当前页的内容 */
    void onSpeakContent(String content);

    /** 当前页的范围：章节、页起始偏移、页结束偏移 */
    void onSpeechRange(int range, int index, int length);

    /** 章节加载失败 */
    void onPageSelected(int position);

    /** 翻页进入了另一章节 */
    void onSeekProgress(int position);
}
