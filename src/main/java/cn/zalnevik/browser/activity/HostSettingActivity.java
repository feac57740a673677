/*
 * Shows the per-site settings for the host name passed in the intent's "key" extra: its user
 * agent, a switch for blocking app launches, counts of its ad-block rules and stored records, and
 * a button that clears its web storage. onCreate runs initViews, initTexts and then initListeners,
 * and that order matters because initListeners sets hostName before anything reads it. Choices are
 * written to StorageDb under hostName with the keys "user_agent" and "forbid_app". The rule and
 * storage rows open other screens with the pair "host" and hostName.
 */
package cn.zalnevik.browser.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebStorage;
import android.widget.LinearLayout;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.browser.pro.R;
import cn.zalnevik.adblock.AdRuleDb;
import cn.zalnevik.database.UserAgentDao;
import cn.zalnevik.model.HashedName;
import cn.zalnevik.settings.BrowserSettings;
import cn.zalnevik.sync.storage.StorageDb;
import cn.zalnevik.util.IntentUtil;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.ToastUtil;
import cn.zalnevik.view.dialog.ListDialog;
import cn.zalnevik.view.setting.TvSwView;
import cn.zalnevik.view.setting.TvTvView;

import java.util.List;

/**
 * 网页规则设置
 */
public class HostSettingActivity extends BaseViewActivity {
    private LinearLayout listContainer;

	/**
	 * Set from the intent's "key" extra in initListeners, and used as the StorageDb row key and
	 * the filter value by every action here.
	 */
	private String hostName;// 域名

    private TvTvView cacheView;
    private TvTvView storageView;
    private TvTvView userAgentView;
    private TvTvView adbRuleView;
    private TvSwView forbidAppView;

    /**
     * 用户代理
     */
    private void showUserAgentDialog() {
        final List<HashedName> items = UserAgentDao.getInstance().listAll(true);
        int len = items.size();

        // The array is one slot longer than the agent list, and the last slot opens the agent
        // settings. For example, 3 agents give indexes 0 to 2 for their paths and index 3 for the
        // settings entry.
        String[] arr = new String[len + 1];
        for (int i = 0; i < len; ++i) {
            arr[i] = items.get(i).path;
        }
        arr[len] = getString(R.string.ua_title);
        final int count = len;

        ListDialog dialog = new ListDialog(this);
        dialog.setItems(arr, new ListDialog.AddListener() {
            @Override
            public void onItemClick(final int which) {
                // Only the extra last entry matches count, because agent indexes run from 0 to
                // count - 1.
                if (which == count) {
                    openUaSettings();
                } else {
                    // 更新用户代理
                    StorageDb.getInstance().saveInt(hostName, "user_agent", items.get(which).hash);
                    refreshUserAgent();
                }
            }
        });
        dialog.show();
    }

    /**
     * 刷新用户代理
     */
    private void refreshUserAgent() {
        // The host's agent hash is looked up first and then turned into the agent text through
        // UserAgentDao for display.
        String hash = BrowserSettings.getInstance().userAgentFor(hostName);
        String userAgent = UserAgentDao.getInstance().getAgent(hash);
        userAgentView.setValue(userAgent);
    }

    private void openUaSettings() {
        IntentUtil.openActivity(this, UaSettingActivity.class);
    }

    private void openAdbRules() {
        // StorageListActivity reads the same "key"/"value" pair as a column name and value. The
        // "host" key therefore filters records to this site.
        Intent intent = new Intent(this, AdbRuleActivity.class);
        intent.putExtra("key", "host");
        intent.putExtra("value", hostName);
        startActivity(intent);
    }

    private void openStorageList() {
        Intent intent = new Intent(this, StorageListActivity.class);
        intent.putExtra("key", "host");
        intent.putExtra("value", hostName);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initTexts and initListeners both use views found by initViews, so initViews must run
        // first.
        setContentView(R.layout.activity_host_setting);
        initViews();
        initTexts();
        initListeners();
    }
	
	public void initViews() {
        listContainer = findViewById(R.id.host_container);
        // barView is inherited from BaseViewActivity.
        barView = findViewById(R.id.host_bar_view);
        userAgentView = findViewById(R.id.host_user_agent);
        forbidAppView = findViewById(R.id.host_forbid_app);
        adbRuleView = findViewById(R.id.host_adb_rule);
        cacheView = findViewById(R.id.host_clear_cache);
        storageView = findViewById(R.id.host_storage_list);
	}

	public void initListeners() {
        // Must come before refreshUserAgent and the database counts below, which all use hostName.
        hostName = getIntent().getStringExtra("key");

        // 用户代理
        refreshUserAgent();
        userAgentView.setListener(new TvTvView.TextClickListener() {
            @Override
            public void onClick(View v) {
                showUserAgentDialog();
            }
        });

        // 禁止应用启动
        forbidAppView.setListener(new TvSwView.CheckedListener() {
            @Override
            public void onCheckedChanged(View v, boolean isChecked) {
                StorageDb.getInstance().saveBoolean(hostName, "forbid_app", isChecked);
            }
        });
        boolean isForbidApp = StorageDb.getInstance().hasValue(hostName, "forbid_app");
        forbidAppView.setTitleAndChecked(R.string.web_pref_title_intent, isForbidApp);

        // ABD规则
        adbRuleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAdbRules();
            }
        });

        // 清除缓存: the web storage of the host's origins
        cacheView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // WebStorage keys data by origin, and the scheme is part of the origin, so the
                // http and https origins are deleted separately.
                WebStorage.getInstance().deleteOrigin("http://" + hostName);
                WebStorage.getInstance().deleteOrigin("https://" + hostName);
                ToastUtil.showShortToast(R.string.data_cleared);
            }
        });

        // 存储管理
        storageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStorageList();
            }
        });

        // 显示规则数和存储数
        int adbAmount = AdRuleDb.getInstance().queryByField("host", hostName).size();
        // unit_amount is a format string that takes the count as its argument.
        adbRuleView.setValue(getString(R.string.unit_amount, adbAmount));
        int storageAmount = StorageDb.getInstance().queryByColumn("host", hostName).size();
        storageView.setValue(getString(R.string.unit_amount, storageAmount));
	}

	public void initTexts() {
		// 设置容器分隔线
        listContainer.setDividerDrawable(ResourceUtil.getBackgroundDrawable());

        // 设置标题
        setToolbarTitle(R.string.pref_web_rules);
        userAgentView.setText(R.string.browser_user_agent_title);
        adbRuleView.setText(R.string.menu_adb_settings);
        cacheView.setText(R.string.act_clean_cache);
        storageView.setText(R.string.web_pref_storage);
	}

}
