/*
 * Adds a home-page background to the browser activity. A picked image (request 10001) goes to the
 * system crop action, whose output file (request 10004) becomes the background, and a pixel sample
 * decides whether it counts as dark. A SettingsView overlay is created once and inserted into the
 * container. It is shown when the current page is the home URL and hidden on back. onDestroy
 * triggers a login check if the background changed, and in every case sets an ActionState mark.
 */
package cn.zalnevik.browser.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import cn.zalnevik.browser.view.SettingsView;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.toolbar.ActionState;
import cn.zalnevik.sync.BackupManager2;
import cn.zalnevik.settings.HomeSettings;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.ScreenUtil;
import cn.zalnevik.util.UrlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class HomeSettingActivity extends BrowserActivity {

	private SettingsView backgroundView;

	private String backgroundPath = StoragePaths.filesDir + "/background.png";

	private boolean backgroundChanged = false;

	// Whether the color is dark, judged by its weighted brightness.
	private boolean isDarkColor(int color) {
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		// For example, pure white gives 0.299*255 + 0.578*255 + 0.114*255 ≈ 252.7, which is not
		// below 192, so it is not dark; pure black gives 0, which is dark.
		double m = 0.299 * red + 0.578 * green + 0.114 * blue;
		return m < 128 * 1.5;
	}

	// Samples random pixels and reports whether most of them are dark.
	private boolean speakText(String imgPath) {
		int highCount = 0;
		try {
			FileInputStream in = new FileInputStream(imgPath);
			Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				try {
					in.close();
				} catch(IOException ignored) {
				}
			}
			int imgWidth = bitmap.getWidth();
			int imgHeight = bitmap.getHeight();
			// Takes 49 samples (i < 49). More than 25 dark ones, for example 26 of 49, counts as
			// dark.
			for(int i = 0;i < 50 - 1;i ++) {
				int xCoord = (int)(Math.random() * imgWidth);
				int yCoord = (int)(Math.random() * imgHeight);
				int pixel = bitmap.getPixel(xCoord, yCoord);
				if(isDarkColor(pixel)) highCount ++;
			}
			return highCount > 25;
		}catch(FileNotFoundException e) {
			// A missing file counts as not dark.
			return false;
		}
	}

	private void cropImage(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		//Grant read permission for cropping process.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", true);
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", ScreenUtil.getScreenWidth());
		intent.putExtra("aspectY", ScreenUtil.getScreenHeight());
		intent.putExtra("outputX", ScreenUtil.pxToDpSize(ScreenUtil.getScreenWidth() * 1.5f));
		intent.putExtra("outputY", ScreenUtil.pxToDpSize(ScreenUtil.getScreenHeight() * 1.5f));
		intent.putExtra("return-data", false);
		// Prepare the file URI for the cropped image.
		if(!FileUtils.ensureDirectory(StoragePaths.filesDir))
			return;
		intent.putExtra("output", Uri.fromFile(new File(backgroundPath)));
		startActivityForResult(intent, 10004);
	}

	private boolean isHomePage() {
		return UrlUtil.isHomeUrl(getCurrentUrl());
	}

	@Override
	public void updateWebViewColors() {
		if(isHomePage()) {
			topBar.setLight(ThemeSettings.isNightMode());
			topBar.setNavVisible(false);
			addressBar.setButtonsEnabled(false);
			bindListeners();
			if(backgroundView != null) {
				backgroundView.show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if(intent == null) return;
		// 10001 carries the picked image, which is passed on to cropping. 10004 means the crop
		// result has been written to backgroundPath.
		if(requestCode == 10001 && resultCode == RESULT_OK) {
			Uri uri = intent.getData();
			cropImage(uri);
		}else if(requestCode == 10004) {
			if(resultCode == RESULT_OK) {
				HomeSettings.getInstance().setImage(backgroundPath);
				HomeSettings.getInstance().setDark(speakText(backgroundPath));
				backgroundChanged = true;
			}
		}else {
			// Any other request code with a non-null intent resets the overlay's home switch.
			backgroundView.resetHomeSwitch();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(backgroundChanged) {
			BackupManager2.getInstance().checkLogin();
		}
		ActionState.getInstance().markOne();
	}

	@Override
	protected void resetFlags() {
		// Marks this activity as the startup page whenever the flags are reset.
		this.isStartupPage = true;
	}

	private void bindListeners() {
		// Creates the overlay once; later calls from updateWebViewColors or initBrowser return
		// early, so only one view is ever added.
		if(this.backgroundView != null) return;
		this.backgroundView = new SettingsView(this, this);
		this.backgroundView.setBackgroundColor(getPageColor(getCurrentUrl(), getCurrentTitle()));
		// Inserted at childCount - 2, for example index 3 of 5 children, so it sits before the
		// last two existing children.
		containerLayout.addView(backgroundView, containerLayout.getChildCount() - 2);
	}

	@Override
	public void initBrowser() {
		super.initBrowser();
		bindListeners();
	}

	@Override
	public void goBack(boolean ignoreHistory) {
		// Hides a showing overlay when going back from the home page, then runs the normal back
		// navigation.
		if(isHomePage()) {
			if(backgroundView != null && backgroundView.isShowing()) {
				backgroundView.hide();
			}
		}
		super.goBack(ignoreHistory);
	}
}
