package cn.zalnevik.animation;

/**
 * Page-turn animation styles. Each trailing comment is the mode's Chinese name.
 */
public enum PageMode {
    SIMULATION,//仿真
    COVER,//覆盖
    SLIDE,//平移
    NONE,//无
    SCROLL,//滚动
    OVERLAPPED;//重叠
}
