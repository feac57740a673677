package cn.zalnevik.config;

/**
 * Declaration order fixes each constant's ordinal(); BOOKMARK is 0.
 */
public enum PageMode {
    // 书签模式
    BOOKMARK,
    // 主页模式
    HOME,
    // 桌面模式
    DESKTOP,
}
