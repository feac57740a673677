/*
 * Builds a settings screen whose rows edit stored preferences through singleton settings objects
 * and dialogs. onCreate finds the views, labels them and attaches listeners, then fills the value
 * texts through the update helpers. Switch states are loaded only on the first resume, and the
 * resumed flag makes the switch listeners ignore changes made while paused or while those states
 * load. Dialog choices write a setting, refresh the matching row and often set settingsChanged,
 * which makes onDestroy ask BackupManager2 to check login. Data clearing, backup import and
 * export, and a sync login run on an AsyncTask are also driven from here.
 */
package cn.zalnevik.browser.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebStorage;
import android.widget.LinearLayout;

import cn.zalnevik.App;
import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.toolbar.ActionState;
import cn.zalnevik.history.HistoryManager;
import cn.zalnevik.search.SearchHistory;
import cn.zalnevik.helper.PermissionHelper;
import cn.zalnevik.sync.BackupManager;
import cn.zalnevik.sync.DeviceInfo;
import cn.zalnevik.sync.BackupManager2;
import cn.zalnevik.database.TaskStore;
import cn.zalnevik.database.UserAgentDao;
import cn.zalnevik.settings.AppSettings2;
import cn.zalnevik.settings.AppSettings;
import cn.zalnevik.settings.BrowserSettings;
import cn.zalnevik.settings.HomeSettings;
import cn.zalnevik.model.DownloadRecord;
import cn.zalnevik.model.FileInfo;
import cn.zalnevik.model.HashedName;
import cn.zalnevik.util.AndroidVersion;
import cn.zalnevik.util.AssetUtils;
import cn.zalnevik.util.Crypto;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.HashUtils;
import cn.zalnevik.util.IntentUtil;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.StreamUtils;
import cn.zalnevik.util.ToastUtil;
import cn.zalnevik.view.dialog.ConfirmDialog;
import cn.zalnevik.view.dialog.ListDialog;
import cn.zalnevik.view.dialog.SeekBarDialog;
import cn.zalnevik.view.setting.TvIvView;
import cn.zalnevik.view.setting.TvSwView;
import cn.zalnevik.view.setting.TvTvView;
import cn.zalnevik.web.BrowserWebView;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class BaseSettingActivity extends BaseViewActivity {

	/**
	 * True between onResume and onPause. Switch listeners return early while it is false, so
	 * checked-state changes made then do not write settings.
	 */
	private boolean resumed;
	/**
	 * Set by initSwitches, so stored switch states are loaded only on the first resume;
	 * showModeDialog calls initSwitches again to reload them.
	 */
	private boolean initialized;
	/**
	 * Handles the storage permission request made by the backup menu; permission results are
	 * forwarded to it.
	 */
	private PermissionHelper settingsHelper = new PermissionHelper(this);
	/**
	 * Set when a dialog changes the zoom, user agent, search engine or mode; onDestroy then asks
	 * BackupManager2 to check login.
	 */
	private boolean settingsChanged = false;

	private LinearLayout listLayout;

	private TvTvView engineItem;
	private TvTvView textSizeItem;
	private TvTvView modeItem;
	private TvTvView zoomItem;

	private TvSwView imageSwitch;
	private TvSwView cookieSwitch;
	private TvSwView javaScriptSwitch;
	private TvSwView syncSwitch;


	private TvIvView clearDataItem;
	private TvIvView homeItem;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A null intent returns before super is called, so in that case no result reaches the base
		// class, whatever the request code.
		if(intent == null) return;
		// 10002 is the request code used by pickImage. The chosen file is imported as a backup,
		// and two ActionState marks are set.
		if(requestCode == 10002 && resultCode == RESULT_OK) {
			Uri uri = intent.getData();
			BackupManager.getInstance().importUri(this, uri, true);
			ActionState.getInstance().markOne();
			ActionState.getInstance().markThree();
		}else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(2131492904);
		findViews();
		setupViews();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(settingsChanged) {
			BackupManager2.getInstance().checkLogin();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the backup menu asks for a permission (storage); it opens once granted.
		if(settingsHelper.onPermissionResult(requestCode, permissions, grantResults)) {
			showHomeDialog();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		updateResumeState(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		updateResumeState(true);
	}

	public void findViews() {
		titleView = findViewById(2131296373);
		iconView = findViewById(2131296371);
		listLayout = findViewById(2131296372);
		engineItem = findViewById(2131296915);
		textSizeItem = findViewById(2131296896);
		modeItem = findViewById(2131296882);
		zoomItem = findViewById(2131296909);
		imageSwitch = findViewById(2131296901);
		cookieSwitch = findViewById(2131296875);
		javaScriptSwitch = findViewById(2131296874);
		syncSwitch = findViewById(2131296908);
		clearDataItem = findViewById(2131296868);
		homeItem = findViewById(2131296862);
	}

	public void pickImage() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		startActivityForResult(Intent.createChooser(intent, App.getAppContext().getString(2131820907)), 10002);
	}

	/**
	 * Loads the switches from stored settings. The cookie and JavaScript rows show the home
	 * hide-top and hide-bottom flags, the image row shows the slide flag, and the sync row shows
	 * the sync flag.
	 */
	public void initSwitches() {
		initialized = true;
		cookieSwitch.setTitleAndChecked(2131821493, HomeSettings.getInstance().isHideTop());
		javaScriptSwitch.setTitleAndChecked(2131821492, HomeSettings.getInstance().isHideBottom());
		imageSwitch.setTitleAndChecked(2131821514, AppSettings.getInstance().isSlide());
		syncSwitch.setTitleAndChecked(2131821518, AppSettings2.getInstance().isSync());
	}

	/**
	 * Dereferences every view that findViews looked up, so it must run after findViews.
	 */
	public void setupViews() {
		listLayout.setDividerDrawable(ResourceUtil.getBackgroundDrawable());
		setHeaderTitle(2131821472);
		engineItem.setText(2131821527);
		textSizeItem.setText(2131821510);
		modeItem.setText(2131821500);
		zoomItem.setText(2131821519);
		clearDataItem.setLabel(2131821480);
		homeItem.setLabel(2131821468);

		cookieSwitch.setListener(new TvSwView.CheckedListener() {
			@Override
			public void onCheckedChanged(View compoundButton, boolean b) {
				// Returns early for changes made while not resumed, such as the states set by
				// initSwitches during the first onResume, which runs before resumed becomes true.
				if(!resumed) return;
				HomeSettings.getInstance().setHideTop(b);
				ActionState.getInstance().markTwo();
				// The mode row summarizes both hide flags, so it is refreshed after either switch
				// changes.
				updateModeItem();
			}
		});
		javaScriptSwitch.setListener(new TvSwView.CheckedListener() {
			@Override
			public void onCheckedChanged(View compoundButton, boolean b) {
				if(!resumed) return;
				HomeSettings.getInstance().setHideBottom(b);
				ActionState.getInstance().markTwo();
				updateModeItem();
			}
		});
		imageSwitch.setListener(new TvSwView.CheckedListener() {
			@Override
			public void onCheckedChanged(View compoundButton, boolean b) {
				if(!resumed) return;
				AppSettings.getInstance().setSlide(b);
				ActionState.getInstance().markTwo();
			}
		});
		syncSwitch.setListener(new TvSwView.CheckedListener() {
			@Override
			public void onCheckedChanged(View compoundButton, boolean b) {
				if(!resumed) return;
				// Turning sync off takes effect at once. Turning it on only opens the login
				// dialog; LoginTask sets the flag on success, and the switch is unchecked on
				// failure or cancel.
				if(!b) {
					AppSettings2.getInstance().setSync(false);
				}else {
					showLoginDialog();
				}
			}
		});

		engineItem.setListener(new TvTvView.TextClickListener() {
				@Override
				public void onClick(View view) {
						showEngineDialog();
				}
		});
		textSizeItem.setListener(new TvTvView.TextClickListener() {
				@Override
				public void onClick(View view) {
						showTextSizeDialog();
				}
		});
		modeItem.setListener(new TvTvView.TextClickListener() {
				@Override
				public void onClick(View view) {
						showModeDialog();
				}
		});
		zoomItem.setListener(new TvTvView.TextClickListener() {
				@Override
				public void onClick(View view) {
						showZoomDialog();
				}
		});

		clearDataItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showClearDataDialog();
			}
		});
		homeItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHomeDialog();
			}
		});

		// Fills the four value rows from the current settings.
		updateEngineItem();
		updateTextSizeItem();
		updateModeItem();
		updateZoomItem();
	}

	/**
	 * Logs in on a worker thread with a username and password and reports the result back on the
	 * UI thread.
	 */
	private class LoginTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... strings) {
			String username = strings[0];
			String password = strings[1];
			String urlString = String.format("http://api.browser.example:8080/Downloader/Login?username=%s&password=%s&deviceid=%s", Uri.encode(username), Crypto.encrypt(password, "0000000000000000"), DeviceInfo.getInstance().getDeviceId());
			String response = StreamUtils.readTextLines(AssetUtils.openUrl(urlString));
			// Boolean.valueOf treats any response other than "true" (case ignored), including
			// null, as a failed login.
			boolean result = Boolean.valueOf(response);
			// On success the credentials are stored, the remote backup is downloaded and a full
			// backup is made, all on the worker thread before the UI is told.
			if(result) {
				AppSettings2.getInstance().setUsername(username);
				AppSettings2.getInstance().setPassword(password);
				BackupManager2.getInstance().downloadBackup();
				BackupManager2.getInstance().backupAll();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The same toast is shown for success and failure; only the sync flag or the switch
			// state differs.
			ToastUtil.showCustomToast(BaseSettingActivity.this, 2131820659);
			if(result){
				AppSettings2.getInstance().setSync(true);
			}else {
				syncSwitch.setChecked(false);
			}
		}
	}

	/**
	 * Order matters: initSwitches runs before resumed becomes true, so any listener calls caused
	 * by loading the stored values return early.
	 */
	private void updateResumeState(boolean resume) {
		if(resume && !initialized)
			this.initSwitches();
		this.resumed = resume;
	}

	/**
	 * Without storage permission this returns; onRequestPermissionsResult reopens the menu once
	 * permission is granted. Item 0 exports everything, item 1 shares a summary, and item 2 picks
	 * a file to import.
	 */
	private void showHomeDialog() {
		if(!settingsHelper.ensureStoragePermission())
			return;
		ListDialog dialog = new ListDialog(this);
		dialog.setItems(2130903097, new ListDialog.AddListener() {
				@Override
				public void onItemClick(int position) {
						switch(position) {
								case 0:
										BackupManager.getInstance().exportAll(BaseSettingActivity.this);
										break;
								case 1:
										BackupManager.getInstance().shareSummary(BaseSettingActivity.this);
										break;
								case 2:
										pickImage();
										break;
						}
				}
		});
		dialog.show();
	}

	private void showClearDataDialog() {
		final ListDialog dialog = new ListDialog(this);
		String clearArray = BrowserSettings.getInstance().getClearArray();
		// One checkbox for each of the five clearable items; all are unchecked unless a valid
		// saved selection is found.
		boolean[] selected = new boolean[5];
		// The selection is stored in the form written by Arrays.toString.
		if(clearArray != null) {
				// Strips the brackets, so "[true, false, false, true, false]" splits into five
				// values. Any count other than five leaves every box unchecked.
				clearArray = clearArray.substring(1, clearArray.length() - 1);
				String[] array = clearArray.split(",");
				if(array.length == 5) {
						for(int i = 0;i < 5;i ++) {
								selected[i] = Boolean.parseBoolean(array[i].trim());
						}
				}
		}
		dialog.setSelected(selected);
		dialog.setItems(2130903098);
		dialog.setAddListener(null);
		dialog.setConfirmListener(new ListDialog.ConfirmListener() {
			@Override
			public void onConfirm() {
				// clearSelectedData also saves the selection, so the dialog opens with it next
				// time.
				clearSelectedData(dialog.getSelected());
				ToastUtil.showCustomToast(BaseSettingActivity.this, 2131821646);
			}
		});
		dialog.show();
	}

	/**
	 * Deletes files in the video directory whose names are not the hash of any type-2 download
	 * record's file name. Matching uses only the last path segment, so the files those records
	 * still use are kept.
	 */
	private void deleteUnusedFiles() {
		HashSet<String> hashedNames = new HashSet<>();
		for(DownloadRecord downloadRecord :TaskStore.getInstance().listByType(2)) {
			hashedNames.add(HashUtils.hash(downloadRecord.fileName));
		}
		for(FileInfo fileInfo :FileUtils.listFileInfos(StoragePaths.videoDir)) {
			String path = fileInfo.path;
			String fileName = path.substring(path.lastIndexOf(File.separator) + 1);
			if(!hashedNames.contains(fileName)) {
				FileUtils.deletePath(path);
			}
		}
	}

	/**
	 * The first field holds the username, prefilled and numeric; the second holds the password.
	 * The negative button and cancel uncheck the switch, keeping it in step with the unset sync
	 * flag.
	 */
	private void showLoginDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.setTitle(2131820647);
		dialog.setMessage(2131820652);
		dialog.setInputText(AppSettings2.getInstance().getUsername());
		dialog.setInputType(InputType.TYPE_CLASS_NUMBER);
		dialog.setSecondHint(2131820648);
		dialog.setSecondInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		dialog.setButtonListener(new ConfirmDialog.ButtonListener() {
			@Override
			public void onPositive() {
				String username = dialog.getInputText();
				String password = dialog.getPassword();
				// Both values need at least six characters; shorter input unchecks the switch and
				// no login runs.
				if(username.length() < 6 || password.length() < 6) {
					syncSwitch.setChecked(false);
					return;
				}
				new LoginTask().execute(username, password);
			}
			@Override
			public void onNeutral() {}

			@Override
			public void onNegative() {
				syncSwitch.setChecked(false);
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				syncSwitch.setChecked(false);
			}
		});
		dialog.show();
	}

	/**
	 * Shows the current search engine on textSizeItem by mapping the stored engine id to its
	 * label. An unknown id falls back to the first label.
	 */
	private void updateTextSizeItem() {
		HashMap<Integer, Integer> map = new HashMap<>();
		map.put(2131230990, 2131821447);
		map.put(2131230997, 2131821455);
		map.put(2131230996, 2131821454);
		map.put(2131230995, 2131821453);
		map.put(2131230991, 2131821448);
		map.put(2131230994, 2131821451);
		map.put(2131230998, 2131821456);
		map.put(2131230993, 2131821450);
		int id = BrowserSettings.getInstance().getSearchEngine();
		textSizeItem.setValue(map.get(id) != null ? map.get(id) : 2131821447);
	}

	private void updateZoomItem() {
		int zoom = HomeSettings.getInstance().getTextZoom();
		// For example, a stored zoom of 120 displays "120%".
		zoomItem.setValue(zoom + "%");
	}

	private void showZoomDialog() {
		SeekBarDialog dialog = new SeekBarDialog(this);
		dialog.setTitle(2131820859);
		// The bar's maximum is 150. Each change is saved and shown at once, not when the dialog
		// closes.
		dialog.setMax(150);
		dialog.setProgress(HomeSettings.getInstance().getTextZoom());
		dialog.setOnTextSizeChangeListener(new SeekBarDialog.OnTextSizeChangeListener() {
			@Override
			public void onTextSizeChanged(int zoomSize) {
				HomeSettings.getInstance().setTextZoom(zoomSize);
				updateZoomItem();
				settingsChanged = true;
			}
		});
		dialog.show();
	}

	/**
	 * Looks up the title for the stored user-agent id, using an empty string if none is found, and
	 * shows the agent text found for that title.
	 */
	private void updateEngineItem() {
		int engineId = BrowserSettings.getInstance().getUserAgentId();
		String title = UserAgentDao.getInstance().getTitleOr(engineId, "");
		String text = UserAgentDao.getInstance().getAgent(title);
		engineItem.setValue(text);
	}

	/**
	 * Lists the saved user agents by their path field, followed by one extra entry. With three
	 * agents, positions 0–2 store that agent's hash and position 3 opens UaSettingActivity.
	 */
	private void showEngineDialog() {
		final List<HashedName> list = UserAgentDao.getInstance().listAll(true);
		String[] items = new String[list.size() + 1];
		for(int i = 0;i < list.size();i ++) {
				items[i] = list.get(i).path;
		}
		items[list.size()] = getString(2131821706);
		ListDialog dialog = new ListDialog(this);
		dialog.setItems(items, new ListDialog.AddListener() {
				@Override
				public void onItemClick(int position) {
						if(position == list.size()) {
								openUserAgentSettings();
						}else {
								BrowserSettings.getInstance().setUserAgent(list.get(position).hash);
								updateEngineItem();
								settingsChanged = true;
						}
				}
		});
		dialog.show();
	}

	/**
	 * Labels and engine ids come from two parallel resource arrays, indexed by the same position.
	 * Choosing the last id's position opens the custom engine dialog instead of saving.
	 */
	private void showTextSizeDialog() {
		String[] items = ResourceUtil.getStringArrayFromTypedArray(2130903065);
		int[] ids = ResourceUtil.getResourceIdArray(2130903064);
		ListDialog dialog = new ListDialog(this);
		dialog.setTitle(2131821510);
		dialog.setItems(items, new ListDialog.AddListener() {
				@Override
				public void onItemClick(int position) {
						if(position == ids.length - 1) {
								showCustomEngineDialog();
						}else {
								BrowserSettings.getInstance().setSearchEngine(ids[position]);
								updateTextSizeItem();
								settingsChanged = true;
						}
				}
		});
		dialog.show();
	}

	/**
	 * Empty input changes nothing. Otherwise the engine is set to the custom id before the text is
	 * saved, so the row shows that id's label. settingsChanged is not set here.
	 */
	private void showCustomEngineDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.setTitle(2131820765);
		dialog.setMessage(2131820764);
		dialog.setInputText(BrowserSettings.getInstance().getCustomSearch());
		dialog.setButtonListener(new ConfirmDialog.ButtonListener() {
				@Override
				public void onPositive() {
						String input = dialog.getInputText();
						if(TextUtils.isEmpty(input)) return;
						BrowserSettings.getInstance().setSearchEngine(2131230993);
						BrowserSettings.getInstance().setCustomSearch(input);
						updateTextSizeItem();
				}

				@Override
				public void onNeutral() {}

				@Override
				public void onNegative() {}
		});
		dialog.show();
	}

	private void openUserAgentSettings() {
		IntentUtil.openActivity(this, UaSettingActivity.class);
	}

	/**
	 * Three of the four flag combinations have a label. Hide-bottom without hide-top shows an
	 * empty value.
	 */
	private void updateModeItem() {
		boolean hideTop = HomeSettings.getInstance().isHideTop();
		boolean hideBottom = HomeSettings.getInstance().isHideBottom();
		if(hideTop && hideBottom) {
			modeItem.setValue(2131821254);
		}else if(hideTop && !hideBottom) {
			modeItem.setValue(2131821256);
		}else if(!hideTop && !hideBottom) {
			modeItem.setValue(2131821255);
		}else {
			modeItem.setValue("");
		}
	}

	/**
	 * Position 0 clears both hide flags, 1 sets only hide-top, and 2 sets both. The switches are
	 * then reloaded to match.
	 */
	private void showModeDialog() {
		String[] items = new String[3];
		items[0] = getString(2131820801);
		items[1] = getString(2131820802);
		items[2] = getString(2131820800);
		ListDialog dialog = new ListDialog(this);
		dialog.setItems(items, new ListDialog.AddListener() {
				@Override
				public void onItemClick(int position) {
						switch(position) {
								case 0:
										HomeSettings.getInstance().setHideTop(false);
										HomeSettings.getInstance().setHideBottom(false);
										break;
								case 1:
										HomeSettings.getInstance().setHideTop(true);
										HomeSettings.getInstance().setHideBottom(false);
										break;
								case 2:
										HomeSettings.getInstance().setHideTop(true);
										HomeSettings.getInstance().setHideBottom(true);
										break;
						}
						updateModeItem();
						initSwitches();
						ActionState.getInstance().markTwo();
						settingsChanged = true;
				}
		});
		dialog.show();
	}

	/**
	 * Saves the selection in the Arrays.toString form that showClearDataDialog parses. Then it
	 * clears each checked item by index: 0 the app cache directory, 1 cookies and web storage, 2
	 * WebView form data, 3 browsing and search history, 4 the proxy cache folder plus unused video
	 * files.
	 */
	private void clearSelectedData(boolean[] a) {
		BrowserSettings.getInstance().setClearArray(Arrays.toString(a));
		for(int i = 0;i < a.length;i ++) {
			if(a[i]) {
				switch(i) {
					case 0:
						FileUtils.deleteRecursively(getCacheDir());
						break;
					case 1:
						// removeAllCookies and flush need Lollipop or later. Older versions go
						// through CookieSyncManager, whose createInstance must come before
						// getInstance().sync().
						if(AndroidVersion.isLollipopOrLater()) {
							CookieManager.getInstance().removeAllCookies(null);
							CookieManager.getInstance().flush();
						}else {
							CookieSyncManager.createInstance(this);
							CookieManager.getInstance().removeAllCookie();
							CookieSyncManager.getInstance().sync();
						}
						WebStorage.getInstance().deleteAllData();
						break;
					case 2:
						// A temporary WebView is created only to clear form data, then destroyed.
						BrowserWebView browserWebView = new BrowserWebView(this);
						browserWebView.clearFormData();
						browserWebView.destroy();
						break;
					case 3:
						HistoryManager.getInstance().clear();
						SearchHistory.getInstance().clear();
						break;
					case 4:
						FileUtils.deletePath(StoragePaths.cacheDir + File.separator + "proxy");
						deleteUnusedFiles();
						break;
				}
			}
		}
	}
}
