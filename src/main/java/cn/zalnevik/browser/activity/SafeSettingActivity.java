/*
 * Binds five switches to BrowserSettings2 flags. onCreate attaches the listeners and then loads
 * the stored states. The first switch saves the geolocation flag and asks PermissionHelper for
 * location permission. If the helper reports that the permission is missing, the switch is
 * unchecked, and it is checked again when onRequestPermissionsResult learns from the helper that
 * access was granted. The tracking switch is stored inverted against the third-party cookie flag.
 */
package cn.zalnevik.browser.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.browser.pro.R;
import cn.zalnevik.helper.PermissionHelper;
import cn.zalnevik.settings.BrowserSettings2;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.view.setting.TvSwView;

/**
 * 安全设置
 * 
 */
public class SafeSettingActivity extends BaseViewActivity {
    private LinearLayout container;
    private TvSwView permissionSwitch;
    private TvSwView locationSwitch;
    private TvSwView cameraSwitch;
    private TvSwView microphoneSwitch;
    private TvSwView trackingSwitch;

    /**
     * Created with this activity when the activity is constructed. The permission request and its
     * result both go through this one instance.
     */
    private PermissionHelper permissionHelper = new PermissionHelper(this);

    private void handlePermissionToggle(boolean isChecked) {
        // The flag is saved before the permission check. The switch is unchecked only when
        // ensureLocationPermission returns false.
        BrowserSettings2.getInstance().setGeolocation(isChecked);
        if (isChecked && !permissionHelper.ensureLocationPermission()) {
            permissionSwitch.setChecked(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_safe_setting);
        initViews();
        initListeners();
        loadSwitchStates();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The switch is checked only when the helper returns true for this result. Other results
        // leave it as it is.
        if (permissionHelper.onPermissionResult(requestCode, permissions, grantResults)) {
            permissionSwitch.setChecked(true);
        }
    }

	public void initViews() {
		iconView = (ImageView) findViewById(R.id.safe_icon);
		titleView = (TextView) findViewById(R.id.safe_title);
        container = (LinearLayout) findViewById(R.id.safe_container);
        permissionSwitch = (TvSwView) findViewById(R.id.safe_permission);
        // locationSwitch drives the page-dialog setting, not location.
        locationSwitch = (TvSwView) findViewById(R.id.safe_network_tips);
        // cameraSwitch drives the SSL dialog setting.
        cameraSwitch = (TvSwView) findViewById(R.id.safe_ssl_tips);
        // microphoneSwitch drives the accept-cookie setting.
        microphoneSwitch = (TvSwView) findViewById(R.id.safe_accept_cookie);
        trackingSwitch = (TvSwView) findViewById(R.id.safe_third_cookie);
	}

	public void loadSwitchStates() {
        setHeaderTitle(R.string.pref_title_safe);
        permissionSwitch.setTitleAndChecked(R.string.menu_permission, BrowserSettings2.getInstance().isGeolocation());
        locationSwitch.setTitleAndChecked(R.string.menu_network, BrowserSettings2.getInstance().isPageDialog());
        cameraSwitch.setTitleAndChecked(R.string.menu_ssl_tips, BrowserSettings2.getInstance().isSslDialog());
        microphoneSwitch.setTitleAndChecked(R.string.menu_webviews, BrowserSettings2.getInstance().isAcceptCookie());
        // Inverted: the switch is on when third-party cookies are off. For example,
        // isThirdCookie() returning true shows the switch unchecked.
        trackingSwitch.setTitleAndChecked(R.string.menu_tracking, !BrowserSettings2.getInstance().isThirdCookie());
    }

	public void initListeners() {
        Drawable drawable = ResourceUtil.getBackgroundDrawable();
        container.setDividerDrawable(drawable);

        // 启用权限
        permissionSwitch.setListener(new TvSwView.CheckedListener() {
            @Override
            public void onCheckedChanged(View v, boolean isChecked) {
                handlePermissionToggle(isChecked);
            }
        });
        // 网络提醒
        locationSwitch.setListener(new TvSwView.CheckedListener() {
            @Override
            public void onCheckedChanged(View v, boolean isChecked) {
                BrowserSettings2.getInstance().setPageDialog(isChecked);
            }
        });
        // 安全网页提醒
        cameraSwitch.setListener(new TvSwView.CheckedListener() {
            @Override
            public void onCheckedChanged(View v, boolean isChecked) {
                BrowserSettings2.getInstance().setSslDialog(isChecked);
            }
        });
        // 接受所有Cookie
        microphoneSwitch.setListener(new TvSwView.CheckedListener() {
            @Override
            public void onCheckedChanged(View v, boolean isChecked) {
                BrowserSettings2.getInstance().setAcceptCookie(isChecked);
            }
        });
        // 禁止第三方跟踪
        trackingSwitch.setListener(new TvSwView.CheckedListener() {
            @Override
            public void onCheckedChanged(View v, boolean isChecked) {
                // The value is written back inverted, so reading and saving use the same mapping.
                BrowserSettings2.getInstance().setThirdCookie(!isChecked);
            }
        });
	}
}
