/*
 * Binds five switches to AppSettings flags. The switch states are loaded on the first onResume
 * through setResumed, not in onCreate. Every listener writes only while the activity is resumed,
 * and each write marks settingsChanged. If anything changed, onDestroy calls
 * BackupManager2.checkLogin once.
 */
package cn.zalnevik.browser.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.browser.pro.R;
import cn.zalnevik.settings.AppSettings;
import cn.zalnevik.sync.BackupManager2;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.view.setting.TvSwView;

/**
 * 提醒设置
 * 
 */
public class NoticeSettingActivity extends BaseViewActivity {
    private LinearLayout container;
    private TvSwView firstSwitch;
    private TvSwView secondSwitch;
    private TvSwView thirdSwitch;
    private TvSwView fourthSwitch;
    private TvSwView fifthSwitch;

	/**
	 * Set by any switch change accepted while resumed. It is read only in onDestroy.
	 */
	private boolean settingsChanged = false;
	/**
	 * True between onResume and onPause. Listeners ignore check changes while it is false.
	 */
	private boolean resumed;
    /**
     * Keeps loadSwitchStates to a single run per activity instance.
     */
    private boolean loaded;

	private void setResumed(boolean resumed) {
        // The load runs before resumed becomes true. Any listener callbacks fired while the saved
        // states are applied therefore see resumed as false and write nothing. Later resumes skip
        // the load.
        if (resumed && !loaded) {
            loadSwitchStates();
        }
		this.resumed = resumed;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_notice_setting);
		initViews();
		initListeners();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// checkLogin is skipped when no switch was changed on this screen.
		if (settingsChanged) {
			// 如果设置信息发生了改变
			BackupManager2.getInstance().checkLogin();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		setResumed(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		setResumed(true);
	}

	public void initViews() {
		titleView = (TextView) findViewById(R.id.notice_title);
		iconView = (ImageView) findViewById(R.id.notice_icon);
        container = findViewById(R.id.notice_container);
        // The field names do not follow the switch order: thirdSwitch is bound to the catalog
        // setting and secondSwitch to the image setting.
        firstSwitch = findViewById(R.id.check_read_mode);
        thirdSwitch = findViewById(R.id.check_catalog_mode);
        secondSwitch = findViewById(R.id.check_image_mode);
        fourthSwitch = findViewById(R.id.check_sniffer);
        fifthSwitch = findViewById(R.id.check_url_scheme);
	}

	public void loadSwitchStates() {
	    // Set first so that the load cannot run again.
	    loaded = true;

	    firstSwitch.setTitleAndChecked(R.string.notice_read_title, AppSettings.getInstance().isCheckReadMode());
        thirdSwitch.setTitleAndChecked(R.string.notice_catalog_title, AppSettings.getInstance().isCheckCatalogMode());
        secondSwitch.setTitleAndChecked(R.string.notice_image_title, AppSettings.getInstance().isCheckImageMode());
        fourthSwitch.setTitleAndChecked(R.string.notice_sniffer_title, AppSettings.getInstance().isCheckSniffer());
	    fifthSwitch.setTitleAndChecked(R.string.notice_url_scheme_title, AppSettings.getInstance().isCheckUrlScheme());
	}

	public void initListeners() {
        // container分隔线
        container.setDividerDrawable(ResourceUtil.getBackgroundDrawable());

        // 切换开关
		setHeaderTitle(R.string.pref_title_notice);
		firstSwitch.setListener(new TvSwView.CheckedListener() {
			@Override
			public void onCheckedChanged(View v, boolean isChecked) {
				// The guard rejects callbacks fired while the saved state is being applied, and
				// any that arrive while paused.
				if (resumed) {
                    AppSettings.getInstance().setCheckReadMode(isChecked);
					settingsChanged = true;
				}
			}
		});
		thirdSwitch.setListener(new TvSwView.CheckedListener() {
			@Override
			public void onCheckedChanged(View v, boolean isChecked) {
				if (resumed) {
                    AppSettings.getInstance().setCheckCatalogMode(isChecked);
					settingsChanged = true;
				}
			}
		});
		secondSwitch.setListener(new TvSwView.CheckedListener() {
			@Override
			public void onCheckedChanged(View v, boolean isChecked) {
                if (resumed) {
                    AppSettings.getInstance().setCheckImageMode(isChecked);
                    settingsChanged = true;
                }
			}
		});
		fourthSwitch.setListener(new TvSwView.CheckedListener() {
			@Override
			public void onCheckedChanged(View v, boolean isChecked) {
				if (resumed) {
                    AppSettings.getInstance().setCheckSniffer(isChecked);
					settingsChanged = true;
				}
			}
		});
		fifthSwitch.setListener(new TvSwView.CheckedListener() {
			@Override
			public void onCheckedChanged(View v, boolean isChecked) {
				if (resumed) {
                    AppSettings.getInstance().setCheckUrlScheme(isChecked);
					settingsChanged = true;
				}
			}
		});
	}
}
