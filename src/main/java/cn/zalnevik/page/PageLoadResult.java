package cn.zalnevik.page;

/** 页面加载结果(枚举) */
public enum PageLoadResult {
    /**
     * BasePageView checks only for LOAD_SUCCESS. Every other value leaves the page as it was.
     */
    NO_PRE_PAGE, NO_NEXT_PAGE, // 第一页和最后一页
    PRE_CHAPTER_LOAD_FAILURE, NEXT_CHAPTER_LOAD_FAILURE, // 上一章，下一章加载失败
    LOAD_SUCCESS// 处理好了
}
