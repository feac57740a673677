/*
 * Static helpers that start activities and system intents: a file chooser, external viewing of a
 * URL or file, ShowActivity, clipboard copies with an optional toast, and package checks. openUrl
 * delegates to openExternalLink. That method builds an ACTION_VIEW intent and relies on
 * PermissionHelper for APK install permission and file URI grants.
 */
package cn.zalnevik.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import cn.zalnevik.App;
import cn.zalnevik.R;
import cn.zalnevik.browser.activity.ShowActivity;
import cn.zalnevik.helper.PermissionHelper;

import java.io.File;

public class IntentUtil {
	public static void openFilePicker(Activity act, String mimeType) {
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType(mimeType);
		// The calling Activity must match request code 10001 in onActivityResult to receive the
		// chosen file.
		act.startActivityForResult(Intent.createChooser(i, App.getAppContext().getString(R.string.choose_file)), 10001);
	}

	public static void openUrl(Context act, PermissionHelper permHelper, String url) {
		openExternalLink(act, permHelper, url, null, null);
	}
	
	public static void openActivity(Context activity, Class cls) {
		Intent intent = new Intent(activity, cls);
		activity.startActivity(intent);
	}
	
	public static void copyText(Context ctx, String text) {
		copyTextWithToast(ctx, text, true);
	}

	/**
	 * The clipboard is always taken from the application context, and ctx is used only for the
	 * toast. If there is no clipboard service, nothing is copied and no toast appears.
	 */
	public static void copyTextWithToast(Context ctx, String text, boolean showToast) {
        ClipboardManager cm = (ClipboardManager) App.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) {
            return;
        }
        ClipData c = ClipData.newPlainText("Label", text);
        cm.setPrimaryClip(c);
		if(showToast) {
			ToastUtil.showCustomToast2(ctx, R.string.msg_copy_to_clipboard);
		}
    }

	public static void copyTextWithDefaultToast(String text) {
		copyTextWithToastId(text, R.string.msg_copy_to_clipboard);
	}

	public static void copyTextWithToastId(String text, int msg) {
		ClipboardManager cm = (ClipboardManager) App.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
		if (cm == null) {
			return;
		}
		ClipData c = ClipData.newPlainText("Label", text);
		cm.setPrimaryClip(c);
		// A message id of 0 suppresses the toast.
		if(msg != 0) {
			ToastUtil.showShortToast(msg);
		}
	}

	/**
	 * Returns false only when no activity handles the intent. It returns true both after a
	 * successful start and when an APK lacks install permission, which PermissionHelper handles
	 * before anything is launched.
	 */
	public static boolean openExternalLink(final Context context,
			PermissionHelper permHelper, final String urlString, 
			final String packageName, final String title) {
		final String mimeType = FileTypes.getMimeType(urlString);
		boolean isApk = FileTypes.isApk(urlString);
		if (isApk && !permHelper.checkInstallPermission(urlString)) {
			return true;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// NEW_TASK is needed because context may be a non-Activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (!TextUtils.isEmpty(title)) {
			intent.putExtra("title", title);
		}
		if (!TextUtils.isEmpty(packageName)) {
			intent.setPackage(packageName);
		}
		if (UrlChecker.isFileUrl(urlString) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			File f = new File(FileUtils.cleanPath(urlString));
			Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", f);
			intent.setDataAndType(uri, mimeType);
			permHelper.grantUriPermissions(uri, intent);
		} else {
			intent.setDataAndType(Uri.parse(urlString), mimeType);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			ToastUtil.showShortToast(R.string.error_intent_resolution);
			return false;
		}
		return true;
	}

	public static void openShowActivity(Context context, String uri) {
		String url = uri.startsWith("show:") ? uri.substring(5) : uri;
		Intent intent = new Intent(context, ShowActivity.class);
		intent.setData(Uri.parse(url));
		context.startActivity(intent);
	}

	/**
	 * A NameNotFoundException means not installed; Edition uses this check to detect the Play
	 * store package.
	 */
	public static boolean isPackageInstalled(String packageName) {
		try {
			App.getAppContext().getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}	
	}

}
