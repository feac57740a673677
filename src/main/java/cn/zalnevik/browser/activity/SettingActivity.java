/*
 * Top-level settings menu made of eleven labelled TvIvView rows. Each row uses this activity as
 * its click listener, and onClick picks the action from the view id to open a settings screen or a
 * page. onCreate runs initViews, initItems and loadData in that order. The share row, in standard
 * mode, first needs the phone-state permission from PermissionHelper, and permission results are
 * passed to that helper.
 */
package cn.zalnevik.browser.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.browser.pro.R;
import cn.zalnevik.config.UrlConstants;
import cn.zalnevik.helper.PermissionHelper;
import cn.zalnevik.settings.AppSettings2;
import cn.zalnevik.settings.HomeSettings;
import cn.zalnevik.util.IntentUtil;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.view.setting.TvIvView;
import cn.zalnevik.webapp.activity.WebAppActivity;

/**
 * 设置页面
 * 
 */
public class SettingActivity extends BaseViewActivity implements View.OnClickListener {

	private LinearLayout container;
	private TvIvView baseItem;
	private TvIvView menuItem;
	private TvIvView noticeItem;
	private TvIvView advanceItem;
	private TvIvView homeItem;
	private TvIvView safeItem;
	private TvIvView adbItem;
	private TvIvView storageItem;// 存储管理
	private TvIvView webAppItem;
	private TvIvView recommendItem;
	private TvIvView shareItem;

	private PermissionHelper permissionHelper = new PermissionHelper(this);

	@Override
	public void onClick(View v) {
		// Only the ids listed below do anything. A click from any other view falls through with no
		// action.
		switch (v.getId()) {
		case R.id.pref_base_pref:
			IntentUtil.openActivity(this, BaseSettingActivity.class);
			break;

		case R.id.pref_web_storage:
			// StorageSettingActivity uses the "key" extra as its grouping mode, so "keyword" opens
			// the list grouped by record keyword rather than by host.
			Intent intent = new Intent(this, StorageSettingActivity.class);
			intent.putExtra("key", "keyword");
			startActivity(intent);
			break;

		case R.id.pref_title_bar:
        	IntentUtil.openActivity(SettingActivity.this, MenuSettingActivity.class);
			break;

		case R.id.pref_title_safe:
			IntentUtil.openActivity(this, SafeSettingActivity.class);
			break;

		case R.id.pref_title_notice:
			IntentUtil.openActivity(this, NoticeSettingActivity.class);
			break;

		case R.id.pref_title_advance:
			IntentUtil.openActivity(this, AdvanceSettingActivity.class);
			break;
			
		case R.id.pref_title_adb:
			IntentUtil.openActivity(this, AdbSettingActivity.class);
			break;
			
		case R.id.pref_web_app:
			IntentUtil.openActivity(this, WebAppActivity.class);
			break;

		case R.id.pref_homepage:
			// Reuses the intent variable declared in the storage case, which is legal because
			// every case shares the switch block's scope. The current home URL is sent as the
			// intent data.
			intent = new Intent(this, HomeSettingActivity.class);
			intent.setData(Uri.parse(HomeSettings.getInstance().getHome()));
			startActivity(intent);
			break;

		case R.id.pref_share:
			// In standard mode without the permission, this tap opens nothing.
			// onRequestPermissionsResult only forwards the result to the helper, so the about page
			// is not opened from there.
			if (AppSettings2.getInstance().isStandard()
					&& !permissionHelper.ensurePhoneStatePermission()) {
				return;
			}
			IntentUtil.openShowActivity(this, UrlConstants.aboutUrl);
			break;

		case R.id.pref_recommend:
			IntentUtil.openShowActivity(this, "http://site.example/browser/recommend/app.html");
			break;

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setting);
		initViews();
		initItems();
		loadData();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// The helper's return value is ignored here, unlike in SafeSettingActivity.
		permissionHelper.onPermissionResult(requestCode, permissions, grantResults);
	}

	public void initViews() {
		// titleView and iconView are inherited from BaseViewActivity.
		titleView = (TextView) findViewById(R.id.setting_title);
		iconView = (ImageView) findViewById(R.id.setting_icon);
		container = (LinearLayout) findViewById(R.id.setting_container);
		baseItem = (TvIvView) findViewById(R.id.pref_base_pref);
		homeItem = (TvIvView) findViewById(R.id.pref_homepage);
		menuItem = (TvIvView) findViewById(R.id.pref_title_bar);
		safeItem = (TvIvView) findViewById(R.id.pref_title_safe);
		advanceItem = (TvIvView) findViewById(R.id.pref_title_advance);
		noticeItem = (TvIvView) findViewById(R.id.pref_title_notice);
		adbItem = (TvIvView) findViewById(R.id.pref_title_adb);
		storageItem = (TvIvView) findViewById(R.id.pref_web_storage);
		webAppItem = (TvIvView) findViewById(R.id.pref_web_app);
		recommendItem = (TvIvView) findViewById(R.id.pref_recommend);
		shareItem = (TvIvView) findViewById(R.id.pref_share);
	}

	public void loadData() {
	}

	public void initItems() {
		// 容器分隔线
		container.setDividerDrawable(ResourceUtil.getBackgroundDrawable());
		
		setHeaderTitle(R.string.title_pref);
		baseItem.setLabel(R.string.pref_title_base);
		homeItem.setLabel(R.string.pref_title_home);
		menuItem.setLabel(R.string.pref_title_bar);
		safeItem.setLabel(R.string.pref_title_safe);
		advanceItem.setLabel(R.string.pref_title_advance);
		noticeItem.setLabel(R.string.pref_title_notice);
		adbItem.setLabel(R.string.pref_title_adb);
		storageItem.setLabel(R.string.pref_web_storage);
		webAppItem.setLabel(R.string.pref_web_app);
		recommendItem.setLabel(R.string.pref_recommend);
		shareItem.setLabel(R.string.pref_share);

        baseItem.setOnClickListener(this);
        homeItem.setOnClickListener(this);
        menuItem.setOnClickListener(this);
        safeItem.setOnClickListener(this);
        advanceItem.setOnClickListener(this);
        noticeItem.setOnClickListener(this);
        adbItem.setOnClickListener(this);
        storageItem.setOnClickListener(this);
        webAppItem.setOnClickListener(this);
        recommendItem.setOnClickListener(this);
        shareItem.setOnClickListener(this);

		// This is the only place that makes the recommend row visible. In other modes it keeps the
		// visibility set by the layout.
		if (AppSettings2.getInstance().isStandard()) {
			recommendItem.setVisibility(View.VISIBLE);
		}
	}
}
