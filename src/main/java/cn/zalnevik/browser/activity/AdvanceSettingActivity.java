/*
 * Shows an advanced-settings screen whose switches and pickers read from and write straight to the
 * AppSettings singleton. onCreate finds the views and attaches listeners. The first onResume fills
 * every control from AppSettings through setListenerActive. After that, each user change is
 * written back at once and marks settingsChanged. TvSwView rows obey the listenerActive flag,
 * which is false while paused and during loading; plain Switch rows ignore it. Two list dialogs
 * pick a download app and a playback package, each stored as a string where null, empty and
 * specific values mean different choices.
 */
package cn.zalnevik.browser.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.browser.pro.R;
import cn.zalnevik.settings.AppSettings;
import cn.zalnevik.sync.BackupManager2;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.ToastUtil;
import cn.zalnevik.view.dialog.ConfirmDialog;
import cn.zalnevik.view.dialog.ListDialog;
import cn.zalnevik.view.setting.TvSwView;

public class AdvanceSettingActivity extends BaseViewActivity {
	
	/**
	 * Displays the current download-app choice and, when tapped, opens its picker.
	 */
	private TextView downloadAppText;
	
	/**
	 * Displays the current playback-package choice and, when tapped, opens its picker.
	 */
	private TextView packageText;
	
	private Switch switchFirst;
	
	private Switch switchSecond;
	
	private Switch switchThird;
	
	// 文字朗读
	private ImageView ttsSettingsButton;
	
	private Switch switchNinth;
	
	private Switch switchTenth;
	
	private TvSwView tvSwFirst, tvSwEighth, tvSwNinth;
	
	private TvSwView tvSwSecond, tvSwThird, tvSwFourth, tvSwFifth, tvSwSixth, tvSwSeventh;
	
	private LinearLayout firstDivider, secondDivider;

	// Set when any option changes; checked in onDestroy
	private boolean settingsChanged = false;
	
	/**
	 * True after the first loadSettings call, so the controls are filled from AppSettings once per
	 * activity instance rather than on every resume.
	 */
	private boolean settingsLoaded;
	
	/**
	 * Gate checked by every TvSwView callback; while false, their changes are neither saved nor
	 * marked. Plain Switch listeners never read it.
	 */
	private boolean listenerActive;
	
	/**
	 * Loading runs before the flag is raised. Any TvSwView callback fired by setTitleAndChecked
	 * during loading therefore sees listenerActive still false and is dropped, instead of writing
	 * the loaded value back and marking a change.
	 */
	private void setListenerActive(boolean active) {
		if (active && !settingsLoaded) loadSettings();
		listenerActive = active;
	}
	
	/**
	 * Lets the user type a download-app value, prefilled with the current display mode. Confirming
	 * with text stores it and refreshes the label; cancel and neutral do nothing.
	 */
	private void showCustomDownloadDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.setTitle(R.string.display_other_app_custom);
		dialog.setMessage(R.string.default_input);
		dialog.setInputText(AppSettings.getInstance().getDisplayMode());
		
		dialog.setButtonListener(new ConfirmDialog.ButtonListener() {
			@Override
			public void onPositive() {
				String value = dialog.getInputText();
				// Empty input is ignored, so this dialog can never store "", which is the value
				// for the second list item.
				if (TextUtils.isEmpty(value)) return;
				AppSettings.getInstance().setDisplayMode(value);
				updateDownloadAppText();
			}
			
			@Override
			public void onNegative() {}
			@Override
			public void onNeutral() {}
		});
		dialog.show();
	}
	
	/**
	 * Same flow for the playback package, except that a null current value is shown as an empty
	 * field.
	 */
	private void showCustomPackageDialog(){
		final ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.setTitle(R.string.custom_play_package);
		dialog.setMessage(R.string.default_input);
		String current = AppSettings.getInstance().getPlayer();
		dialog.setInputText(current == null ? "" : current);
		
		dialog.setButtonListener(new ConfirmDialog.ButtonListener() {
			@Override
			public void onPositive() {
				String value = dialog.getInputText();
				if (TextUtils.isEmpty(value)) return;
				AppSettings.getInstance().setPlayer(value);
				AppSettings.getInstance().setPlayer(value);
				updatePackageText();
			}
			
			@Override
			public void onNegative() {}
			@Override
			public void onNeutral() {}
		});
		dialog.show();
	}
	
	/**
	 * Item positions map to stored values: 0 stores null, 1 stores "", 2 and 3 store fixed package
	 * names, and 4 opens the custom input dialog without storing anything yet.
	 */
	private void showDownloadAppDialog() {
		String[] items = new String[] {
				getString(R.string.display_other_app_norm),
				getString(R.string.display_other_app_none),
				getString(R.string.display_other_app_adm),
				getString(R.string.display_other_app_idm),
				getString(R.string.display_other_app_custom)
		};
		
		ListDialog listDialog = new ListDialog(this);
		listDialog.setItems(items, new ListDialog.AddListener() {
			@Override
			public void onItemClick(int which) {
				if (which == 0) AppSettings.getInstance().setDisplayMode(null);
				else if (which == 1) AppSettings.getInstance().setDisplayMode("");
				else if (which == 2) AppSettings.getInstance().setDisplayMode("com.dv.adm.pay");
				else if (which == 3) AppSettings.getInstance().setDisplayMode("idm.internet.download.manager.plus");
				else if (which == 4) showCustomDownloadDialog();
				// For item 4 this runs right after the custom dialog is shown, before it is
				// answered. The label keeps the old value until onPositive refreshes it, and
				// settingsChanged is set even if that dialog is then cancelled.
				updateDownloadAppText();
				settingsChanged = true;
			}
		});
		listDialog.show();
	}
	
	/**
	 * Positions: 0 stores null, 1 stores "", 2 stores this app's own package name from
	 * getPackageName(), and 3 opens the custom package dialog.
	 */
	private void showPackageChooserDialog() {
		String[] items = new String[] {
				getString(R.string.play_package_label_1),
				getString(R.string.play_package_label_2),
				getString(R.string.play_package_label_3),
				getString(R.string.custom_play_package)
		};
		
		ListDialog listDialog = new ListDialog(this);
		listDialog.setItems(items, new ListDialog.AddListener() {
			@Override
			public void onItemClick(int which) {
				if (which == 0) AppSettings.getInstance().setPlayer(null);
				else if (which == 1) AppSettings.getInstance().setPlayer("");
				else if (which == 2) AppSettings.getInstance().setPlayer(getPackageName());
				else if (which == 3) showCustomPackageDialog();
				updatePackageText();
				settingsChanged = true;
			}
		});
		listDialog.show();
	}
	
	/**
	 * Reverses the mapping of showDownloadAppDialog: null is checked first, then "", then the two
	 * fixed packages. Any other string, such as one typed in the custom dialog, shows the custom
	 * label. Example: "" shows the none label rather than custom, because its equality check comes
	 * before the fallback.
	 */
	private void updateDownloadAppText() {
		String current = AppSettings.getInstance().getDisplayMode();
		if (current == null) {
			downloadAppText.setText(R.string.display_other_app_norm);
		} else if ("".equals(current)) {
			downloadAppText.setText(R.string.display_other_app_none);
		} else if ("com.dv.adm.pay".equals(current)){
			downloadAppText.setText(R.string.display_other_app_adm);
		} else if ("idm.internet.download.manager.plus".equals(current)) {
			downloadAppText.setText(R.string.display_other_app_idm);
		} else {
			downloadAppText.setText(R.string.display_other_app_custom);
		}
	}
	
	/**
	 * Same decoding for the player setting. The third label is chosen only when the stored value
	 * equals this app's package name at run time.
	 */
	private void updatePackageText() {
		String current = AppSettings.getInstance().getPlayer();
		if (current == null) {
			packageText.setText(R.string.play_package_label_1);
		} else if ("".equals(current)) {
			packageText.setText(R.string.play_package_label_2);
		} else if (getPackageName().equals(current)) {
			packageText.setText(R.string.play_package_label_3);
		} else {
			packageText.setText(R.string.custom_play_package);
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views and listeners are set up here, but values are loaded on the first onResume, so
        // every listener already exists when loadSettings changes the controls.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advance_setting);

        initViews();
    	bindListeners();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Only a session that changed something calls checkLogin. Because loadSettings clears the
    	// flag, opening and closing the screen without touching a control does not.
    	if (settingsChanged) BackupManager2.getInstance().checkLogin();
    }
    @Override
    public void onPause() {
    	super.onPause();
    	// Lowering the flag stops TvSwView callbacks from saving while the screen is in the
    	// background; Switch listeners still save.
    	setListenerActive(false);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// The first resume also loads the settings, since setListenerActive calls loadSettings
    	// while none have been loaded.
    	setListenerActive(true);
    }

    /**
     * Only looks up views; iconView and titleView are inherited fields, not declared in this
     * class. Must run before bindListeners and loadSettings, which both dereference these fields.
     */
    public void initViews() {
        iconView = (ImageView) findViewById(R.id.double_icon);
        titleView = (TextView) findViewById(R.id.double_title);
        
        firstDivider = (LinearLayout) findViewById(R.id.first_divider);
        secondDivider = (LinearLayout) findViewById(R.id.second_divider);
        
        switchFirst = (Switch) findViewById(R.id.switch_first);
        switchSecond = (Switch) findViewById(R.id.switch_second);
        switchThird = (Switch) findViewById(R.id.switch_third);
        ttsSettingsButton = (ImageView) findViewById(R.id.settings_button);
        downloadAppText = (TextView) findViewById(R.id.external_browser_text);
        packageText = (TextView) findViewById(R.id.package_text);
        switchNinth = (Switch) findViewById(R.id.switch_ninth);
        switchTenth = (Switch) findViewById(R.id.switch_tenth);
		tvSwFirst = (TvSwView) findViewById(R.id.tv_sw_first);
		tvSwSecond = (TvSwView) findViewById(R.id.tv_sw_second);
		tvSwThird = (TvSwView) findViewById(R.id.tv_sw_third);
		tvSwFourth = (TvSwView) findViewById(R.id.tv_sw_fourth);
		tvSwFifth = (TvSwView) findViewById(R.id.tv_sw_fifth);
		tvSwSixth = (TvSwView) findViewById(R.id.tv_sw_sixth);
		tvSwSeventh = (TvSwView) findViewById(R.id.tv_sw_seventh);
		tvSwEighth = (TvSwView) findViewById(R.id.tv_sw_eighth);
		tvSwNinth = (TvSwView) findViewById(R.id.tv_sw_ninth);
    }
    
    /**
     * Marks loading as done first, sets the header title, then pushes each stored value into its
     * control and refreshes both picker labels.
     */
    public void loadSettings(){
    	settingsLoaded = true;
        setHeaderTitle(R.string.advance_setting);
        
        switchFirst.setChecked(AppSettings.getInstance().isVoiceTurn());
        switchNinth.setChecked(AppSettings.getInstance().isRecover());
        switchSecond.setChecked(AppSettings.getInstance().isPreload());
        switchThird.setChecked(AppSettings.getInstance().isCheckSniffer());
        switchTenth.setChecked(AppSettings.getInstance().isTransWord());
        // CompoundButton.setChecked calls the listeners attached in bindListeners whenever the
        // state changes, which re-saves the same value and sets settingsChanged. Clearing the flag
        // here, after the five switches, discards those marks so loading alone counts as no
        // change.
        settingsChanged = false;
		// These rows are filled while listenerActive is still false, so any callback they raise is
		// ignored.
		tvSwFirst.setTitleAndChecked(R.string.morning_keywords, AppSettings.getInstance().isCheckReadMode());
		tvSwEighth.setTitleAndChecked(R.string.keywords_category, AppSettings.getInstance().isCheckCatalogMode());
		tvSwNinth.setTitleAndChecked(R.string.keywords_img, AppSettings.getInstance().isCheckImageMode());
		tvSwSecond.setTitleAndChecked(R.string.suggest_click_title, AppSettings.getInstance().isSuggestEnabled());
		tvSwThird.setTitleAndChecked(R.string.hot_click_title, AppSettings.getInstance().isHotEnabled());
		tvSwFourth.setTitleAndChecked(R.string.non_keywords_click_title, AppSettings.getInstance().isRecordEnabled());
		tvSwFifth.setTitleAndChecked(R.string.history_click_title, AppSettings.getInstance().isHistoryEnabled());
		tvSwSixth.setTitleAndChecked(R.string.associate_click_title, AppSettings.getInstance().isAssociateEnabled());
		tvSwSeventh.setTitleAndChecked(R.string.background_js_title, AppSettings.getInstance().isBgJsEnabled());
        
        updateDownloadAppText();
        updatePackageText();
    }

	/**
	 * Attaches one save-and-mark handler per control; it is called once, from onCreate.
	 */
	public void bindListeners() {
		
		// The same drawable object is given to both divider layouts.
		Drawable drawable = ResourceUtil.getBackgroundDrawable();
		firstDivider.setDividerDrawable(drawable);
		secondDivider.setDividerDrawable(drawable);
		
        // Plain Switch handlers save unconditionally, without checking listenerActive.
        switchFirst.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppSettings.getInstance().setVoiceTurn(isChecked);
				settingsChanged = true;
			}
		});

        switchSecond.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppSettings.getInstance().setPreload(isChecked);
				settingsChanged = true;
			}
		});

        switchThird.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppSettings.getInstance().setCheckSniffer(isChecked);
				settingsChanged = true;
			}
		});
		
		ttsSettingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Opens the system text-to-speech settings. If no activity handles this
					// action, startActivity throws, and the catch shows a not-supported toast
					// instead of crashing.
					Intent intent = new Intent("com.android.settings.TTS_SETTINGS");
					startActivity(intent);
				} catch (Exception e) {
					ToastUtil.showCustomToast2(AdvanceSettingActivity.this, R.string.device_not_support);
				}
			}
		});
		
		// The label text itself is the tap target, so it serves as both display and button.
		downloadAppText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDownloadAppDialog();
			}
		});
		
		packageText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPackageChooserDialog();
			}
		});
		
		switchNinth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppSettings.getInstance().setRecover(isChecked);
				settingsChanged = true;
			}
		});
		
		switchTenth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppSettings.getInstance().setTransWord(isChecked);
				settingsChanged = true;
			}
		});

		tvSwSecond.setListener(new TvSwView.CheckedListener() {
			@Override
			public void onCheckedChanged(View v, boolean checked) {
				// Callbacks are dropped while paused or before loading; the same guard opens each
				// TvSwView handler below.
				if (!listenerActive) return;
				AppSettings.getInstance().setSuggestEnabled(checked);
				settingsChanged = true;
			}
		});

		tvSwThird.setListener(new TvSwView.CheckedListener() {
			@Override
			public void onCheckedChanged(View v, boolean checked) {
				if (!listenerActive) return;
				AppSettings.getInstance().setHotEnabled(checked);
				settingsChanged = true;
			}
		});

		tvSwFourth.setListener(new TvSwView.CheckedListener() {
			@Override
			public void onCheckedChanged(View v, boolean checked) {
				if (!listenerActive) return;
				AppSettings.getInstance().setRecordEnabled(checked);
				settingsChanged = true;
			}
		});

		tvSwFifth.setListener(new TvSwView.CheckedListener() {
			@Override
			public void onCheckedChanged(View v, boolean checked) {
				if (!listenerActive) return;
				AppSettings.getInstance().setHistoryEnabled(checked);
				settingsChanged = true;
			}
		});

		tvSwSixth.setListener(new TvSwView.CheckedListener() {
			@Override
			public void onCheckedChanged(View v, boolean checked) {
				if (!listenerActive) return;
				AppSettings.getInstance().setAssociateEnabled(checked);
				settingsChanged = true;
			}
		});

		tvSwSeventh.setListener(new TvSwView.CheckedListener() {
			@Override
			public void onCheckedChanged(View v, boolean checked) {
				if (!listenerActive) return;
				AppSettings.getInstance().setBgJsEnabled(checked);
				settingsChanged = true;
			}
		});

		tvSwFirst.setListener(new TvSwView.CheckedListener() {
			@Override
			public void onCheckedChanged(View v, boolean checked) {
				if (!listenerActive) return;
				AppSettings.getInstance().setCheckReadMode(checked);
				settingsChanged = true;
			}
		});

		tvSwEighth.setListener(new TvSwView.CheckedListener() {
			@Override
			public void onCheckedChanged(View v, boolean checked) {
				if (!listenerActive) return;
				AppSettings.getInstance().setCheckCatalogMode(checked);
				settingsChanged = true;
			}
		});

		tvSwNinth.setListener(new TvSwView.CheckedListener() {
			@Override
			public void onCheckedChanged(View v, boolean checked) {
				if (!listenerActive) return;
				AppSettings.getInstance().setCheckImageMode(checked);
				settingsChanged = true;
			}
		});
	}
}
