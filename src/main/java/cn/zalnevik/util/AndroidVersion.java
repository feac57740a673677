/*
 * Reads the device SDK level once and answers whether it is at least Lollipop, Marshmallow or
 * Oreo; StatusBarUtil uses these checks to gate window calls.
 */
package cn.zalnevik.util;

import android.os.Build;

public class AndroidVersion {

	public static final int sdkInt = Build.VERSION.SDK_INT;

	public static boolean isOreoOrLater() {
		return sdkInt >= Build.VERSION_CODES.O;
	}

	public static boolean isLollipopOrLater() {
		return sdkInt >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static boolean isMarshmallowOrLater() {
		return sdkInt >= Build.VERSION_CODES.M;
	}
}
