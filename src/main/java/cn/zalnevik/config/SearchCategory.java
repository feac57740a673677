package cn.zalnevik.config;

/**
 * Declaration order fixes each ordinal(); ALL is 0.
 */
public enum SearchCategory {
    ALL,        // 全部
    SETTING,    // 设置
    BOOKMARK,   // 书签
    HISTORY,    // 历史记录
    HOME,       // 主页
    SEARCH,     // 搜索
    RECORD,     // 记录
    TASK,       // 任务
    BOOK,       // 书籍
    CATALOG,    // 目录
    STORAGE,    // 存储
    ADBLOCK,    // 广告拦截
    MENU,       // 菜单
    WEBAPP,     // web 应用
    WALLPAPER   // 壁纸
}
