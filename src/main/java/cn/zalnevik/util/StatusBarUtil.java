/*
 * Picks once, in initStatusBarMode, how this device switches status-bar icon color: MIUI extra
 * flags, Flyme's meizuFlags, or the Marshmallow light-status-bar flag. The choice is stored in the
 * static statusBarMode, and later calls branch on it, so initStatusBarMode must run first. Until
 * it does, the mode is -1, which matches no constant: setStatusBarTextDark does nothing, and both
 * color methods take their non-default path. Vendor hooks are reached by reflection and return
 * false on devices without them.
 */
package cn.zalnevik.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Status Bar Tint
 *
 * Interface Global Method：
 * static int getStatusBarMode();
 * static boolean isLightNavigationBar();
 * static void setStatusBarColor(Activity activity,int statusColor);
 * static void setStatusBarTextDark(Activity  activity, boolean dark);
 * static boolean setMiuiDarkIcon(Window window, boolean dark);
 */
public class StatusBarUtil {

	public static boolean enabled = true;

	/**
	 * Get the current mode（0:system default,1:MIUI,2:Flyme,3:Android 6.0+）
	 */
	public static int getStatusBarMode(){
		return statusBarMode;
	}

	private static int statusBarMode = -1;
	private static boolean lightNavBar;
	private static final int LIGHT_MODE_DEFAULT = 0x00;
	private static final int LIGHT_MODE_MIUI = 0x01;
	private static final int LIGHT_MODE_FLYME = 0x02;
	private static final int LIGHT_MODE_M = 0x03;

	public static void initStatusBarMode(Activity activity) {
		Window window = activity.getWindow();
		if(AndroidVersion.isLollipopOrLater()) {
			// Probing applies the mode as well: passing true leaves MIUI or Flyme icons light and
			// resets the visibility flags to LAYOUT_FULLSCREEN.
			if (setMiuiDarkIcon(window, true)) {
				statusBarMode = LIGHT_MODE_MIUI;
			} else if (setMeizuDarkIcon(window, true)) {
				statusBarMode = LIGHT_MODE_FLYME;
			} else if (AndroidVersion.isMarshmallowOrLater()) {
				statusBarMode = LIGHT_MODE_M;
			} else {
				statusBarMode = LIGHT_MODE_DEFAULT;
			}
			int navBarColor = activity.getWindow().getNavigationBarColor();
			// lightNavBar is true on Oreo and later regardless of color; before that, only a
			// navigation bar that is exactly white counts.
			lightNavBar = AndroidVersion.isOreoOrLater() || navBarColor == Color.WHITE;
		} else {
			statusBarMode = LIGHT_MODE_DEFAULT;
		}
	}

	/**
	 * Set the status bar color
	 */
	public static void setStatusBarColor(Activity activity, int statusBarColor){
		if(AndroidVersion.isLollipopOrLater()) {
			// Devices without a way to switch icon color get a black status bar whatever color was
			// asked for.
			if (statusBarMode == LIGHT_MODE_DEFAULT) {
				statusBarColor = Color.BLACK;
			}
			Window window = activity.getWindow();
			window.addFlags(LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(statusBarColor);
		}
	}

	/**
	 * Set the status bar font color
	 */
	public static void setStatusBarTextDark(Activity activity, boolean dark){
		Window window = activity.getWindow();
		if (statusBarMode == LIGHT_MODE_MIUI) {
			setMiuiDarkIcon(window, dark);
		} else if (statusBarMode == LIGHT_MODE_FLYME) {
			setMeizuDarkIcon(window, dark);
		} else if (statusBarMode == LIGHT_MODE_M) {
			setLightStatusBarFlag(window, dark);
		}
	}

	private static void setLightStatusBarFlag(Window window, boolean dark) {
		if(AndroidVersion.isMarshmallowOrLater()) {
			// dark=false adds SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which gives dark icons, while
			// dark=true gives light icons. Either way all other visibility flags are replaced.
			window.getDecorView().setSystemUiVisibility(!dark ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN : View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
	}

	public static void applyStatusBarColor(Activity activity) {
		if(AndroidVersion.isLollipopOrLater()) {
			int statusBarCol = StatusBarUtil.getStatusBarMode();
			Window window = activity.getWindow();
			int color;
			if (statusBarCol == StatusBarUtil.LIGHT_MODE_DEFAULT) {
				window.addFlags(LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				color = Color.BLACK;
			} else {
				// A translucent flag would override the color, so it is cleared; content is then
				// laid out under a transparent bar.
				window.clearFlags(LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
				window.addFlags(LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				color = Color.TRANSPARENT;
			}
			window.setStatusBarColor(color);
		}
	}
	
	public static void setFullScreen(Activity activity, boolean show) {
		int bits = LayoutParams.FLAG_FULLSCREEN;
		// setFlags applies value only within the FLAG_FULLSCREEN mask: show=true clears it and
		// show=false sets it, leaving other window flags untouched.
		int value = show ? 0 : LayoutParams.FLAG_FULLSCREEN;
		activity.getWindow().setFlags(value, bits);
	}

	public static boolean isLightNavigationBar() {
		return lightNavBar;
	}

	//Flyme
	private static boolean setMeizuDarkIcon(Window window, boolean dark) {
		boolean result = false;
		if (window != null) {
			try {
				WindowManager.LayoutParams lp = window.getAttributes();
				// The bit comes from a static field and the current flags from an instance field.
				// dark clears the bit and otherwise sets it, and the result is written back
				// through setAttributes. A missing field makes the method return false.
				Field darkFlag = WindowManager.LayoutParams.class
						.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
				Field meizuFlags = WindowManager.LayoutParams.class
						.getDeclaredField("meizuFlags");
				darkFlag.setAccessible(true);
				meizuFlags.setAccessible(true);
				int bit = darkFlag.getInt(null);
				int value = meizuFlags.getInt(lp);
				if (dark) {
					value &= ~bit;
				} else {
					value |= bit;
				}
				meizuFlags.setInt(lp, value);
				window.setAttributes(lp);
				setLightStatusBarFlag(window, dark);
				result = true;
			} catch (Exception e) {

			}
		}
		return result;
	}

	/*
	* Parameter true clears the dark icon flag (light icons), false sets it (dark icons).
	*/
	public static boolean setMiuiDarkIcon(Window window, boolean dark) {
		boolean result = false;
		if (window != null) {
			Class clazz = window.getClass();
			try {
				// The flag comes from MIUI's hidden LayoutParams class. setExtraFlags(value, mask)
				// then uses the flag as the mask, so only that bit changes. If either the class or
				// the method is missing, the method returns false.
				Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
				Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
				int darkModeFlag = field.getInt(layoutParams);

				Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
				extraFlagField.invoke(window, dark ? 0 : darkModeFlag, darkModeFlag);
				setLightStatusBarFlag(window, dark);
				result = true;
			} catch (Exception e) {

			}
		}
		return result;
	}

}
