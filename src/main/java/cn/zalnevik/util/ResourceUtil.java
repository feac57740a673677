/*
 * Resolves app resources through the application context: day or night colors chosen by
 * ThemeSettings, strings by id or name, typed arrays of resource ids, and drawable or raw
 * resources opened as streams by name. The field appContext is captured at class load, while
 * several methods fetch App.getAppContext() on each call.
 */
package cn.zalnevik.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import cn.zalnevik.App;
import cn.zalnevik.R;
import cn.zalnevik.model.settings.ThemeSettings;

import java.io.InputStream;

public class ResourceUtil {
	
	private static Context appContext = App.getAppContext();
	
	public static int getColor(int colorId) {
		return ContextCompat.getColor(App.getAppContext(), colorId);
	}

	/**
	 * Callers must accept null, which is returned in night mode instead of the default background.
	 */
	public static Drawable getBackgroundDrawable() {
		if (ThemeSettings.isNightMode()) {
			return null;
		} else {
			return appContext.getResources().getDrawable(R.drawable.bg_default);
		}
	}
	
	/**
	 * A name without "k_" gets that prefix, and a type is cut at its first hyphen. For example,
	 * ("raw-v21", "intro") looks up raw/k_intro. An empty name, an unknown id, or a type other
	 * than drawable or raw returns null.
	 */
	public static InputStream openResourceStream(String type, String name) {
		if (TextUtils.isEmpty(name)) {
			return null;
		}
		if (!name.startsWith("k_")) {
			name = "k_" + name;
		}
		int index = type.indexOf("-");
		if (index > 0) {
			type = type.substring(0, index);
		}
		int id = appContext.getResources().getIdentifier(name, type, appContext.getPackageName());
		if (id == 0) {
			return null;
		}
		if ("drawable".equals(type)) {
			Drawable drawable = appContext.getResources().getDrawable(id);
			return DrawableUtil.toInputStream(drawable);
		} else if ("raw".equals(type)) {
			return FileUtils.openRawResource2(id);
		}
		return null;
	}
	
	/**
	 * Helper method to obtain a formatted string from the application's
	 * resources.
	 * 
	 * @param stringId The id of the string in the application's resources
	 * @param args The string formatting arguments
	 * @return The formatted string
	 */
	public static String getFormattedString(final int stringId, final Object... args) {
		return App.getAppContext().getString(stringId, args);
	}
	
	public static String getStringByName(String name) {
		int id = appContext.getResources().getIdentifier(name, "string", appContext.getPackageName());
		if (id != 0) {
			return getStringById(id);
		}
		// Falls back to the name itself when no string resource has that name.
		return name;
	}
	
	public static int getNightAwareColor() {
		return getColorByTheme(ThemeSettings.isNightMode());
	}

	public static int getColorByTheme(boolean night) {
		return getColor(night ? R.color.light_color2 : R.color.text_color);
	}
	
	/**
	 * fixed=true always gives the primary color; otherwise the color follows night mode.
	 */
	public static int getThemeColor(boolean fixed) {
		return fixed ? getColor(R.color.colorPrimary) : getNightAwareColor();
	}

	public static int getThemeColorWithNight(boolean fixed, boolean night) {
		return fixed ? getColor(R.color.colorPrimary) : getColorByTheme(night);
	}	
	
	/**
	 * Each array entry must reference an integer resource; an entry without a reference yields id
	 * 0, which getInteger cannot resolve.
	 */
	public static int[] getIntegerArray(int arrayId) {
		int[] ids = getResourceIdArray(arrayId);
		int[] colors = new int[ids.length];
		for (int i=0; i<ids.length; i++) {
			colors[i] = App.getAppContext().getResources().getInteger(ids[i]);
		}
		return colors;
	}
	
	public static int[] getResourceIdArray(int arrayId) {
		TypedArray ta = App.getAppContext().getResources()
				.obtainTypedArray(arrayId);
		int[] resIds = new int[ta.length()];
		for (int i=0; i<resIds.length; i++) {
			resIds[i] = ta.getResourceId(i, 0);
		}
		// The ids are copied out before recycle, because a TypedArray must not be read after it is
		// returned to the pool.
		ta.recycle();
		return resIds;
	}
	
	public static String getStringById(int id) {
		return App.getAppContext().getString(id);
	}
	
	public static String[] getStringArray2(int arrayId) {
		return App.getAppContext().getResources().getStringArray(arrayId);
	}
	
	public static String[] getStringArrayFromTypedArray(int arrayId) {
		int[] resIds = getResourceIdArray(arrayId);
		String[] strings = new String[resIds.length];
		for (int i=0; i<strings.length; i++) {
			strings[i] = getStringById(resIds[i]);
		}
		return strings;
	}
	
}
