/*
 * CoordinatorLayout behaviour for a bottom bar. After setFollowAppBar(true), it depends on any
 * AppBarLayout sibling and slides down by the same distance the app bar has moved. With following
 * off, both callbacks defer to the default behaviour.
 */
package cn.zalnevik.browser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

/**
 * <pre>
 *     desc  : 底部导航栏 Behavior
 * </pre>
 */
public class BottomBehavior extends CoordinatorLayout.Behavior<View> {
    private boolean followAppBar = false;

    public BottomBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 是否跟随 AppBarLayout
     * @param follow 跟随属性
     */
    public void setFollowAppBar(boolean follow) {
        followAppBar = follow;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        if (followAppBar) {
            // 依赖 AppBarLayout
            return dependency instanceof AppBarLayout;
        }
        return super.layoutDependsOn(parent, child, dependency);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        if (followAppBar) {
            // AppBarLayout Y值的移动距离
            float dependencyY = Math.abs(dependency.getY());
            child.setTranslationY(dependencyY);
            return true;
        }
        return super.onDependentViewChanged(parent, child, dependency);
    }
}
