/*
 * Decides whether a soft navigation bar exists and is visible, and toggles an immersive mode that
 * hides it. Existence comes from the framework bool config_showNavigationBar, which the
 * qemu.hw.mainkeys system property can override; without that resource, it comes from the lack of
 * a permanent menu key. Visibility then reads a brand-specific setting in which the value 1 means
 * hidden. getNavigationBarOffset combines the visibility check with the framework bar height, and
 * both immersive toggles do nothing when no bar exists.
 */
package cn.zalnevik.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class NavigationBarUtil {
    /**
     * Chosen once by brand when the class loads, and used as the settings key in
     * shouldShowNavigationBar.
     */
    private static String navigationKey = getNavigationKey();

    private static String getNavigationKey() {
        String brand = Build.BRAND.toLowerCase();
        if ("huawei".equals(brand) || "honor".equals(brand)) {
            return "navigationbar_is_min";
        } else if ("xiaomi".equals(brand) || "redmi".equals(brand)) {
            return "force_fsg_nav_bar";
        } else if ("vivo".equals(brand) || "oppo".equals(brand)) {
            return "navigation_gesture_on";
        }
        // Brands not listed fall back to the same key as Huawei/Honor.
        return "navigationbar_is_min";
    }
    public static void enableImmersive(Activity activity) {
        if (!hasNavigationBar(activity)) {
            return;
        }
        // The LAYOUT flags lay content out behind the bars, HIDE_NAVIGATION and FULLSCREEN hide
        // the bars, and IMMERSIVE keeps them hidden until the user swipes from an edge.
        int visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        activity.getWindow().getDecorView().setSystemUiVisibility(visibility);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }


    // 检测虚拟导航栏是否存在，不一定显示
    private static boolean hasNavigationBar(Context context) {
        boolean hasNavigationBar = true;

        Resources rs = context.getResources();

        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id != 0) {
            boolean showNavigationBar = rs.getBoolean(id);
            String navBarIsMin = null;
            try {
                Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
                // android.os.SystemProperties is not public API, so its get method is reached by
                // reflection; if that fails, navBarIsMin stays null and the resource value
                // decides.
                Method m = systemPropertiesClass.getDeclaredMethod("get", String.class);
                m.setAccessible(true);
                //获取NavigationBar是否隐藏属性
                navBarIsMin = (String) m.invoke(null, "qemu.hw.mainkeys");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // "1" means hardware keys and therefore no bar, and "0" keeps the default of true. Any
            // other value, including null, defers to config_showNavigationBar.
            if ("1".equals(navBarIsMin)) {
                hasNavigationBar = false;
            } else if (!"0".equals(navBarIsMin)) {
                hasNavigationBar = showNavigationBar;
            }
            return hasNavigationBar;
        }

        // 没有系统配置时，以是否有物理菜单键判断
        return !ViewConfiguration.get(context).hasPermanentMenuKey();
    }

    // 导航栏高度
    private static int getNavigationBarHeight(Context context) {
        // 判断物理按键
        ViewConfiguration vc = ViewConfiguration.get(context);
        boolean hasPermanentMenuKey = vc.hasPermanentMenuKey();

        // 判断导航栏属性
        int result = 0;
        int id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        // A device with a permanent menu key reports a height of 0 even if the dimen resource
        // exists.
        if (id > 0 && !hasPermanentMenuKey) {
            result = context.getResources().getDimensionPixelSize(id);
        }

        return result;
    }

    public static void disableImmersive(Activity activity) {
        if (!hasNavigationBar(activity)) {
            return;
        }
        // Drops the layout and hide flags, keeping only the stable layout, so the bars show again.
        int visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        activity.getWindow().getDecorView().setSystemUiVisibility(visibility);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }

    public static int getNavigationBarOffset(Context context) {
        if (shouldShowNavigationBar(context)) {
            return getNavigationBarHeight(context);
        } else {
            return 0;
        }
    }

    // 检测虚拟导航栏是否存在，且显示，考虑沉浸式手势
    private static boolean shouldShowNavigationBar(Context context) {
        boolean navigationBarExist = hasNavigationBar(context);
        if (!navigationBarExist) {
            return false;
        }

        boolean hasMenuKey;
        // Below API 21 the key is read from Settings.System. On newer versions, Vivo and Oppo keep
        // it in Settings.Secure and other brands in Settings.Global. A missing setting defaults to
        // 0, which counts as shown.
        if (Build.VERSION.SDK_INT < 21) {
            hasMenuKey = (Settings.System.getInt(context.getContentResolver(), NavigationBarUtil.navigationKey, 0) != 1); //1表示隐藏导航栏
        } else {
            String brand = Build.BRAND;
            if (brand != null) {
                brand = brand.toLowerCase();
            }
            if ("vivo".equals(brand) || "oppo".equals(brand)) {
                // VIVO、OPPO设备的navigation_gesture_on属性是secure类型
                hasMenuKey = (Settings.Secure.getInt(context.getContentResolver(), NavigationBarUtil.navigationKey, 0) != 1); //1表示隐藏导航栏
            } else {
                hasMenuKey = (Settings.Global.getInt(context.getContentResolver(), NavigationBarUtil.navigationKey, 0) != 1); //1表示隐藏导航栏
            }
        }

        return hasMenuKey;
    }
}
